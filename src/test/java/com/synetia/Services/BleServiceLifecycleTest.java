/*
 * Covers when the service may run and how it comes back. The on/off switches and update window in
 * the login session decide isServiceEnabled, and the boot receiver and the scheduled job start
 * BleService only while it is enabled. A destroyed service is started again, and the wake lock
 * follows its setting. A version from the server is stored, Bluetooth state broadcasts stop and
 * start scanning, and SendRabbitMQPresenter publishes to a real local broker and logs a failed
 * send to the database.
 */
package com.synetia.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.synetia.Bean.BeaconBean;
import com.synetia.Enum.Constant;
import com.synetia.Presenter.SendRabbitMQPresenter;
import com.synetia.ServiceTestSupport;
import com.synetia.Ui.LandingView;
import com.synetia.Utility.BeaconsToSend;
import com.synetia.Utility.DatabaseHelper;
import com.synetia.Utility.LoginSession;
import com.synetia.Utility.OnStartReceiver;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowPowerManager;

public class BleServiceLifecycleTest extends ServiceTestSupport {

    @Test
    public void onOffRules() {
        assertTrue(session.isServiceEnabled());
        session.setAppShouldBeOff(true);
        assertFalse(session.isServiceEnabled());
        session.setAppShouldBeOff(false);
        // Off until updated stays off while this version runs.
        session.setAppShouldBeOffUntilUpdated(true);
        assertFalse(session.isServiceEnabled());
        session.setAppShouldBeOffUntilUpdated(false);
        assertTrue(session.isServiceEnabled());

        // Inside the update window a newer version switches the app off for the autoupdate.
        Calendar now = Calendar.getInstance();
        // The current time is taken as minutes since midnight, from 0 to 1439.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // The window runs from ten minutes before now to ten after, wrapped at 1440. At 00:05, for
        // example, start is 1435 and end is 15.
        session.setScheduleUpdateTimeStart((minute + 1440 - 10) % 1440);
        session.setScheduleUpdateTimeEnd((minute + 10) % 1440);
        // Inside the window the schedule check fails, yet the service stays on until a newer
        // version is required.
        assertFalse(session.runByScheduleEnabled());
        assertTrue(session.isServiceEnabled());
        // An older minimum is no new version.
        session.setMinAppVersionAllowed("5.4.0");
        assertTrue(session.isServiceEnabled());
        // A minimum of 5.6.0 counts as newer, so the service goes off and the autoupdate state is
        // set.
        session.setMinAppVersionAllowed("5.6.0");
        assertFalse(session.isServiceEnabled());
        assertTrue(session.getAutoupdateState());
        // Outside it the autoupdate is cancelled and the app runs.
        session.setScheduleUpdateTimeStart(0);
        session.setScheduleUpdateTimeEnd(0);
        assertTrue(session.runByScheduleEnabled());
        assertTrue(session.isServiceEnabled());
        assertFalse(session.getAutoupdateState());
    }

    @Test
    public void bootAndScheduledJobRestartTheServiceOnlyWhileEnabled() throws Exception {
        new OnStartReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes what it returns, so each check below sees only the starts
        // made since the previous one.
        assertEquals(BleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        AutoUpdateJobService job = Robolectric.setupService(AutoUpdateJobService.class);
        job.onStartJob(jobParameters());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        session.setAppShouldBeOff(true);
        new OnStartReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        job.onStartJob(jobParameters());
        shadowOf(Looper.getMainLooper()).idle();
        // With the app switched off, neither the boot receiver nor the job started the service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void destroyedServiceIsRestartedAndKeepsItsWakeLockWhileTheSwitchAllows() throws Exception {
        startRegistered("static");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The list is cleared so the next started service can only be the restart caused by
        // destroy.
        shadowOf(app).clearStartedServices();
        controller.destroy();
        controller = null;
        idle();
        assertEquals(BleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The destroyed instance's minute check is gone, so switching the app off shuts nothing down.
        session.setAppShouldBeOff(true);
        // Running the clock past a minute gives any leftover minute check its chance to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> BleService.ACTION_ShutdownApplication.equals(i.getAction())));
        session.setAppShouldBeOff(false);

        // With the wake lock setting off, a new start leaves the latest wake lock released.
        session.setValue(LoginSession.WAKELOCK_ENABLED, "false");
        startService();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void newerVersionFromTheServerIsStored() throws Exception {
        backend.settings.put("version", "5.6.0");
        startRegistered("static");
        // The service reads the server settings after it starts, so the test waits until the
        // version has been saved.
        waitFor(() -> "5.6.0".equals(session.getMinAppVersionAllowed()), 1000);
    }

    @Test
    public void bluetoothOffStopsScanningAndOnStartsIt() throws Exception {
        startRegistered("static");
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Scanning has to be active before the OFF broadcast, or the empty check below would prove
        // nothing.
        waitFor(() -> !scanner.getActiveScans().isEmpty());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.getActiveScans().isEmpty());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void sendRabbitMqPublishesABeaconLineAndLogsAFailedSend() throws Exception {
        LandingView view = Robolectric.buildActivity(LandingView.class).setup().get();
        // A fanout exchange copies each publish to every queue bound to it.
        Constant.EXCHANGE_NAME = "amq.fanout";
        bindQueue();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");
        Connection connection = factory.newConnection();
        Channel channel = connection.createChannel();
        // Major 7 and minor 5 are the values the failure log entry is later matched on.
        BeaconBean beacon = new BeaconBean(UUID_HEX, 7, "5", -60, "C0:00:00:00:00:05", System.currentTimeMillis(), -59, true);
        beacon.setDistance(1.5);
        String line = new BeaconsToSend().formatBeaconRabittMqMessage(beacon, "21", "Dock 1");
        SendRabbitMQPresenter presenter = new SendRabbitMQPresenter();
        presenter.setLandingView(view);
        presenter.setChannel(channel);
        presenter.callSendServer(line, "");
        // The line must reach the queue unchanged.
        assertEquals(line, awaitMessage(line::equals, 0));

        // Once the connection is closed, the next send fails and should leave a
        // FAILED_TO_SEND_RABBIT log entry for this beacon.
        connection.close();
        presenter.callSendServer(line, "");
        DatabaseHelper logs = new DatabaseHelper(view);
        waitFor(() -> logs.getAllLogs().stream().anyMatch(l -> "FAILED_TO_SEND_RABBIT".equals(l.getType())
                && l.getMajor() == 7 && l.getMinor() == 5));
    }

    /** The job's parameters as the scheduler would hand them over (job id 0). */
    private static JobParameters jobParameters() throws Exception {
        // The constructor taken is the first one with more than one parameter. Its int arguments
        // become 0, boolean arguments false and all others null.
        Constructor<?> c = Arrays.stream(JobParameters.class.getDeclaredConstructors())
                .filter(k -> k.getParameterCount() > 1).findFirst().get();
        Object[] args = Arrays.stream(c.getParameterTypes())
                .map(t -> t == int.class ? (Object) 0 : t == boolean.class ? (Object) false : null).toArray();
        return (JobParameters) c.newInstance(args);
    }
}
