/*
 * Callback receiving a MAC string and an integer raw value.
 */
package com.synetia.Utility;

public interface onGetBeaconBatteryInfo{
    void onBeaconBatteryInfo(String mac, int rawValue);
}
