/*
 * Plain holder that pairs a location fix (latitude, longitude, time, provider) with a list of
 * beacon strings. All fields are public, and the list is stored as passed.
 */
package com.synetia.Bean;

import java.util.ArrayList;

public class GpsBeaconBean {
    public double lat;
    public double lon;
    public long timestamp;
    public String provider;
    public ArrayList<String> beacons;

    public GpsBeaconBean(double lat, double lon, long timestamp, String provider, ArrayList<String> beacons) {
        this.lat = lat;
        this.lon = lon;
        this.timestamp = timestamp;
        this.provider = provider;
        this.beacons = beacons;
    }
}
