/*
 * Queues computed BeaconBean results and turns them into text messages. Beans are appended with
 * add, read from the head or by index, and removed singly or from the front. getRabbitMessageV1
 * serialises the whole queue into one multi-line message and then empties it, so each queued bean
 * is sent at most once.
 */
package com.synetia.Utility;

import com.synetia.Bean.BeaconBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BeaconsToSend {

    private ArrayList<BeaconBean> beaconsToSend = null;

    public BeaconsToSend() {
        this.beaconsToSend = new ArrayList<>();
    }

    public void add(BeaconBean beacon) {
        beaconsToSend.add(beacon);
    }

    /**
     * Peeks at the oldest bean without removing it, and returns null when the queue is empty.
     */
    public BeaconBean getBeaconToSend() {
        if (beaconsToSend.size() > 0)
            return beaconsToSend.get(0);
        else
            return null;
    }

    /**
     * Removes from the head n times. An n larger than the size makes ArrayList.remove throw
     * IndexOutOfBoundsException, and a zero or negative n removes nothing.
     */
    public void removeFirstBeacons(int n) {
        while (n > 0) {
            beaconsToSend.remove(0);
            n--;
        }
    }

    public BeaconBean getBeaconByIndex(int i) {
        if (i >= 0 && i < beaconsToSend.size())
            return beaconsToSend.get(i);
        return null;
    }

    /**
     * Removes the first element equal to the bean by equals, and reports whether one was found.
     */
    public boolean removeBeacon(BeaconBean beacon) {
        return beaconsToSend.remove(beacon);
    }

    public int getSize() {
        return beaconsToSend.size();
    }

    /**
     * Builds one comma-separated line for a single bean, with a constant "1" as the third field.
     * The date uses the device's default locale and time zone.
     */
    public String formatBeaconRabittMqMessage(BeaconBean b, String clientId, String clientLocation) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String strDate = formatter.format(new Date(b.getTimestamp()));

        return clientId + "," +
                clientLocation + "," +
                "1," +
                b.getBeacon_major() + "," + b.getBeacon_minor() + "," +
                b.getDistance() + "," +
                strDate + "," +
                b.getCountBeaconsUsedForCalc() + "," +
                b.getRssi();
    }

    /**
     * Returns "" for an empty queue. Otherwise it writes the version, client, location and device
     * headers, then a "d:" line with the first bean's timestamp, then one packed row per bean, and
     * clears the queue.
     */
    public String getRabbitMessageV1(String _clientId, String _location, String _portableReadingDevice) {

        String beaconsToServer = "";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String strDate = formatter.format(new Date());

        if (beaconsToSend.size() > 0) {
            beaconsToServer = "ver01\n";
            beaconsToServer = beaconsToServer + "c:" + _clientId + "\n";
            beaconsToServer = beaconsToServer + "l:" + _location + "\n";
            beaconsToServer = beaconsToServer + "p:" + _portableReadingDevice + "\n";
            for (int i = 0; i < beaconsToSend.size(); i++) {
                BeaconBean b = beaconsToSend.get(i);
                if (i == 0) {
                    strDate = formatter.format(b.getTimestamp());
                    beaconsToServer = beaconsToServer + "d:" + strDate + "\n";
                }
                beaconsToServer = beaconsToServer + formatPackedBeaconRow(b) + "\n";
            }
            beaconsToSend.clear();
        }
        return beaconsToServer;
    }

    private String formatPackedBeaconRow(BeaconBean b) {
        // The distance in metres times 100, printed with no decimals: 3.47 becomes "347".
        Double distance = b.getDistance() * 100;

        return b.getBeacon_minor() + "," + String.format("%.0f", distance) + "," + b.getRssi();
    }
}
