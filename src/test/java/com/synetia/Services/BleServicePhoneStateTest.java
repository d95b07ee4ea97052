/*
 * Robolectric tests of the service's periodic phone reporting, log posting and push-token refresh.
 * Each test starts a registered service, waits with waitFor, and then inspects the JSON bodies the
 * backend recorded for each endpoint. The private helpers only filter those recorded bodies.
 * phoneReports keeps battery posts of type phone. uploaded scans the array inside every post to a
 * path for the first matching row, and telemetry and posted call it with fixed paths and keys. The
 * log test stops the backend halfway, so its second half relies on the first half having been
 * answered.
 */
package com.synetia.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.synetia.RabbitMq.DatabaseTelemetry;
import com.synetia.ServiceTestSupport;
import com.synetia.Utility.DatabaseHelper;
import com.synetia.Utility.LoginSession;
import com.synetia.Utility.MyFireBaseMessagingService;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BleServicePhoneStateTest extends ServiceTestSupport {

    @Test
    public void phoneBatteryAndPingpongAreReportedAndTelemetryIsUploadedThenDeleted() throws Exception {
        startRegistered("static");
        // The phone state timer first runs 20 s after the start.
        waitFor(() -> !phoneReports().isEmpty(), 200);
        // Only the first phone report is checked; its values are those of the device state the
        // service starts with, such as battery level 90.
        JSONObject report = phoneReports().get(0);
        assertEquals("500", report.getString("device"));
        assertEquals(90, report.getInt("battery_status"));
        assertFalse(report.getBoolean("connected"));
        assertFalse(report.getBoolean("charging"));

        // Telemetry rows of different kinds may sit in separate device_status posts, so each kind
        // is looked up across all of them.
        waitFor(() -> telemetry("pingpong") != null, 1000);
        assertEquals(0, telemetry("pingpong").getInt("timediff"));
        assertTrue(telemetry("network").getBoolean("connected"));
        JSONObject battery = telemetry("battery");
        assertEquals(90, battery.getInt("level"));
        // The token is read from the first recorded device_status post only.
        assertEquals(TOKEN, backend.requests("/device_status").get(0).getString("app_token"));
        DatabaseTelemetry rows = new DatabaseTelemetry(app);
        // Uploaded telemetry must then be removed from the local DatabaseTelemetry store; the wait
        // ends once its message count reaches zero.
        waitFor(() -> rows.countMessages() == 0, 1000);
    }

    @Test
    public void refreshedPushTokenIsStoredAndReportedWithTheAliveCall() throws Exception {
        startRegistered("static");
        // A token refresh is delivered by starting MyFireBaseMessagingService with the NEW_TOKEN
        // action and a token extra, then running one start command.
        Intent token = new Intent(FirebaseMessagingService.NEW_TOKEN_ACTION).putExtra("token", "fcm-2");
        Robolectric.buildService(MyFireBaseMessagingService.class, token).create().startCommand(0, 1);
        // The new token must already be stored in the session when startCommand returns, before
        // any network call is awaited.
        assertEquals("fcm-2", session.getFCMDetails().get(LoginSession.FCM_TOKEN));
        // anyMatch lets alive calls that carry some other token pass without ending the wait.
        waitFor(() -> backend.requests("/device_is_alive").stream().anyMatch(r -> "fcm-2".equals(r.optString("device_token"))));
        // The ids are checked on the first recorded alive call, whichever token it carried.
        JSONObject alive = backend.requests("/device_is_alive").get(0);
        assertEquals("13", alive.getString("company_id"));
        assertEquals("500", alive.getString("device_id"));
    }

    @Test
    public void androidLogsArePostedAndDeletedOnlyWhenTheServerAnswers() throws Exception {
        BleService service = startRegistered("static");
        DatabaseHelper logs = new DatabaseHelper(app);
        // Major and minor go in as strings and must come back as numbers in the posted log.
        service.androidLogWebApiCall("TEST_LOG", "7", "5");
        waitFor(() -> posted("TEST_LOG") != null, 1000);
        JSONObject log = posted("TEST_LOG");
        assertEquals(13, log.getInt("company_id"));
        assertEquals(500, log.getInt("device_id"));
        assertEquals(7, log.getInt("major"));
        assertEquals(5, log.getInt("minor"));
        assertEquals("AA:BB:CC:DD:EE:FF", log.getString("mac_address"));
        // Only the presence of a timestamp is checked, since its value depends on the clock.
        assertFalse(log.getString("time").isEmpty());
        // The answered log must then be removed from the local log table.
        waitFor(() -> logs.getAllLogs().stream().noneMatch(l -> "TEST_LOG".equals(l.getType())), 100);

        // With the backend stopped the second log gets no answer, so it must remain in the table.
        backend.stop();
        service.androidLogWebApiCall("KEPT_LOG", "7", "6");
        // Looper time is advanced by 40 s twice with a short real sleep between, so scheduled
        // callbacks and work on other threads get a chance to run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertTrue(logs.getAllLogs().stream().anyMatch(l -> "KEPT_LOG".equals(l.getType())));
    }

    /**
     * Battery posts of other types are dropped; the phone ones stay in arrival order.
     */
    private List<JSONObject> phoneReports() throws Exception {
        return backend.requests("/update_battery_status").stream()
                .filter(r -> "phone".equals(r.optString("type"))).collect(Collectors.toList());
    }

    private JSONObject telemetry(String kind) throws Exception {
        return uploaded("/device_status", "data", "telemetry", kind);
    }

    private JSONObject posted(String type) throws Exception {
        return uploaded("/device_tracking", "log", "type", type);
    }

    /** The first row of the arrays posted to path whose key has the given value. */
    private JSONObject uploaded(String path, String array, String key, String value) throws Exception {
        // Posts are scanned oldest first; a post without the named array makes getJSONArray throw
        // instead of being skipped.
        for (JSONObject upload : backend.requests(path)) {
            JSONArray rows = upload.getJSONArray(array);
            for (int i = 0; i < rows.length(); i++) {
                // optString does not throw on a missing key, so rows without that key are passed
                // over.
                if (value.equals(rows.getJSONObject(i).optString(key))) {
                    return rows.getJSONObject(i);
                }
            }
        }
        // Null means no row has matched yet, which the waitFor conditions above rely on.
        return null;
    }
}
