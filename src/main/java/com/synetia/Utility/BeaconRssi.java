/*
 * Holds a public index paired with an integer RSSI value.
 */
package com.synetia.Utility;

public class BeaconRssi {
    public int idx;
    public int rssi;

    public BeaconRssi(int idx, int rssi) {
        this.idx = idx;
        this.rssi = rssi;
    }
}
