package com.synetia.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.synetia.RabbitMq.Database;
import com.synetia.ServiceTestSupport;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

public class BleServiceLocationAndBatteryTest extends ServiceTestSupport {

    @Test
    public void activePortableLocationGoesToTheBrokerAndItsRowIsDeletedOnAck() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startRegistered("active_portable");
        bindQueue();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        location.setLongitude(9.25);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);

        String message = awaitMessage(m -> m.startsWith("gps02"), 50);
        assertTrue(message.startsWith("gps02\nl:Dock 1;" + TOKEN + "\ngps;"));
        assertTrue(message.contains(";45.5;9.25;"));
        Database db = new Database(app);
        db.open();
        waitFor(() -> db.countGpsMessages() == 0, 50);
    }

    @Test
    public void eddystoneTlmOfAKnownBeaconGoesToTheBrokerAsTm01() throws Exception {
        startRegistered("static");
        bindQueue();
        deliverScan(iBeacon("C0:00:00:00:00:0B", 7, 11, -59, -60), eddystoneTlm("C0:00:00:00:00:0B", 2950, -60));
        String message = awaitMessage(m -> m.startsWith("tm01"), 30_000);
        assertTrue(message.startsWith("tm01\nd:" + TOKEN + "\n"));
        assertTrue(message.contains(";C0:00:00:00:00:0B;11;2950\n"));
    }

    @Test
    public void beaconBatteryReadOverGattIsReportedOncePerMinor() throws Exception {
        startRegistered("static");
        BluetoothDevice beacon = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:0C");
        shadowOf(beacon).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            level.setValue(new byte[]{87});
            service.addCharacteristic(level);
            shadowOf(gatt).addDiscoverableService(service);
            new Handler(Looper.getMainLooper()).post(gatt::connect);
        });
        deliverScan(iBeacon(beacon, 7, 12, -59, -60));
        waitFor(() -> beaconReports().size() == 1, 50);
        assertEquals(12, beaconReports().get(0).getInt("beacon_number"));
        assertEquals(87, beaconReports().get(0).getInt("battery_status"));
        assertEquals("13", beaconReports().get(0).getString("company_id"));

        deliverScan(iBeacon(beacon, 7, 12, -59, -60));
        idleFor(500);
        assertEquals(1, beaconReports().size());
        assertEquals(1, shadowOf(beacon).getBluetoothGatts().size());
    }

    private List<JSONObject> beaconReports() throws Exception {
        return backend.requests("/update_battery_status").stream()
                .filter(r -> "beacon".equals(r.optString("type"))).collect(Collectors.toList());
    }
}
