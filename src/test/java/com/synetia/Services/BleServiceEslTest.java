/*
 * Checks electronic shelf labels: a scanned label is reported with its battery level, and an ESL
 * push from the server makes the service generate a picture, upload it over GATT and send a
 * success or failure ack. Label stands in for the device on Robolectric's GATT shadow. It answers
 * the two-step challenge, acknowledges each picture chunk, and counts connections so the tests can
 * check how many attempts were made before a failure ack. Some tests go through the started
 * service with scans and pushes, and one drives EslBleControl directly.
 */
package com.synetia.Services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.synetia.ServiceTestSupport;
import com.synetia.Utility.EslBleControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;

public class BleServiceEslTest extends ServiceTestSupport {
    /**
     * This is the default label address; its first four bytes are also the key for Label's
     * challenge check.
     */
    static final String MAC = "DD:33:0A:01:54:84";

    @Test
    public void scannedLabelIsRegisteredWithItsBatteryReading() throws Exception {
        startRegistered("static");
        deliverScan(kesl(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), 2, 76, -60, -55));
        // The ESL battery timer first runs a minute after the service starts.
        waitFor(() -> backend.requests("/update_battery_status").stream().anyMatch(r -> "esl".equals(r.optString("type"))), 1000);
        // Only the first report with type "esl" is checked against the scanned MAC and battery
        // reading.
        JSONObject report = backend.requests("/update_battery_status").stream().filter(r -> "esl".equals(r.optString("type"))).findFirst().get();
        assertEquals(MAC, report.getString("mac"));
        assertEquals(76, report.getInt("battery_status"));
    }

    @Test
    public void eslPushUploadsThePictureAndAcksSuccess() throws Exception {
        startRegistered("static");
        // With auth status 0 the label accepts the challenge, and it answers the final chunk with
        // status 1, which it does not treat as an error.
        Label label = new Label(0x00, 0x01);
        deliverScan(kesl(label.device, 2, 76, -60, -55));
        eslPush(MAC);

        waitFor(() -> !acks().isEmpty(), 200);
        JSONObject ack = acks().get(0);
        assertEquals("success", ack.getString("transfer_status"));
        assertEquals("37", ack.getString("esl_id"));
        assertEquals("143", ack.getString("user_id"));
        assertEquals(1, backend.requests("/generate_esl_image").size());
        // id 3, length 160 (80 x 16 at one bit a pixel), then the blank picture.
        assertArrayEquals(new byte[]{0, 0, 0, 3, 0, 0, 0, (byte) 160}, Arrays.copyOf(label.received, 8));
        // The 8-byte header plus 160 picture bytes gives 168 bytes.
        assertEquals(168, label.received.length);
    }

    @Test
    public void completedUploadIsReportedOnce() throws Exception {
        // No service is started here; the control is given the device, MAC and picture by hand and
        // uploads directly.
        Label label = new Label(0x00, 0x01);
        EslBleControl control = new EslBleControl(app);
        control.setEslDevice(label.device);
        control.setMAC(MAC);
        control.setPicture("00FF00FF", 3);
        List<JSONObject> results = new ArrayList<>();
        // Every result callback is collected, so the size check below shows the completion was
        // reported once.
        control.upload((result, e) -> results.add(result));
        waitFor(() -> !control.isBusy(), 100);
        assertEquals(1, results.size());
        assertTrue(results.get(0).getBoolean("status"));
    }

    @Test
    public void labelThatRefusesEndsInAFailureAckOnceAttemptsAreUsedUp() throws Exception {
        startRegistered("static");
        // Auth status 1 makes step 2 answer with status 1 and drop the link after that reply is
        // read.
        Label refusing = new Label(0x01, 0x01);
        deliverScan(kesl(refusing.device, 2, 76, -60, -55));
        eslPush(MAC);
        waitFor(() -> !acks().isEmpty(), 500);
        assertEquals("failed", acks().get(0).getString("transfer_status"));
        // Fifteen connections show the upload was retried until its attempts ran out before the
        // failed ack.
        assertEquals(15, refusing.connections);

        // Last-chunk status 2 is above 1, so the label drops the link after the final chunk's
        // reply is read.
        Label uploadError = new Label(0x00, 0x02, "DD:33:0A:01:54:85");
        deliverScan(kesl(uploadError.device, 2, 76, -60, -55));
        eslPush("DD:33:0A:01:54:85");
        waitFor(() -> acks().size() == 2, 500);
        assertEquals("failed", acks().get(1).getString("transfer_status"));
        assertEquals(15, uploadError.connections);

        // A label that drops the link right after auth step 1 or 2, or lacks the ESL service.
        for (int i = 0; i < 3; i++) {
            String mac = "DD:33:0A:01:54:8" + (6 + i);
            Label dropping = new Label(0x00, 0x01, mac);
            // Loop 0 drops after command 1 and loop 1 after command 2. Loop 2 uses 0, which no
            // written command type matches, and offers the characteristics under the battery
            // service instead.
            dropping.dropOnWrite = i < 2 ? i + 1 : 0;
            dropping.withoutService = i == 2;
            deliverScan(kesl(dropping.device, 2, 76, -60, -55));
            eslPush(mac);
            // Two acks already exist before the loop, so pass i waits for 3 + i acks and checks
            // the one at index 2 + i.
            int count = 3 + i;
            waitFor(() -> acks().size() == count, 500);
            assertEquals("failed", acks().get(2 + i).getString("transfer_status"));
            assertEquals(15, dropping.connections);
        }

        // A label never scanned, or one whose advert is too short to describe it, is not present.
        deliverScan(scan("DD:33:0A:01:54:98", -55, new byte[]{0x05, 0x09, 'K', 'E', 'S', 'L', 0x05, (byte) 0xFF, 0x4B, 0x4D, 0, 2}));
        eslPush("DD:33:0A:01:54:98");
        eslPush("DD:33:0A:01:54:99");
        waitFor(() -> acks().size() == 7, 50);
        // Acks 5 and 6 belong to the two pushes for labels that are not present.
        for (JSONObject ack : acks().subList(5, 7)) {
            assertEquals("failed", ack.getString("transfer_status"));
            assertTrue(ack.getString("failure_reason").endsWith("not present"));
        }
    }

    private void eslPush(String mac) {
        // The 80 by 16 template in esl_data is what yields the 160-byte picture checked above.
        push("Type", "ESL", "user_id", "143", "esl_id", "37", "mac", mac,
                "ack_callback_url", backend.address() + "/slave/apiv3/push_receive_ack", "esl_data_version", "3",
                "esl_data", "{\"template\":\"general\",\"width\":80,\"height\":16}");
    }

    private List<JSONObject> acks() throws Exception {
        return backend.requests("/push_receive_ack");
    }

    /**
     * Plays a label over Robolectric's GATT shadow: answers both auth steps (step 2 with the
     * given status) and acknowledges each picture chunk, the last one with the given status; after
     * a refusal or an upload error has been read, it drops the link. It can also drop the link
     * right after a written command of type dropOnWrite, or offer its characteristics under the
     * battery service instead of the ESL one.
     */
    static class Label extends GattPeer {
        final BluetoothDevice device;
        /**
         * These are the address bytes parsed in the constructor; the first four are XORed into the
         * expected challenge answer.
         */
        final byte[] mac = new byte[6];
        final int authStatus;
        final int lastChunkStatus;
        /**
         * This grows as chunks arrive and holds the uploaded header and picture at their written
         * offsets.
         */
        byte[] received = new byte[0];
        /**
         * This goes up once for each new GATT connection the client opens to this device.
         */
        int connections;
        BluetoothGatt gatt;
        BluetoothGattCharacteristic read;
        /**
         * The write handler sets this and onCharacteristicRead consumes it, so the drop happens
         * only after the client has read the failing reply.
         */
        boolean dropAfterRead;
        int dropOnWrite;
        boolean withoutService;

        Label(int authStatus, int lastChunkStatus) {
            this(authStatus, lastChunkStatus, MAC);
        }

        Label(int authStatus, int lastChunkStatus, String address) {
            this.authStatus = authStatus;
            this.lastChunkStatus = lastChunkStatus;
            String[] parts = address.split(":");
            for (int i = 0; i < 6; i++) {
                // Each hex pair becomes one byte, for example "DD" gives 0xDD; the address must
                // have six parts.
                mac[i] = (byte) Integer.parseInt(parts[i], 16);
            }
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            // From here on, each GATT connection opened to this device is routed to
            // onNewGattConnection.
            shadowOf(device).setGattConnectionInterceptor(this);
        }

        @Override
        public void onNewGattConnection(BluetoothGatt gatt) {
            this.gatt = gatt;
            connections++;
            intercept(gatt);
            // When withoutService is set, the same characteristics sit under 180f, so a client
            // looking for the fea0 service will not find it.
            BluetoothGattService service = new BluetoothGattService(uuid(withoutService ? "180f" : "fea0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid("fea1"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            read = new BluetoothGattCharacteristic(uuid("fea2"),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            // The 2902 descriptor is the client configuration descriptor a client writes to turn
            // on notifications for this characteristic.
            read.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(write);
            service.addCharacteristic(read);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(read);
            // The connect is posted to the main looper so it runs after the client's connect call
            // has returned.
            later(gatt::connect);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Byte 0 of each written value is the command type: 1 and 2 are the auth steps and 3
            // is a picture chunk.
            byte[] v = c.getValue();
            // A fresh challenge on each connection.
            byte[] challenge = {0x11, 0x22, 0x33, (byte) connections};
            if (v[0] == 0x01) {
                // The challenge is staged on the read characteristic for the client to fetch.
                read.setValue(new byte[]{(byte) 0x81, challenge[0], challenge[1], challenge[2], challenge[3]});
            } else if (v[0] == 0x02) {
                boolean ok = authStatus == 0;
                for (int i = 0; i < 4; i++) {
                    // Each answer byte must equal a challenge byte XOR the matching MAC byte. For
                    // DD:33:0A:01 on connection 1 that is CC 11 39 00.
                    ok &= v[i + 1] == (byte) (challenge[i] ^ mac[i]);
                }
                read.setValue(new byte[]{(byte) 0x82, (byte) (ok ? 0 : 1)});
                dropAfterRead = !ok;
            } else if (v[0] == 0x03) {
                // A chunk is the type byte, a big-endian offset in bytes 1 to 4, then the data
                // from byte 5.
                int offset = toInt(v, 1);
                // The buffer is only grown, so chunks that arrive again or out of order do not
                // shrink it.
                if (received.length < offset + v.length - 5) {
                    received = Arrays.copyOf(received, offset + v.length - 5);
                }
                System.arraycopy(v, 5, received, offset, v.length - 5);
                int next = offset + v.length - 5;
                // The upload is complete when the write position reaches the 8-byte header plus
                // the length stored in header bytes 4 to 7, for example 8 + 160 = 168.
                boolean last = received.length >= 8 && next >= 8 + toInt(received, 4);
                int status2 = last ? lastChunkStatus : 0;
                // The reply carries 0x83, the status and the next offset as four big-endian bytes.
                read.setValue(new byte[]{(byte) 0x83, (byte) status2, (byte) (next >> 24), (byte) (next >> 16), (byte) (next >> 8), (byte) next});
                // The changed value is also pushed to the client as a notification, posted so that
                // it comes after the write callback.
                later(() -> app.onCharacteristicChanged(gatt, read));
                // Statuses above 1 count as upload errors and end the link once read.
                dropAfterRead = status2 > 1;
            }
            // A dropOnWrite of 0 never matches, since written types start at 1.
            if (v[0] == dropOnWrite) {
                later(gatt::disconnect);
            }
            // The reply is staged before the client's callback runs, so a read started from that
            // callback sees the new value.
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            // The flag is taken before forwarding, since the client's handling of this read may
            // write again and change it.
            boolean drop = dropAfterRead;
            app.onCharacteristicRead(g, c, value, status);
            if (drop) {
                dropAfterRead = false;
                later(gatt::disconnect);
            }
        }

        static void later(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }

        static UUID uuid(String shortId) {
            // A 16-bit id is placed into the Bluetooth base UUID, so "fea0" gives
            // 0000fea0-0000-1000-8000-00805f9b34fb.
            return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
        }

        static int toInt(byte[] b, int pos) {
            // This reads four bytes big-endian, so {0,0,0,(byte)160} gives 160; the mask stops
            // 0xA0 from sign-extending.
            return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
        }
    }
}
