/*
 * Robolectric tests of how the service reacts to push messages. Each test builds a push from key
 * and value pairs and delivers it with the inherited push helper. It then checks static Constant
 * fields, session flags, broadcasts, notifications or the torch of a shadow camera. The settings
 * test sends several typed pushes in one run, each changing its own group of settings. The
 * device-off test depends on the order off, destroy, refused push, on, because the refusal is only
 * checked while the off flag is set.
 */
package com.synetia.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.synetia.Enum.Constant;
import com.synetia.Receivers.BleServiceRestarterBroadcastReceiver;
import com.synetia.ServiceTestSupport;
import com.synetia.Ui.LandingView;
import com.synetia.Ui.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;

public class BleServicePushTest extends ServiceTestSupport {

    @Test
    public void settingsPushesChangeWhatTheServiceUses() throws Exception {
        startRegistered("static");
        // Type E carries the location and distance settings; the numbers arrive as strings and
        // must end up parsed into the Constant doubles.
        push("Type", "E", "Location", "Dock 9", "DataTransfer", "3", "MinDistance", "0.5", "MaxDistance", "4", "CorrectionValue", "0.25");
        assertEquals("Dock 9", Constant.LOCATION);
        assertEquals(3.0, Constant.SEND_SERVER_PERIOD, 0);
        assertEquals(0.5, Constant.MIN_DISTANCE, 0);
        assertEquals(4.0, Constant.MAX_DISTANCE, 0);
        assertEquals(0.25, Constant.CORRECTION_VALUE, 0);
        // reduce keeps the last matching broadcast, so the check sees the details sent after this
        // push rather than an earlier one; get throws if none was sent.
        Intent details = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> BleService.ACTION_UpdateViewSetDetails.equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals("Dock 9", details.getStringExtra("LOCATION"));

        // An is_beacon_data_import of 0 must turn off sending to RabbitMQ.
        push("Type", "SSD", "is_beacon_data_import", "0");
        assertFalse(Constant.IS_DATA_SEND_TO_RABBIT);
        // Type DH sets the notification email, its time interval and the battery setting together.
        push("Type", "DH", "Email", "ops@example.com", "Duration", "15", "Battery_status", "2");
        assertEquals("ops@example.com", Constant.RABBIT_NOTIFICATION_EMAIL);
        assertEquals(15, Constant.PUSH_AND_EMAIL_TIME_INTERVAL);
        assertEquals(2, Constant.BATTERY_SETTINGS);
        push("Type", "FILTER", "value", "70");
        assertEquals(70, Constant.FILTER_VALUE);
    }

    @Test
    public void flashPushBlinksTheTorch() throws Exception {
        // Camera 0, with a flash reported available, is set up before the service starts, and
        // torch reads that same id.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", characteristics);
        startRegistered("static");
        push("Type", "FLASH");
        // The torch must first come on, and after 4 s of looper time plus a short real pause it
        // must be off again.
        waitFor(() -> torch(cameras));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(600);
        assertFalse(torch(cameras));
    }

    /**
     * A NullPointerException from getTorchMode, named notSetYet here, is treated as the torch
     * being off.
     */
    private static boolean torch(CameraManager cameras) {
        try {
            return shadowOf(cameras).getTorchMode("0");
        } catch (NullPointerException notSetYet) {
            return false;
        }
    }

    @Test
    public void notificationPushIsShownOnItsChannel() throws Exception {
        // No service is started in this test; delivering the push alone must post the
        // notification.
        push("Type", "N", "gcm.notification.title", "Shelf 4", "gcm.notification.body", "Label battery low");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Shelf 4", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Label battery low", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel id comes from the app's string resource, and the channel itself must exist
        // on the manager.
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // A data push without a type is dropped.
        assertNull(push("Location", "Dock 9"));
    }

    @Test
    public void deviceOffStopsTheServiceForGoodAndRefusesPushesUntilOn() throws Exception {
        startRegistered("static");
        push("Type", "DEVICE_ON_OFF", "switch", "off");
        assertTrue(session.getAppShouldBeOff());
        // Switching off must set the session flag and make the service stop itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Broadcasts are cleared first, so only those sent during destroy are checked; none of
        // them may target the restarter receiver.
        shadowOf(app).clearBroadcastIntents();
        controller.destroy();
        controller = null;
        assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
                && BleServiceRestarterBroadcastReceiver.class.getName().equals(i.getComponent().getClassName())));

        // While the off flag is set, even a settings push is refused and push returns null.
        assertNull(push("Type", "FILTER", "value", "80"));

        // The on push still returns its intent, which starts a new service; after that start the
        // flag must be cleared and LandingView opened.
        Intent on = push("Type", "DEVICE_ON_OFF", "switch", "on");
        controller = Robolectric.buildService(BleService.class, on).create().startCommand(0, 1);
        assertFalse(session.getAppShouldBeOff());
        assertEquals(LandingView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
