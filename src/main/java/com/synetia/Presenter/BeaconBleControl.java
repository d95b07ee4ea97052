/*
 * Reads a BLE device's battery level over GATT. getBatteryStatus stores the callback, marks the
 * control busy and connects; the GATT callback then discovers services, reads the battery
 * characteristic and disconnects. The disconnect handler releases the connection and clears busy.
 * The result callback fires once per request: with the level and status true after a successful
 * read, or with status false when the link drops any other way. setDevice must be called before
 * getBatteryStatus, since the device is used without a null check.
 */
package com.synetia.Presenter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.synetia.Utility.onAsynkTaskResult;

import java.util.UUID;

import org.json.JSONObject;

public class BeaconBleControl {
    private static final String TAG = "EslBleControl";
    private BluetoothDevice bleDevice;
    private BluetoothGatt bluetoothGatt;
    private Context context;

    /**
     * Standard Bluetooth Battery Service (0x180F) and Battery Level characteristic (0x2A19) in
     * full base-UUID form.
     */
    private UUID batteryService = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private UUID batteryCharRead = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private onAsynkTaskResult<JSONObject> callback;
    /**
     * True from getBatteryStatus until the current connection's disconnect callback.
     */
    private boolean isBusy = false;

    public BeaconBleControl(Context mContext) {
        context = mContext;
    }

    public void setDevice(BluetoothDevice device) {
        bleDevice = device;
    }

    public boolean isBusy() {
        return isBusy;
    }

    /**
     * Android delivers these callbacks on a Bluetooth binder thread, not the main thread, so the
     * result callback also runs there.
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "New status on BEACON connection: " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Device connected BEACON");
                // Discovery leads to onServicesDiscovered, which starts the battery read.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Device disconnected BEACON");
                gatt.close();

                // A callback from an older connection only closes that connection.
                if (gatt != bluetoothGatt) {
                    return;
                }
                bluetoothGatt = null;
                isBusy = false;

                // Reports status false unless a successful read has already taken the callback.
                if (callback != null) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("status", false);
                        callback.onResult(obj, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            getInternalBatteryStatus(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, "onCharacteristicRead");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onCharacteristicRead->GATT_SUCCESS");

                int battery = 0;
                byte[] data = characteristic.getValue();
                // The level is the first byte; Java bytes are signed, but levels 0 to 100 fit,
                // e.g. 0x64 gives 100. An empty value reports 0.
                if (data.length > 0)
                    battery = data[0];

                // Disconnect goes first; the disconnect callback then frees the handle and clears
                // busy. The callback is taken before, so the disconnect reports nothing more.
                onAsynkTaskResult<JSONObject> readCallback = callback;
                callback = null;
                gatt.disconnect();
                if (readCallback != null) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("battery", battery);
                        obj.put("status", true);
                        readCallback.onResult(obj, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A failed read drops the link, which ends with a status false result.
                gatt.disconnect();
            }
        }
    };

    /**
     * Starts the read only when both the service and the characteristic exist; otherwise it
     * disconnects, which ends in a status false result.
     */
    private void getInternalBatteryStatus(BluetoothGatt gatt) {
        Log.i(TAG, "getInternalBatteryStatus");
        BluetoothGattService service = gatt.getService(batteryService);
        if (service != null) {
            BluetoothGattCharacteristic characterisitic = service.getCharacteristic(batteryCharRead);
            if (characterisitic != null) {
                gatt.readCharacteristic(characterisitic);
                return;
            }
        }
        gatt.disconnect();

    }

    //GET BATTERY STATUS (connect and disconnect)
    public void getBatteryStatus(onAsynkTaskResult<JSONObject> call) {
        // Replacing the callback means an earlier request still in progress never gets its own
        // result.
        isBusy = true;
        callback = call;

        // Only one connection handle is kept; the old one is closed before the new connection
        // opens.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        // TRANSPORT_LE, which forces a low-energy link on dual-mode devices, exists only from API
        // 23. autoConnect false asks for a direct connection attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = bleDevice.connectGatt(this.context, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = bleDevice.connectGatt(this.context, false, bluetoothGattCallback);
        }
    }
}
