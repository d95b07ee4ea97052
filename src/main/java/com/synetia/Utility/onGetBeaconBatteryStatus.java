/*
 * Callback receiving an int response length and a BluetoothDevice.
 */
package com.synetia.Utility;

import android.bluetooth.BluetoothDevice;

public interface onGetBeaconBatteryStatus {
    void onBeaconBatteryStatusRequest(int resp_length, BluetoothDevice device);
}
