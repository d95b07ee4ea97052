/*
 * Base class for BleService tests. @Before prepares permissions, Bluetooth, the battery broadcast
 * and the session. A test then calls register and startService, or startRegistered, to get a
 * running service that talks to the backend's main URL. The scan helpers build raw advertisement
 * bytes, deliverScan hands them to the service's scan PendingIntent, and push routes a push
 * message through MyFireBaseMessagingService into the same controller. bindQueue must run before
 * awaitMessage, which reads the queue it declares. The controller and broker connection are shared
 * fields that @After destroys and closes.
 */
package com.synetia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.BatteryManager;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.synetia.Network.ReadBeaconHttpClient;
import com.synetia.Services.BleService;
import com.synetia.Utility.LoginSession;
import com.synetia.Utility.MyFireBaseMessagingService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Registers this phone on the backend stand-in and starts BleService the way LandingView does;
 * beacons and labels are played through Robolectric's Bluetooth shadows, and a queue bound to
 * amq.fanout on the local RabbitMQ receives what the app publishes.
 */
public abstract class ServiceTestSupport extends AppTestSupport {
    /**
     * register posts this token and also stores it in the session, so the service identifies
     * itself as that device.
     */
    public static final String TOKEN = "token-1";
    /**
     * Equals the sixteen bytes iBeacon writes at offsets 9 to 24, 0x10 up to 0x1F.
     */
    public static final String UUID_HEX = "101112131415161718191a1b1c1d1e1f";

    protected Application app;
    protected LoginSession session;
    protected ServiceController<BleService> controller;
    private Connection rabbit;
    private Channel channel;
    private String queue;
    /** Content encoding of the last message awaitMessage returned ("gzip" or null). */
    protected String lastEncoding;

    @Before
    public void preparePhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants the Bluetooth and location permissions, background location included, so scans
        // can start without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A phone always has this sticky broadcast: 45 of 50, discharging, unplugged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        session = new LoginSession(app);
        // The same /readappv2 prefix that register posts to.
        session.createMainURL(backend.address() + "/readappv2");
        session.setPhoneIdentifiers("SN-1", "IMEI-1", "AA:BB:CC:DD:EE:FF");
        session.createPrivacyPolicySession(true);
    }

    @After
    public void stopServiceAndQueue() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        if (rabbit != null) {
            rabbit.close();
        }
    }

    /** Registers the phone under TOKEN as insert_device would, with a 1 s transfer period. */
    protected void register(String portable) throws Exception {
        // A data_transfer_period of "1" gives the 1 s period the tests rely on.
        JSONObject device = new JSONObject().put("user_id", "143").put("company_id", "13").put("slave_company_id", "21")
                .put("portable_reading_device", portable).put("location", "Dock 1").put("description", "Gate")
                .put("min_distance", "0").put("max_distance", "10").put("data_transfer_period", "1")
                .put("scan_period", "1").put("app_token", TOKEN);
        // Posts straight to insert_device, skipping the registration dialog.
        ReadBeaconHttpClient.SendHttpPost(backend.address() + "/readappv2/insert_device", device);
        session.setAppToken(TOKEN);
    }

    /** Starts BleService as LandingView.startExecuting does and waits for its settings. */
    protected BleService startService() throws Exception {
        // Cleared so that the wait below passes only once the service has stored fresh login data.
        session.setValue("LOGIN_DATA", "");
        // Flags 0 and start id 1, like a single start through startForegroundService.
        controller = Robolectric.buildService(BleService.class, new Intent(BleService.ACTION_RUN_SERVICE)).create().startCommand(0, 1);
        // Moves the looper on by 100 ms per round, up to AppTestSupport's 90 s limit.
        waitFor(() -> !session.getValue("LOGIN_DATA").isEmpty(), 100);
        return controller.get();
    }

    protected BleService startRegistered(String portable) throws Exception {
        register(portable);
        return startService();
    }

    /**
     * Delivers a push by starting MyFireBaseMessagingService with its data as extras, then hands
     * the BleService start it makes to the running service. Returns that start intent, or null.
     */
    protected Intent push(String... keysAndValues) {
        Intent intent = new Intent();
        // Arguments come in key/value pairs, so push("type", "x") puts extra type=x. An odd count
        // throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Cleared so that getNextStartedService returns only the start this push makes.
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(MyFireBaseMessagingService.class, intent).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        // Forwarded only when a service is running. Otherwise the caller just gets the intent
        // back.
        if (started != null && controller != null) {
            controller.withIntent(started).startCommand(0, 1);
        }
        return started;
    }

    /** Delivers scan results the way the system does: through the scan's PendingIntent. */
    protected void deliverScan(ScanResult... results) throws Exception {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // The service starts its scan in its own time, so this waits until one is active.
        waitFor(() -> !scanner.getActiveScans().isEmpty());
        Intent fillIn = new Intent();
        fillIn.putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, 1);
        fillIn.putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(Arrays.asList(results)));
        // Uses the most recently started scan, which is the last in the list.
        scanner.getActiveScans().get(scanner.getActiveScans().size() - 1).pendingIntent().send(app, 0, fillIn);
        // The receiver behind the PendingIntent runs on the main looper, so it has not run until
        // the looper is idled.
        idle();
    }

    public static ScanResult scan(String mac, int rssi, byte[] record) {
        return scan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), rssi, record);
    }

    public static ScanResult scan(BluetoothDevice device, int rssi, byte[] record) {
        // Timestamp 0. The record is parsed from the raw advertisement bytes.
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
    }

    public static ScanResult iBeacon(String mac, int major, int minor, int tx, int rssi) {
        return iBeacon(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), major, minor, tx, rssi);
    }

    public static ScanResult iBeacon(BluetoothDevice device, int major, int minor, int tx, int rssi) {
        byte[] b = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, b, 0, head.length);
        for (int i = 0; i < 16; i++) {
            b[9 + i] = (byte) (0x10 + i);
        }
        // Major sits at 25-26 and minor at 27-28, high byte first, with tx at 29. A major of 258
        // becomes 0x01, 0x02.
        b[25] = (byte) (major >> 8);
        b[26] = (byte) major;
        b[27] = (byte) (minor >> 8);
        b[28] = (byte) minor;
        b[29] = (byte) tx;
        return scan(device, rssi, b);
    }

    public static ScanResult kesl(BluetoothDevice device, long pictureId, int battery, int tx, int rssi) {
        // The manufacturer id bytes come low byte first, so ScanRecord reads 0x4B, 0x4D as 0x4D4B,
        // ESLDescription's MANUFACTURER_ID. Then come the picture id high byte first, the battery
        // and tx, in the order ESLDescription parses them.
        byte[] b = {0x02, 0x01, 0x06, 0x05, 0x09, 'K', 'E', 'S', 'L', 0x09, (byte) 0xFF, 0x4B, 0x4D,
                (byte) (pictureId >> 24), (byte) (pictureId >> 16), (byte) (pictureId >> 8), (byte) pictureId, (byte) battery, (byte) tx};
        return scan(device, rssi, b);
    }

    public static ScanResult eddystoneTlm(String mac, int batteryMv, int rssi) {
        // The battery millivolts go high byte first at offsets 13-14, so 3000 mV becomes 0x0B,
        // 0xB8.
        byte[] b = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE, 0x11, 0x16, (byte) 0xAA, (byte) 0xFE, 0x20, 0x00,
                (byte) (batteryMv >> 8), (byte) batteryMv, 0x14, 0x00, 0, 0, 0, 1, 0, 0, 0, 1};
        return scan(mac, rssi, b);
    }

    /** A fresh queue bound to amq.fanout on the local broker, from now on. */
    protected void bindQueue() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");
        rabbit = factory.newConnection();
        channel = rabbit.createChannel();
        // queueDeclare() with no arguments gives a server-named, exclusive, auto-delete queue. It
        // receives only messages published after the bind below.
        queue = channel.queueDeclare().getQueue();
        channel.queueBind(queue, "amq.fanout", "");
    }

    /** Waits for a published message that matches, unpacking gzip bodies. */
    protected String awaitMessage(Predicate<String> match, long step) throws Exception {
        String[] found = new String[1];
        waitFor(() -> {
            GetResponse r;
            // basicGet with auto-ack removes each message, so messages that do not match are
            // dropped rather than kept for a later call.
            while ((r = channel.basicGet(queue, true)) != null) {
                byte[] body = r.getBody();
                // Only a body whose content encoding is "gzip" is unpacked. Any other body is read
                // as UTF-8 as is.
                if ("gzip".equals(r.getProps().getContentEncoding())) {
                    body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
                }
                String text = new String(body, StandardCharsets.UTF_8);
                if (match.test(text)) {
                    found[0] = text;
                    // Updated only for the message that matched.
                    lastEncoding = r.getProps().getContentEncoding();
                    return true;
                }
            }
            return false;
        }, step);
        return found[0];
    }

    /**
     * A device over Robolectric's GATT shadow: takes the place of the app's callback on each new
     * connection and passes connection and discovery on to it; subclasses answer the rest.
     */
    public abstract static class GattPeer extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
        /**
         * The app's own callback, saved by intercept so the pass-through methods can reach it.
         */
        public BluetoothGattCallback app;

        /**
         * From this call on, the shadow delivers callbacks to this peer instead of the app.
         * Subclasses call it when a connection is made.
         */
        protected void intercept(BluetoothGatt gatt) {
            app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // intercept must have run first, because app is null until then.
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }
    }
}
