/*
 * Holds either one raw beacon sighting or an averaged result for a beacon: identifiers, RSSI,
 * transmit power, timestamp, distance and a send flag. The eight-argument constructor builds a raw
 * sighting whose distance stays -1 until setDistance is called. The copy constructor takes
 * identity fields from an existing bean and replaces the signal values with an averaged RSSI, a
 * distance and counts. The minor number is kept as text and parsed on every read.
 */
package com.synetia.Bean;

import java.io.Serializable;

public class BeaconBean implements Serializable {
    private String beacon_uuid;
    private int beacon_major;
    private String beacon_minor;
    private double distance;
    private boolean isPreparedForRemove;
    //mac address
    private String mac;
    private long timestamp;
    private int rssi;
    private int txPower;
    /**
     * These counts and avgRssi stay zero unless the copy constructor sets them.
     */
    private int countBeaconsUsedForCalc = 0;
    private int countBeacons = 0;
    private double avgRssi = 0;
    private boolean isAllowSend = true;
    private boolean isLegacy = true;

    /**
     * The source bean's own rssi and distance are not carried over. rssi becomes the rounded
     * average, so avgRssi -67.5 gives -67, because Math.round rounds halves upward.
     */
    public BeaconBean(BeaconBean beaconBean, double avgRssi, double distance, int countBeaons, int countBeaconsUsedForCalc) {
        this.beacon_uuid = beaconBean.beacon_uuid;
        this.beacon_major = beaconBean.beacon_major;
        this.beacon_minor = beaconBean.beacon_minor;
        this.isPreparedForRemove = beaconBean.isPreparedForRemove;
        this.mac = beaconBean.mac;
        this.timestamp = beaconBean.timestamp;
        this.txPower = beaconBean.txPower;
        this.isAllowSend = beaconBean.isAllowSend;
        this.distance = distance;
        this.avgRssi = avgRssi;
        this.rssi = (int) Math.round(avgRssi);
        this.countBeaconsUsedForCalc = countBeaconsUsedForCalc;
        this.countBeacons = countBeaons;
    }

    /**
     * Sets distance to -1 and isPreparedForRemove to false; the counts and avgRssi keep their zero
     * defaults.
     */
    public BeaconBean(String beacon_uuid, int beacon_major, String beacon_minor, int rssi, String mac, long timestamp, int txPower, boolean isAllowToSend) {
        this.beacon_uuid = beacon_uuid;
        this.beacon_major = beacon_major;
        this.beacon_minor = beacon_minor;
        this.distance = -1;
        this.isPreparedForRemove = false;
        this.rssi = rssi;
        this.mac = mac;
        this.timestamp = timestamp;
        this.txPower = txPower;
        this.isAllowSend = isAllowToSend;
    }

    public String getBeacon_uuid() {
        return beacon_uuid;
    }

    public int getBeacon_major() {
        return beacon_major;
    }

    public void setBeacon_major(int beacon_major) {
        this.beacon_major = beacon_major;
    }

    /**
     * Any parse failure, including a null minor or text such as "A1", returns -1.
     */
    public int getBeacon_minor() {
        int res = -1;
        try {
            res = Integer.parseInt(beacon_minor);
        } catch (Exception ex) {
        }
        return res;
    }

    /**
     * номер бикона строкой, без парсинга; getBeacon_minor() для нечислового номера вернёт -1
     */
    public String getBeacon_minor_AsString() {
        return beacon_minor;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean isPreparedForRemove() {
        return isPreparedForRemove;
    }

    public void setPreparedForRemove(boolean preparedForRemove) {
        isPreparedForRemove = preparedForRemove;
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getCountBeaconsUsedForCalc() {
        return countBeaconsUsedForCalc;
    }

    public int getCountBeacons() {
        return countBeacons;
    }

    public double getAvgRssi() {
        return avgRssi;
    }

    /**
     * Tells whether this reading may be forwarded; BeaconBeanList only hands beans to
     * BeaconsToSend when this is true.
     */
    public boolean getIsAllowToSend() {
        return isAllowSend;
    }
}
