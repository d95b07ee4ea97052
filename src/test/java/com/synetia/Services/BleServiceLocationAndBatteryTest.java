/*
 * Checks three feeds of the running service: GPS fixes sent as gps02 messages in active portable
 * mode, Eddystone TLM frames of known beacons sent as tm01, and beacon battery levels read over
 * GATT and posted as "beacon" battery reports. Beacon stands in for a device on Robolectric's GATT
 * shadow with a battery characteristic. It can fail its reads or hold back from connecting, which
 * the last test uses to drive BeaconBleControl directly and check that every battery read ends in
 * one result.
 */
package com.synetia.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.synetia.Presenter.BeaconBleControl;
import com.synetia.RabbitMq.Database;
import com.synetia.ServiceTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

public class BleServiceLocationAndBatteryTest extends ServiceTestSupport {

    @Test
    public void activePortableLocationGoesToTheBrokerAndItsRowIsDeletedOnAck() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is turned on before the service starts in active portable mode.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startRegistered("active_portable");
        bindQueue();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        location.setLongitude(9.25);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);

        // The message carries the location label with the token, then a gps line with latitude and
        // longitude.
        String message = awaitMessage(m -> m.startsWith("gps02"), 50);
        assertTrue(message.startsWith("gps02\nl:Dock 1;" + TOKEN + "\ngps;"));
        assertTrue(message.contains(";45.5;9.25;"));
        Database db = new Database(app);
        db.open();
        // Once the message is acknowledged, its stored row is deleted, so the count falls to 0.
        waitFor(() -> db.countGpsMessages() == 0, 50);
    }

    @Test
    public void eddystoneTlmOfAKnownBeaconGoesToTheBrokerAsTm01() throws Exception {
        startRegistered("static");
        bindQueue();
        // The iBeacon comes first with the same MAC, so the TLM belongs to a known beacon with
        // minor 11.
        deliverScan(iBeacon("C0:00:00:00:00:0B", 7, 11, -59, -60), eddystoneTlm("C0:00:00:00:00:0B", 2950, -60));
        String message = awaitMessage(m -> m.startsWith("tm01"), 30_000);
        assertTrue(message.startsWith("tm01\nd:" + TOKEN + "\n"));
        // The line ends with the MAC, the minor and the TLM value 2950.
        assertTrue(message.contains(";C0:00:00:00:00:0B;11;2950\n"));
    }

    @Test
    public void beaconBatteryReadOverGattIsReportedOncePerMinor() throws Exception {
        startRegistered("static");
        BluetoothDevice beacon = new Beacon("C0:00:00:00:00:0C").device;
        deliverScan(iBeacon(beacon, 7, 12, -59, -60));
        // Scanning the beacon leads to one battery report, read over GATT, for minor 12.
        waitFor(() -> beaconReports().size() == 1, 50);
        assertEquals(12, beaconReports().get(0).getInt("beacon_number"));
        assertEquals(87, beaconReports().get(0).getInt("battery_status"));
        assertEquals("13", beaconReports().get(0).getString("company_id"));

        // A second scan of the same minor gives no new report and opens no second GATT connection.
        deliverScan(iBeacon(beacon, 7, 12, -59, -60));
        idleFor(500);
        assertEquals(1, beaconReports().size());
        assertEquals(1, shadowOf(beacon).getBluetoothGatts().size());
    }

    @Test
    public void batteryReadEndsInOneResultAndAnOlderLinksDisconnectIsIgnored() throws Exception {
        Beacon beacon = new Beacon("C0:00:00:00:00:0D");
        BeaconBleControl control = new BeaconBleControl(app);
        control.setDevice(beacon.device);
        List<JSONObject> results = new ArrayList<>();
        control.getBatteryStatus((result, e) -> results.add(result));
        waitFor(() -> !control.isBusy());
        assertEquals(1, results.size());
        assertEquals(87, results.get(0).getInt("battery"));

        // A failed read ends the link with one status false result.
        beacon.readStatus = BluetoothGatt.GATT_READ_NOT_PERMITTED;
        results.clear();
        control.getBatteryStatus((result, e) -> results.add(result));
        waitFor(() -> !control.isBusy());
        assertEquals(1, results.size());
        assertFalse(results.get(0).getBoolean("status"));

        // A late disconnect of the first link, during the next read and after it, changes nothing.
        beacon.answer = false;
        results.clear();
        control.getBatteryStatus((result, e) -> results.add(result));
        List<BluetoothGatt> gatts = shadowOf(beacon.device).getBluetoothGatts();
        // The first connection in the list is the old link and the last is the pending one.
        BluetoothGatt old = gatts.get(0);
        BluetoothGatt current = gatts.get(gatts.size() - 1);
        beacon.app.onConnectionStateChange(old, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(control.isBusy());
        // The stale disconnect neither ended the pending read nor closed the current link.
        assertFalse(shadowOf(current).isClosed());
        // The test connects the current link itself to let the read finish.
        current.connect();
        waitFor(() -> !control.isBusy());
        beacon.app.onConnectionStateChange(old, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // Neither disconnect of the old link added a result.
        assertEquals(1, results.size());
    }

    /**
     * A beacon over Robolectric's GATT shadow: its battery service holds 87, and each read ends
     * with readStatus. While answer is false it does not connect on its own.
     */
    static class Beacon extends GattPeer {
        final BluetoothDevice device;
        /**
         * Each read is reported to the client with this status instead of the real one.
         */
        int readStatus = BluetoothGatt.GATT_SUCCESS;
        boolean answer = true;

        Beacon(String mac) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            shadowOf(device).setGattConnectionInterceptor(this);
        }

        @Override
        public void onNewGattConnection(BluetoothGatt gatt) {
            intercept(gatt);
            BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            // The level characteristic holds a single byte, 87.
            level.setValue(new byte[]{87});
            service.addCharacteristic(level);
            shadowOf(gatt).addDiscoverableService(service);
            if (answer) {
                new Handler(Looper.getMainLooper()).post(gatt::connect);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            // The client receives the real value, but with readStatus as the status, so a test can
            // make any read fail.
            app.onCharacteristicRead(g, c, value, readStatus);
        }
    }

    private List<JSONObject> beaconReports() throws Exception {
        // Only reports whose type is "beacon" are kept, which leaves out the ESL battery reports.
        return backend.requests("/update_battery_status").stream()
                .filter(r -> "beacon".equals(r.optString("type"))).collect(Collectors.toList());
    }
}
