/*
 * Pairs a Bluetooth device with its ESL description and its creation time. The device address
 * serves as the id that EslBeanList uses as its key. isOld becomes true once more than 5000 ms
 * have passed since construction.
 */
package com.synetia.Bean;

import android.bluetooth.BluetoothDevice;

import com.synetia.Ui.ESLDescription;

public class EslBean {
    Long timestamp;
    BluetoothDevice device;
    ESLDescription description;

    public EslBean(ESLDescription description, BluetoothDevice device) {
        this.timestamp = System.currentTimeMillis();
        this.device = device;
        this.description = description;
    }

    public String getId() {
        return device.getAddress();
    }

    public ESLDescription getDescription() {
        return description;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public boolean isOld() {
        return System.currentTimeMillis() - timestamp > 5000;
    }
}
