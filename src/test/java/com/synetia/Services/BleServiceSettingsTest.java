/*
 * Robolectric tests of how the service applies the device settings the backend returns at start,
 * keeps them in the session under LOGIN_DATA, and reacts when the read is refused.
 */
package com.synetia.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.synetia.Enum.Constant;
import com.synetia.ServiceTestSupport;

import org.junit.Test;

public class BleServiceSettingsTest extends ServiceTestSupport {

    @Test
    public void settingsFromReadDeviceAreAppliedAndKeptForTheNextStart() throws Exception {
        startRegistered("static");
        // The values checked are those the backend answers with for the registered device.
        assertEquals("Dock 1", Constant.LOCATION);
        assertEquals(1.0, Constant.SEND_SERVER_PERIOD, 0);
        assertEquals("amq.fanout", Constant.EXCHANGE_NAME);
        assertEquals("13", session.getCompanyId());
        assertEquals("500", session.getDeviceId());
        assertEquals("143", session.getUserId());
        assertTrue(session.getValue("LOGIN_DATA").contains("Dock 1"));
        // Applying the settings reports the restart for monitoring.
        waitFor(() -> !backend.requests("/monitoring_device_restart").isEmpty());
        assertEquals("500", backend.requests("/monitoring_device_restart").get(0).getString("device_id"));

        // The next start applies the stored settings before the server answers.
        String stored = session.getValue("LOGIN_DATA");
        // The backend is stopped and LOCATION cleared so that only the stored LOGIN_DATA can set
        // it back during the new start.
        controller.destroy();
        backend.stop();
        Constant.LOCATION = "";
        controller = org.robolectric.Robolectric.buildService(BleService.class, new Intent(BleService.ACTION_RUN_SERVICE)).create().startCommand(0, 2);
        assertEquals("Dock 1", Constant.LOCATION);
        // The stored settings must stay unchanged when the server cannot be reached.
        assertEquals(stored, session.getValue("LOGIN_DATA"));
    }

    @Test
    public void refusedReadLogsOut() throws Exception {
        // The backend does not know this token, so the read fails; LOGIN_DATA is emptied first so
        // no stored settings apply.
        session.setAppToken("unknown-token");
        session.setValue("LOGIN_DATA", "");
        controller = org.robolectric.Robolectric.buildService(BleService.class, new Intent(BleService.ACTION_RUN_SERVICE)).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> BleService.ACTION_ShowLoginScreen.equals(i.getAction())), 100);
        // After the login-screen broadcast, LOGIN_DATA must still be empty.
        assertEquals("", session.getValue("LOGIN_DATA"));
    }
}
