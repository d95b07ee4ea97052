package com.synetia.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.synetia.AppTestSupport;
import com.synetia.Bean.BeaconBeanList;
import com.synetia.Enum.Constant;
import com.synetia.Network.ReadBeaconHttpClient;
import com.synetia.Services.BleService;
import com.synetia.Utility.LoginSession;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests of the start screen: server address, login, device registration and the logged-in settings
 * dialogs.
 */
public class LandingViewTest extends AppTestSupport {
    private LoginSession session;

    @Before
    public void pointAtBackend() {
        // Every test starts pointed at the backend's /readappv2 base, unless it overrides it.
        session = new LoginSession(RuntimeEnvironment.getApplication());
        session.createMainURL(backend.address() + "/readappv2");
    }

    @Test
    public void serverAddressAcceptedIsStoredAndRemembered() throws Exception {
        // Cleared so the accepted address can only come from the form.
        session.createMainURL("");
        LandingView view = launch();
        type(view, R.id.et_server_url, backend.address());
        view.findViewById(R.id.btn_validate).performClick();

        AlertDialog dialog = awaitDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("accepted"));
        // The accepted address is stored with /readappv2 appended, and placed first in the
        // advanced list without dropping Constant.defs[0].
        assertEquals(backend.address() + "/readappv2", session.getURLDetails().get(LoginSession.CALL_URL));
        assertEquals(backend.address(), session.getAdvUrls()[0]);
        assertTrue(Arrays.asList(session.getAdvUrls()).contains(Constant.defs[0]));
    }

    @Test
    public void serverAddressRefusedIsNotStored() throws Exception {
        // A separate server answers is_error 1 to refuse the address.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"is_error\":1,\"err_msg\":\"unknown\"}"));
        server.start();
        LandingView view = launch();
        // The trailing slash is stripped so the app appends /readappv2 cleanly, as the request
        // path below confirms.
        String address = server.url("/").toString().replaceAll("/$", "");
        type(view, R.id.et_server_url, address);
        view.findViewById(R.id.btn_validate).performClick();

        assertTrue(shadowOf(awaitDialog()).getMessage().toString().contains("did not accept"));
        assertEquals("/readappv2/advance_login", server.takeRequest().getPath());
        // A refused address leaves the earlier URL in place and is not added to the list.
        assertEquals(backend.address() + "/readappv2", session.getURLDetails().get(LoginSession.CALL_URL));
        assertFalse(Arrays.asList(session.getAdvUrls()).contains(address));
        server.shutdown();
    }

    @Test
    public void loginStoresIdentifiersAndOpensTheRegistrationForm() throws Exception {
        LandingView view = launch();
        login(view, "demo", "demo123");
        AlertDialog form = awaitDialog();
        assertEquals("active_portable", field(form, "reading device").getText().toString());
        // The layout spinner holds the two layouts returned by the backend.
        assertEquals(2, ((Spinner) form.getWindow().getDecorView().findViewWithTag("layout")).getCount());
        assertEquals("SN-1", session.getPhoneSerial());
        assertEquals("IMEI-1", session.getPhoneImei());
        assertEquals("AA:BB:CC:DD:EE:FF", session.getPhoneMac());
        assertTrue(session.isAcceptPrivacyPolicy().get(LoginSession.PRIVACY_POLICY));
        // The login stays in progress while the registration form is open.
        assertTrue(view.isLoginProcess);
        assertEquals("demo", backend.requests("/read_app_login").get(0).getString("username"));
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() throws Exception {
        LandingView view = launch();
        login(view, "demo", "wrong");
        waitFor(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        // A failed login ends the login process.
        assertFalse(view.isLoginProcess);
    }

    @Test
    public void registeringThePhoneStartsTheServiceAndShowsTheDetails() throws Exception {
        LandingView view = launch();
        login(view, "demo", "demo123");
        AlertDialog form = awaitDialog();
        field(form, "location").setText("Dock 3");
        field(form, "description").setText("Cold room");
        ((Spinner) form.getWindow().getDecorView().findViewWithTag("layout")).setSelection(1);
        field(form, "location x").setText("4");
        field(form, "location y").setText("5");
        field(form, "min distance").setText("0");
        field(form, "max distance").setText("8");
        field(form, "data transfer period").setText("2");
        field(form, "scan period").setText("1");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> view.findViewById(R.id.details_layout).getVisibility() == View.VISIBLE);
        JSONObject sent = backend.requests("/insert_device").get(0);
        assertEquals("Dock 3", sent.getString("location"));
        assertEquals("Cold room", sent.getString("description"));
        assertEquals("2", sent.getString("layout_id"));
        assertEquals("SN-1", sent.getString("serial_no"));
        // The token sent at registration is the one the session keeps.
        assertEquals(sent.getString("app_token"), session.getAppToken());
        assertEquals("143", session.getUserId());
        assertEquals("500", session.getDeviceId());
        assertEquals("Location: Dock 3", text(view, R.id.tv_location));
        assertFalse(view.isLoginProcess);
        assertTrue(serviceStartedWith(BleService.ACTION_RUN_SERVICE));
    }

    @Test
    public void replacingTheBoundDeviceMovesItToThisPhone() throws Exception {
        // The user's device is bound to "old-token" beforehand, so login offers to replace it.
        ReadBeaconHttpClient.SendHttpPost(backend.address() + "/readappv2/insert_device", new JSONObject()
                .put("user_id", "143").put("company_id", "13").put("slave_company_id", "21").put("app_token", "old-token")
                .put("data_transfer_period", "1"));
        LandingView view = launch();
        login(view, "demo", "demo123");
        // Declining ends the login without a replace call.
        awaitDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(view.isLoginProcess);
        assertTrue(backend.requests("/replace_device").isEmpty());

        // The privacy box is still checked, so this second login clicks only the login button.
        login(view, "demo", "demo123");
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> serviceStartedWith(BleService.ACTION_RUN_SERVICE));
        JSONObject sent = backend.requests("/replace_device").get(0);
        assertEquals("old-token", sent.getString("app_token_old"));
        assertEquals("13", sent.getString("company_id"));
        assertEquals(sent.getString("app_token"), session.getAppToken());
        assertEquals("13", session.getCompanyId());
        // The new token must be able to read the moved device.
        JSONObject read = ReadBeaconHttpClient.SendHttpPost(backend.address() + "/readappv2/read_device",
                new JSONObject().put("app_token", session.getAppToken()));
        assertEquals(0, read.getInt("is_error"));
    }

    @Test
    public void detailsFollowTheServiceBroadcasts() throws Exception {
        LandingView view = launchLoggedIn();
        // Opening while logged in asks the service to resend its details.
        assertTrue(serviceStartedWith(BleService.ACTION_RequestUpdateViewSetDetails));
        assertEquals(View.VISIBLE, view.findViewById(R.id.details_layout).getVisibility());

        view.sendBroadcast(new Intent(BleService.ACTION_UpdateViewSetDetails).putExtra("LOCATION", "Dock 7")
                .putExtra("SEND_SERVER_PERIOD", 2.0).putExtra("MIN_DISTANCE", 0.5).putExtra("MAX_DISTANCE", 6.0)
                .putExtra("CORRECTION_VALUE", 0.2).putExtra("IS_DATA_SEND_TO_RABBIT", true));
        // Beacon rows are shown in order, joined by newlines.
        ArrayList<String> rows = new ArrayList<>(Arrays.asList("5;-;-;-;1.01;1.02", "9;-;-;-;-;2.50"));
        view.sendBroadcast(new Intent(BeaconBeanList.actionBleBeaconsToShow).putStringArrayListExtra("value", rows));
        idle();
        assertEquals("Location: Dock 7", text(view, R.id.tv_location));
        // 2.0 is shown as "2.0 s"; distances are shown as "min - max m".
        assertEquals("Transfer period: 2.0 s", text(view, R.id.tv_period));
        assertEquals("Distance: 0.5 - 6.0 m", text(view, R.id.tv_distance));
        assertEquals("Correction: 0.2", text(view, R.id.tv_correction));
        assertEquals("Data sending: on", text(view, R.id.tv_data_sending));
        assertEquals("5;-;-;-;1.01;1.02\n9;-;-;-;-;2.50", text(view, R.id.tv_beacons));

        view.findViewById(R.id.sw_counters).performClick();
        assertTrue(session.getBeaconCounts().get(LoginSession.BEACON_COUNTS));

        view.sendBroadcast(new Intent(BleService.ACTION_ShowLoginScreen));
        idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.login_layout).getVisibility());
        view.sendBroadcast(new Intent(BleService.ACTION_ShutdownApplication).putExtra("terminateUIMandatory", true));
        idle();
        assertTrue(view.isFinishing());
    }

    @Test
    public void connectionSettingsAreSentAndApplied() throws Exception {
        LandingView view = launchLoggedIn();
        view.findViewById(R.id.btn_connection_settings).performClick();
        AlertDialog dialog = awaitDialog();
        field(dialog, "email").setText("ops@example.com");
        field(dialog, "minutes").setText("10");
        field(dialog, "correction value").setText("0.3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Settings added successfully..!".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject sent = backend.requests("/rabbitmq_connection_settings").get(0);
        assertEquals("13", sent.getString("company_id"));
        assertEquals("500", sent.getString("device_id"));
        assertEquals("ops@example.com", sent.getString("rabbit_notification_email"));
        assertEquals("ops@example.com", Constant.RABBIT_NOTIFICATION_EMAIL);
        assertEquals(10, Constant.PUSH_AND_EMAIL_TIME_INTERVAL);
        assertEquals(0.3, Constant.CORRECTION_VALUE, 0);

        // A correction value that is not a number is neither sent nor applied.
        view.findViewById(R.id.btn_connection_settings).performClick();
        dialog = awaitDialog();
        // A comma decimal is not parsed as a number.
        field(dialog, "correction value").setText("0,5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Something is wrong"));
        // Still only the request from the first save.
        assertEquals(1, backend.requests("/rabbitmq_connection_settings").size());
        assertEquals(0.3, Constant.CORRECTION_VALUE, 0);
    }

    @Test
    public void beaconSynchronizationSendsTheTransferPeriod() throws Exception {
        LandingView view = launchLoggedIn();
        view.findViewById(R.id.btn_beacon_sync).performClick();
        AlertDialog dialog = awaitDialog();
        field(dialog, "transfer period").setText("4");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !backend.requests("/beacon_synchronized").isEmpty());
        awaitPresenter();
        JSONObject sent = backend.requests("/beacon_synchronized").get(0);
        assertEquals("13", sent.getString("company_id"));
        assertEquals("4", sent.getString("data_transfer_period_to_amqp"));
    }

    @Test
    public void batterySettingsAreSentAndKept() throws Exception {
        LandingView view = launchLoggedIn();
        view.findViewById(R.id.btn_battery_settings).performClick();
        AlertDialog dialog = awaitDialog();
        field(dialog, "battery settings status").setText("1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !backend.requests("/change_battery_settings").isEmpty());
        awaitPresenter();
        JSONObject sent = backend.requests("/change_battery_settings").get(0);
        // Battery settings go to the slave device id set in launchLoggedIn, 501.
        assertEquals("501", sent.getString("slave_device_id"));
        assertEquals("1", sent.getString("battery_settings_status"));
        assertEquals("1", session.getBatteryStatusDetails().get(LoginSession.LAST_BATTERY_STATUS));
    }

    @Test
    public void versionLogIsListed() throws Exception {
        LandingView view = launchLoggedIn();
        view.findViewById(R.id.btn_version_log).performClick();
        AlertDialog dialog = awaitDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("5.5.1: ESL picture upload over GATT", dialog.getListView().getAdapter().getItem(0));
        assertEquals("143", backend.requests("/version_details").get(0).getString("user_id"));
    }

    @Test
    public void switchesStopAndPermissions() throws Exception {
        LandingView view = launchLoggedIn();
        // One click stores "true" for GPS and "false" for the wakelock.
        view.findViewById(R.id.sw_google_gps).performClick();
        assertEquals("true", session.getValue(LoginSession.GOOGLE_PLAY_GPS_SWITCH));
        view.findViewById(R.id.sw_wakelock).performClick();
        assertEquals("false", session.getValue(LoginSession.WAKELOCK_ENABLED));

        view.findViewById(R.id.btn_stop).performClick();
        assertTrue(serviceStartedWith(BleService.ACTION_STOP_SERVICE));

        assertTrue(Arrays.asList(shadowOf(view).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.BLUETOOTH_SCAN));
        // Denying BLUETOOTH_SCAN must show a toast about permissions.
        view.onRequestPermissionsResult(shadowOf(view).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.BLUETOOTH_SCAN}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().contains("permissions"));
        // A periodic job is scheduled even after the denial.
        assertTrue(view.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).isPeriodic());
    }

    private LandingView launch() {
        return Robolectric.buildActivity(LandingView.class).setup().get();
    }

    private LandingView launchLoggedIn() {
        // The logged-in state comes only from stored ids; no login call is made.
        session.createPrivacyPolicySession(true);
        session.saveUserId("143");
        session.setCompanyId("13");
        session.setDeviceId("500");
        session.setSlaveDeviceId("501");
        return launch();
    }

    private void login(LandingView view, String username, String password) {
        type(view, R.id.et_serial, "SN-1");
        type(view, R.id.et_imei, "IMEI-1");
        type(view, R.id.et_mac, "AA:BB:CC:DD:EE:FF");
        type(view, R.id.et_username, username);
        type(view, R.id.et_password, password);
        // A click toggles the box, so it is clicked only when unchecked; the replace test logs in
        // twice.
        if (!((android.widget.CheckBox) view.findViewById(R.id.cb_privacy)).isChecked()) {
            view.findViewById(R.id.cb_privacy).performClick();
        }
        view.findViewById(R.id.btn_login).performClick();
    }

    private boolean serviceStartedWith(String action) {
        Intent started;
        // getNextStartedService consumes the queue, so a later call sees only services started
        // after this one.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (action.equals(started.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static void type(LandingView view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    private static String text(LandingView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static EditText field(AlertDialog dialog, String tag) {
        // Dialog fields are found by their view tag.
        return dialog.getWindow().getDecorView().findViewWithTag(tag);
    }
}
