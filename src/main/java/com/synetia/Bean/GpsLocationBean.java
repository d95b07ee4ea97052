/*
 * Wraps an Android Location together with averaged latitude and longitude, and renders them as one
 * semicolon-separated line. getMsg writes -1 for speed, bearing, accuracy or altitude when the
 * Location lacks them, so the line always has ten fields. isEqualTime compares two fixes at
 * whole-second resolution.
 */
package com.synetia.Bean;

import android.location.Location;

import java.util.Locale;

public class GpsLocationBean {
    private Location location = null;
    private double avgLatitude = 0;
    private double avgLongitude = 0;

    public GpsLocationBean(Location location, double avgLatitude, double avgLongitude) {
        this.location = location;
        this.avgLatitude = avgLatitude;
        this.avgLongitude = avgLongitude;
    }

    public Location getLocation() {
        return location;
    }

    public double getAvgLatitude() {
        return avgLatitude;
    }

    public double getAvgLongitude() {
        return avgLongitude;
    }

    public String getMsg() {
        // Location time in ms since the epoch, truncated to whole seconds.
        long time = location.getTime() / 1000L;
        double speed = -1;
        double bearing = -1;
        double accuracy = -1;
        double altitude = -1;
        if (location.hasSpeed()) {
            speed = location.getSpeed();
        }
        if (location.hasBearing()) {
            bearing = location.getBearing();
        }
        if (location.hasAccuracy()) {
            accuracy = location.getAccuracy();
        }
        if (location.hasAltitude()) {
            altitude = location.getAltitude();
        }
        // The fields are provider, seconds, lat, lon, altitude and accuracy with 2 decimals, speed
        // with 3, bearing with 6 via %f, then average lat and lon. A missing speed prints as
        // -1.000. The numeric parts use the US locale, so the decimal separator is always a dot.
        return String.format("%s;%d;%s;%s;%s;%s;%s;%s;%s;%s",
                location.getProvider(),
                time,
                Double.toString(location.getLatitude()),
                Double.toString(location.getLongitude()),
                String.format(Locale.US, "%.2f", altitude),
                String.format(Locale.US, "%.2f", accuracy),
                String.format(Locale.US, "%.3f", speed),
                String.format(Locale.US, "%f", bearing),
                Double.toString(avgLatitude),
                Double.toString(avgLongitude));
    }

    /**
     * Division truncates, so 1000 ms and 1999 ms both give second 1 and compare equal, while 999
     * ms and 1000 ms do not.
     */
    public static boolean isEqualTime(Location l1, Location l2) {
        long t1 = l1.getTime() / 1000L;
        long t2 = l2.getTime() / 1000L;
        return t1 == t2;
    }
}
