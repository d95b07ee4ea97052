/*
 * Takes the phone from server validation through login and device registration to a running
 * BleService, then shows that service's settings. Each button passes its input, together with this
 * activity, to a presenter. The public show and start methods take server results back into the
 * screen. A broadcast receiver, registered in onCreate and unregistered in onDestroy, switches
 * between the login and details layouts as BleService reports. The static lists mLayoutBean and
 * versionLogs are read here but not filled by this class.
 */
package com.synetia.Ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.synetia.Bean.BeaconBeanList;
import com.synetia.Bean.LayoutBean;
import com.synetia.Enum.Constant;
import com.synetia.Presenter.AuthenticationPresenter;
import com.synetia.Presenter.BeaconSynchronizationPresenter;
import com.synetia.Presenter.ChangeBatterySettingsPresenter;
import com.synetia.Presenter.ConnectionSettingsPresenter;
import com.synetia.Presenter.SendDeviceInfoPresenter;
import com.synetia.Presenter.SendDeviceReplacePresenter;
import com.synetia.Presenter.SendLoginPresenter;
import com.synetia.Presenter.VersionLogPresenter;
import com.synetia.Services.AutoUpdateJobService;
import com.synetia.Services.BleService;
import com.synetia.Utility.DatabaseHelper;
import com.synetia.Utility.LoginSession;
import com.synetia.Utility.PermissionUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Launcher screen: server address and login, registration of this phone, then the details and
 * settings of the running BleService.
 */
public class LandingView extends Activity {

    /**
     * Static, so every instance shares it. showInsertDeviceTask maps the spinner position straight
     * to an index in this list, so the list's order must match the spinner's.
     */
    public static ArrayList<LayoutBean> mLayoutBean = new ArrayList<>();
    /**
     * showVersionLogDialog shows these entries in list order.
     */
    public static ArrayList<String> versionLogs = new ArrayList<>();

    /**
     * True from the login request until the insert, replace or refusal that ends it.
     */
    public boolean isLoginProcess = false;

    /**
     * onRequestPermissionsResult reacts only to results carrying this code.
     */
    private static final int PERMISSION_REQUEST = 1;
    /**
     * onCreate schedules the job only when none is pending under this id, so repeated launches do
     * not stack copies.
     */
    private static final int AUTO_UPDATE_JOB_ID = 1;

    private LoginSession loginSession;
    private DatabaseHelper databaseHelper;
    private AutoCompleteTextView etServerUrl;
    private EditText etSerial, etImei, etMac, etUsername, etPassword;
    private CheckBox cbPrivacy;
    private View loginLayout, detailsLayout;
    private TextView tvLocation, tvPeriod, tvDistance, tvCorrection, tvDataSending, tvBeacons;

    /**
     * Dispatches on the intent's action. Actions outside the filter built in onCreate never reach
     * it.
     */
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BleService.ACTION_UpdateViewSetDetails.equals(action)) {
                // Missing extras arrive as 0, false or a null location.
                showDetails(intent.getStringExtra("LOCATION"), intent.getDoubleExtra("SEND_SERVER_PERIOD", 0),
                        intent.getDoubleExtra("MIN_DISTANCE", 0), intent.getDoubleExtra("MAX_DISTANCE", 0),
                        intent.getDoubleExtra("CORRECTION_VALUE", 0), intent.getBooleanExtra("IS_DATA_SEND_TO_RABBIT", false));
            } else if (BeaconBeanList.actionBleBeaconsToShow.equals(action)) {
                // Shows the beacon lines sent under "value", one per line.
                tvBeacons.setText(TextUtils.join("\n", intent.getStringArrayListExtra("value")));
            } else if (BleService.ACTION_ShowLoginScreen.equals(action)) {
                loginLayout.setVisibility(View.VISIBLE);
                detailsLayout.setVisibility(View.GONE);
            } else if (BleService.ACTION_ShutdownApplication.equals(action)) {
                // Without a true terminateUIMandatory extra, the shutdown broadcast leaves the
                // screen open.
                if (intent.getBooleanExtra("terminateUIMandatory", false)) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        loginSession = new LoginSession(this);
        databaseHelper = new DatabaseHelper(this);

        loginLayout = findViewById(R.id.login_layout);
        detailsLayout = findViewById(R.id.details_layout);
        etServerUrl = findViewById(R.id.et_server_url);
        etSerial = findViewById(R.id.et_serial);
        etImei = findViewById(R.id.et_imei);
        etMac = findViewById(R.id.et_mac);
        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        cbPrivacy = findViewById(R.id.cb_privacy);
        tvLocation = findViewById(R.id.tv_location);
        tvPeriod = findViewById(R.id.tv_period);
        tvDistance = findViewById(R.id.tv_distance);
        tvCorrection = findViewById(R.id.tv_correction);
        tvDataSending = findViewById(R.id.tv_data_sending);
        tvBeacons = findViewById(R.id.tv_beacons);

        // Offers the addresses showValidateDialog has stored, most recently accepted first.
        etServerUrl.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, loginSession.getAdvUrls()));
        etSerial.setText(loginSession.getPhoneSerial());
        etImei.setText(loginSession.getPhoneImei());
        etMac.setText(loginSession.getPhoneMac());
        // The stored privacy choice pre-checks the box, so a returning user need not tick it
        // again.
        cbPrivacy.setChecked(loginSession.isAcceptPrivacyPolicy().get(LoginSession.PRIVACY_POLICY));

        // Sends the trimmed address. The result comes back through showValidateDialog.
        findViewById(R.id.btn_validate).setOnClickListener(v ->
                new AuthenticationPresenter().callAuthentication(this, etServerUrl.getText().toString().trim()));
        findViewById(R.id.btn_login).setOnClickListener(v -> login());
        findViewById(R.id.btn_connection_settings).setOnClickListener(v -> showConnectionSettings());
        findViewById(R.id.btn_beacon_sync).setOnClickListener(v -> showBeaconSynchronization());
        findViewById(R.id.btn_battery_settings).setOnClickListener(v -> showBatterySettings());
        findViewById(R.id.btn_version_log).setOnClickListener(v -> new VersionLogPresenter().callVersionLog(this, loginSession.getUserId()));
        // A stop is delivered as a start command carrying ACTION_STOP_SERVICE, which the service
        // handles itself.
        findViewById(R.id.btn_stop).setOnClickListener(v -> startBleService(BleService.ACTION_STOP_SERVICE));

        Switch swCounters = findViewById(R.id.sw_counters);
        // Each switch saves its new state straight away, so the setting holds even if the screen
        // is closed without any other action.
        swCounters.setChecked(loginSession.getBeaconCounts().get(LoginSession.BEACON_COUNTS));
        swCounters.setOnCheckedChangeListener((b, checked) -> loginSession.saveBeaconCounts(checked));
        Switch swGoogleGps = findViewById(R.id.sw_google_gps);
        swGoogleGps.setChecked(loginSession.getValue(LoginSession.GOOGLE_PLAY_GPS_SWITCH).equalsIgnoreCase("true"));
        swGoogleGps.setOnCheckedChangeListener((b, checked) -> loginSession.setValue(LoginSession.GOOGLE_PLAY_GPS_SWITCH, String.valueOf(checked)));
        // BleService keeps the wake lock only while WAKELOCKENABLED is empty.
        Switch swWakelock = findViewById(R.id.sw_wakelock);
        swWakelock.setChecked(loginSession.getValue(LoginSession.WAKELOCK_ENABLED).isEmpty());
        // Checked stores "" and unchecked stores "false". Since the switch is read back with
        // isEmpty, any non-empty value shows as off.
        swWakelock.setOnCheckedChangeListener((b, checked) -> loginSession.setValue(LoginSession.WAKELOCK_ENABLED, checked ? "" : "false"));

        IntentFilter filter = new IntentFilter(BleService.ACTION_UpdateViewSetDetails);
        filter.addAction(BeaconBeanList.actionBleBeaconsToShow);
        filter.addAction(BleService.ACTION_ShowLoginScreen);
        filter.addAction(BleService.ACTION_ShutdownApplication);
        // Registered before the service is started further down, so the details broadcast the
        // service answers with finds a listener.
        registerReceiver(serviceReceiver, filter);

        // All four permissions are requested together whenever either check fails.
        if (!PermissionUtil.isBluetoothGranted(this) || !PermissionUtil.isLocationGranted(this)) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST);
        }

        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler.getPendingJob(AUTO_UPDATE_JOB_ID) == null) {
            // 15 * 60 * 1000 = 900000 ms, a run every fifteen minutes.
            jobScheduler.schedule(new JobInfo.Builder(AUTO_UPDATE_JOB_ID, new ComponentName(this, AutoUpdateJobService.class))
                    .setPeriodic(15 * 60 * 1000).build());
        }

        // A registered phone starts the service, which also sends its current details.
        if (loginSession.isLoggedIn()) {
            startBleService(BleService.ACTION_RequestUpdateViewSetDetails);
            // Shows the values already in Constant at once, until the service's broadcast replaces
            // them.
            setDetails();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate. Without it the receiver would outlive
        // the activity.
        unregisterReceiver(serviceReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a toast is shown. Nothing is requested again, so scanning stays without the denied
        // permissions.
        if (requestCode == PERMISSION_REQUEST && !PermissionUtil.verifyPermissions(grantResults)) {
            Toast.makeText(this, "Bluetooth and location permissions are needed to read beacons", Toast.LENGTH_LONG).show();
        }
    }

    private void login() {
        // The identifiers and privacy choice are saved even when the privacy check below stops the
        // login.
        loginSession.setPhoneIdentifiers(text(etSerial), text(etImei), text(etMac));
        loginSession.createPrivacyPolicySession(cbPrivacy.isChecked());
        if (!cbPrivacy.isChecked()) {
            Toast.makeText(this, "Please accept the privacy policy", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set only after the privacy check passes. The No and Cancel buttons of the later dialogs
        // clear it again.
        isLoginProcess = true;
        // Sends the trimmed username and password with the stored app token.
        new SendLoginPresenter().callSendLoginServer(this, text(etUsername), text(etPassword), "", loginSession.getAppToken());
    }

    public void showValidateDialog(String url, String indexURL, boolean success) {
        // This message is shown when success is false, and nothing is stored in that case.
        String message = "The server did not accept this address";
        if (success) {
            // Only an accepted address changes the main URL.
            loginSession.createMainURL(indexURL);
            ArrayList<String> urls = new ArrayList<>();
            urls.add(url);
            // Puts the accepted address first and drops duplicates. Known [b, a] with a accepted
            // becomes [a, b].
            for (String known : loginSession.getAdvUrls()) {
                if (!urls.contains(known)) {
                    urls.add(known);
                }
            }
            loginSession.setAdvUrls(urls.toArray(new String[0]));
            message = "Server address accepted: " + url;
        }
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).show();
    }

    public void showConfirmationToReplaceDeviceTask(String app_token, JSONObject json) {
        // Yes sends company_id and app_token_old from the server's JSON, and optString gives ""
        // when either is missing. No ends the login process.
        new AlertDialog.Builder(this)
                .setMessage("This account is bound to another device. Replace it with this phone?")
                .setPositiveButton("Yes", (d, w) -> new SendDeviceReplacePresenter().callSendDeviceInfoServer(this,
                        json.optString("company_id"), json.optString("app_token_old")))
                .setNegativeButton("No", (d, w) -> isLoginProcess = false)
                .show();
    }

    public void showInsertDeviceTask(String user_id, String company_id, String slave_company_id, String portable_reading_device) {
        // Every field is tagged with its label, and value() reads it back by that tag.
        LinearLayout form = form("reading device", "location", "description", "location x", "location y",
                "min distance", "max distance", "data transfer period", "scan period");
        ((EditText) form.findViewWithTag("reading device")).setText(portable_reading_device);
        ArrayList<String> layouts = new ArrayList<>();
        for (LayoutBean layout : mLayoutBean) {
            layouts.add(layout.getDescription());
        }
        Spinner spLayout = new Spinner(this);
        spLayout.setTag("layout");
        spLayout.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, layouts));
        // Index 3 puts the layout spinner after "description" and before "location x".
        form.addView(spLayout, 3);
        new AlertDialog.Builder(this).setTitle("Register this phone").setView(form)
                .setPositiveButton("Register", (d, w) -> {
                    int position = spLayout.getSelectedItemPosition();
                    // The spinner's items were built in mLayoutBean order, so the position selects
                    // the matching bean. With nothing selected the position is -1 and the layout
                    // id is "".
                    String layoutId = position < 0 ? "" : mLayoutBean.get(position).getLayout_id();
                    // The presenter sends its 5th value as "description" and its 6th as "location".
                    new SendDeviceInfoPresenter().callSendDeviceInfoServer(this, user_id, company_id, slave_company_id,
                            value(form, "reading device"), value(form, "description"), value(form, "location"), layoutId,
                            value(form, "location x"), value(form, "location y"), value(form, "min distance"),
                            value(form, "max distance"), value(form, "data transfer period"), value(form, "scan period"),
                            loginSession.getPhoneMac(), loginSession.getPhoneSerial(), loginSession.getPhoneImei());
                })
                .setNegativeButton("Cancel", (d, w) -> isLoginProcess = false)
                .show();
    }

    public void startExecuting(String user_id, String company_id, String slave_company_id, String device_id,
                               String slave_device_id, String portable_reading_device, String server_rabbit,
                               String queue_name, String user_id_rabbitmq, String password_rabbitmq) {
        // The service reads the rest of the settings from the server.
        if (!user_id.isEmpty()) {
            // An empty id leaves the stored one unchanged, so a partial answer does not erase
            // earlier values.
            loginSession.saveUserId(user_id);
        }
        if (!company_id.isEmpty()) {
            loginSession.setCompanyId(company_id);
        }
        if (!device_id.isEmpty()) {
            loginSession.setDeviceId(device_id);
        }
        if (!slave_device_id.isEmpty()) {
            loginSession.setSlaveDeviceId(slave_device_id);
        }
        // The service is started only after the ids are stored.
        startBleService(BleService.ACTION_RUN_SERVICE);
    }

    /**
     * Shows whatever Constant holds now. onCreate calls it for a phone that is already logged in.
     */
    public void setDetails() {
        showDetails(Constant.LOCATION, Constant.SEND_SERVER_PERIOD, Constant.MIN_DISTANCE, Constant.MAX_DISTANCE,
                Constant.CORRECTION_VALUE, Constant.IS_DATA_SEND_TO_RABBIT);
    }

    /**
     * Always switches to the details layout first. A minDistance of 0.0 and a maxDistance of 10.0
     * read as "Distance: 0.0 - 10.0 m".
     */
    private void showDetails(String location, double period, double minDistance, double maxDistance, double correction, boolean dataSending) {
        loginLayout.setVisibility(View.GONE);
        detailsLayout.setVisibility(View.VISIBLE);
        tvLocation.setText("Location: " + location);
        tvPeriod.setText("Transfer period: " + period + " s");
        tvDistance.setText("Distance: " + minDistance + " - " + maxDistance + " m");
        tvCorrection.setText("Correction: " + correction);
        tvDataSending.setText("Data sending: " + (dataSending ? "on" : "off"));
    }

    public void showVersionLogDialog() {
        // The items get no click listener, so tapping an entry does nothing. Only OK closes the
        // dialog.
        new AlertDialog.Builder(this).setTitle("Version log")
                .setItems(versionLogs.toArray(new String[0]), null)
                .setPositiveButton("OK", null).show();
    }

    /**
     * Stored like BleService's logs; ids that are not numbers yet are stored as 0.
     */
    public void androidLogWebApiCall(String log_type, String major, String minor) {
        // The MAC is read once and used by both the normal and the fallback insert.
        String phoneMac = loginSession.getPhoneMac();
        try {
            // Any id that fails to parse sends all three to the fallback. Company "13" with an
            // empty device id stores 0, 0, 0.
            databaseHelper.insertLogs(Integer.parseInt(loginSession.getCompanyId()), Integer.parseInt(loginSession.getDeviceId()),
                    Integer.parseInt(loginSession.getSlaveDeviceId()), Integer.parseInt(major), Integer.parseInt(minor), phoneMac, log_type);
        } catch (Exception e) {
            // major and minor are parsed again here, so a non-numeric one throws out of this
            // method instead of being stored.
            databaseHelper.insertLogs(0, 0, 0, Integer.parseInt(major), Integer.parseInt(minor), phoneMac, log_type);
        }
    }

    private void showConnectionSettings() {
        // The form is prefilled from the values Constant holds now. Save sends the stored ids with
        // the trimmed field texts.
        LinearLayout form = form("email", "minutes", "correction value");
        ((EditText) form.findViewWithTag("email")).setText(Constant.RABBIT_NOTIFICATION_EMAIL);
        ((EditText) form.findViewWithTag("minutes")).setText(String.valueOf(Constant.PUSH_AND_EMAIL_TIME_INTERVAL));
        ((EditText) form.findViewWithTag("correction value")).setText(String.valueOf(Constant.CORRECTION_VALUE));
        dialog("Connection settings", form, () -> new ConnectionSettingsPresenter().callConnectionSettings(this,
                loginSession.getCompanyId(), loginSession.getDeviceId(), loginSession.getSlaveDeviceId(),
                value(form, "email"), value(form, "minutes"), value(form, "correction value")));
    }

    private void showBeaconSynchronization() {
        LinearLayout form = form("transfer period");
        ((EditText) form.findViewWithTag("transfer period")).setText(String.valueOf(Constant.SEND_SERVER_PERIOD));
        // Sends the company id with the new transfer period text, unchecked.
        dialog("Beacon synchronization", form, () -> new BeaconSynchronizationPresenter().callBeaconSynchronization(this,
                loginSession.getCompanyId(), value(form, "transfer period")));
    }

    private void showBatterySettings() {
        LinearLayout form = form("battery settings status");
        ((EditText) form.findViewWithTag("battery settings status")).setText(loginSession.getBatteryStatusDetails().get(LoginSession.LAST_BATTERY_STATUS));
        dialog("Battery settings", form, () -> {
            // The status is saved locally before the server call, so it is kept whatever the call
            // does.
            loginSession.saveBatteryStatus(value(form, "battery settings status"));
            new ChangeBatterySettingsPresenter().callChangeBatterySettingsServer(this, loginSession.getCompanyId(),
                    loginSession.getDeviceId(), loginSession.getSlaveDeviceId(), value(form, "battery settings status"));
        });
    }

    /**
     * Cancel has no listener and just closes the dialog, so onSave runs only on Save.
     */
    private void dialog(String title, View form, Runnable onSave) {
        new AlertDialog.Builder(this).setTitle(title).setView(form)
                .setPositiveButton("Save", (d, w) -> onSave.run())
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * A vertical form of text fields, each hinted and tagged with its name.
     */
    private LinearLayout form(String... fields) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        for (String field : fields) {
            EditText editText = new EditText(this);
            editText.setHint(field);
            // value() looks fields up by this tag and findViewWithTag returns the first match, so
            // field names within one form must be unique.
            editText.setTag(field);
            form.addView(editText);
        }
        return form;
    }

    private static String value(View form, String field) {
        return text((EditText) form.findViewWithTag(field));
    }

    private static String text(EditText editText) {
        // Trimmed, so surrounding spaces never reach the session or the server.
        return editText.getText().toString().trim();
    }

    private void startBleService(String action) {
        Intent intent = new Intent(this, BleService.class);
        intent.setAction(action);
        // Android expects a service started this way to call startForeground promptly.
        startForegroundService(intent);
    }
}
