/*
 * Collects beacon sightings into RSSI buckets, one per minor per second, and turns recent buckets
 * into distance estimates on each tick. add is called for each sighting: it records the
 * mac-to-minor mapping once and merges the reading into the bucket for the current wall-clock
 * second. tickBeacons first drops buckets older than 60 seconds. Then, for each minor, it averages
 * the buckets inside the requested window, computes a distance, appends a display string to
 * beaconTicks and passes in-range, sendable results to BeaconsToSend.
 */
package com.synetia.Bean;

import com.synetia.Enum.Constant;
import com.synetia.Utility.BeaconDistanceCalculation;
import com.synetia.Utility.BeaconsToSend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeaconBeanList {
    private BeaconsToSend beaconsToSend;
    /**
     * The outer key is the minor and the inner key is the epoch second; each value merges every
     * sighting of that minor within that second.
     */
    public ConcurrentHashMap<Integer/*MINOR*/,
            ConcurrentHashMap<Long/*SEC_TIMESTAMP*/, BeaconStatValue>> beaconsRssi = new ConcurrentHashMap<>();

    /**
     * The first minor seen for a mac is kept; a later sighting with a different minor does not
     * replace it.
     */
    private ConcurrentHashMap<String/*MAC*/, Integer/*MINOR*/> macToMinor = new ConcurrentHashMap<>();
    private static final String TAG = "BLESLIST";

    /**
     * For each minor, tickBeacons appends one string per tick: the distance, the distance with a
     * count, "<>" when out of range, or "-" when no bucket fell in the window.
     */
    public HashMap<Integer/*MINOR*/, ArrayList<String/*DIST/COUNTER*/>> beaconTicks = null;

    public static final String actionBleBeaconsToShow = "com.synetia.Ui.ActionBleBeaconsToShow";
    private BeaconDistanceCalculation distanceCalculation;

    public BeaconBeanList(BeaconsToSend beaconsToSend) {
        beaconTicks = new HashMap<>();
        this.beaconsToSend = beaconsToSend;
        distanceCalculation = new BeaconDistanceCalculation();
    }

    /**
     * Returns -1 for a mac that was never added with a non-empty value.
     */
    public int getMinorForMac(String mac) {
        if (macToMinor.containsKey(mac)) {
            return macToMinor.get(mac);
        } else {
            return -1;
        }
    }

    public void add(BeaconBean beaconBean) {
        if (!beaconBean.getMac().isEmpty() && !macToMinor.containsKey(beaconBean.getMac())) {
            macToMinor.put(beaconBean.getMac(), beaconBean.getBeacon_minor());
        }

        // A non-numeric minor parses to -1, so all such beacons share the -1 key.
        Integer minor = beaconBean.getBeacon_minor();
        if (!beaconsRssi.containsKey(minor)) {
            beaconsRssi.put(minor, new ConcurrentHashMap<>());
        }
        ConcurrentHashMap<Long, BeaconStatValue> stat = beaconsRssi.get(minor);
        // The bucket is chosen by the time add runs, not by the bean's own timestamp.
        Long second = System.currentTimeMillis() / 1000L;
        if (!stat.containsKey(second)) {
            // The first sighting in a second fixes that bucket's send flag; later sightings update
            // only its rssi, count and txPower.
            stat.put(second, new BeaconStatValue(beaconBean.getRssi(), beaconBean.getTxPower(), beaconBean.getIsAllowToSend()));
        } else {
            BeaconStatValue val = stat.get(second);
            val.addRssi(beaconBean.getRssi(), beaconBean.getTxPower());
        }
    }

    /**
     * Returns a shallow copy with beans older than 40 s removed from the front. Trimming stops at
     * the first newer bean, so an old bean that follows a newer one is kept.
     */
    private ArrayList<BeaconBean> firstRemoveOldBeaconData(ArrayList<BeaconBean> beaconBeans) {
        ArrayList<BeaconBean> res = (ArrayList<BeaconBean>) beaconBeans.clone();

        long secondsAgo = 40; // сбрасываем старше 40 сек
        long endSecond = System.currentTimeMillis() - secondsAgo * 1000;
        while (res.size() > 0) {
            BeaconBean first = res.get(0);
            if (first.getTimestamp() < endSecond) {
                res.remove(0);
            } else {
                break;
            }
        }

        return res;
    }

    /**
     * timeMs is the window width. A bucket counts when its age, measured in whole seconds and
     * converted to ms, is between 0 and timeMs inclusive. For example, with timeMs 5000 at second
     * 100, buckets 95 through 100 count.
     */
    public void tickBeacons(long timeMs, double minDistanceViewInMeters, double maxDistanceViewInMeters, int countAdv, boolean showCounter) {
        Long timeSec = System.currentTimeMillis() / 1000;
        // Buckets older than 60 s are purged before averaging, whatever timeMs is.
        Long minTimeSec = timeSec - 60;

        for (Integer minor : beaconsRssi.keySet()) {
            Iterator<Map.Entry<Long, BeaconStatValue>> it = beaconsRssi.get(minor).entrySet().iterator();
            while (it.hasNext()) {
                Long sec = it.next().getKey();
                if (sec < minTimeSec) {
                    it.remove();
                }
            }
        }

        for (Integer minor : beaconsRssi.keySet()) {
            Iterator<Map.Entry<Long, BeaconStatValue>> it = beaconsRssi.get(minor).entrySet().iterator();

            if (!beaconTicks.containsKey(minor)) {
                beaconTicks.put(minor, new ArrayList<>());
            }
            ArrayList<String> beacon5Sec = beaconTicks.get(minor);
            // A counter of -1 marks that no bucket in the window has been seen yet for this minor.
            Integer counter = -1;
            Double rssi = 0.0;
            Integer buckets = 0;
            Boolean isAllowSend = true;
            Integer txPower = 0;

            while (it.hasNext()) {
                Map.Entry<Long, BeaconStatValue> secondStat = it.next();
                long delta = (timeSec - secondStat.getKey()) * 1000;
                // A bucket stamped later than timeSec has a negative delta and is skipped.
                if (0 <= delta && delta <= timeMs) {
                    BeaconStatValue val = secondStat.getValue();
                    if (counter == -1) {
                        counter = val.getCounter();
                        rssi = val.getRssi();
                        isAllowSend = val.getIsAllowToSend();
                    } else {
                        counter = counter + val.getCounter();
                        // Each bucket counts the same in the mean: -60, -70, -80 give -70.
                        // isAllowSend comes only from the first bucket seen, txPower from the last.
                        rssi = rssi + val.getRssi();
                    }
                    buckets++;
                    txPower = val.getTxPower();
                }
            }

            if (counter > -1) {
                rssi = rssi / buckets;
                // The result carries only the minor, the rounded rssi, the tick time, the last
                // txPower and the send flag; uuid and mac are blank.
                BeaconBean beaconBean = new BeaconBean("", 0, minor.toString(), (int) Math.round(rssi), "", timeSec * 1000, txPower, isAllowSend);
                // A negative estimate after correction is clamped to 0, and rounding keeps two
                // decimals, so 1.234 becomes 1.23.
                double distance = BeaconDistanceCalculation.calculateAccuracy(txPower, rssi) + Constant.CORRECTION_VALUE;
                if (distance < 0) {
                    distance = 0;
                }
                double distRound = Math.round(distance * 100.0) / 100.0;
                beaconBean.setDistance(distRound);

                String beaconsTTL = "<>";
                boolean isInRange = false;

                // When min and max are equal within 0.001, filtering is off and every beacon
                // counts as in range.
                if (Math.abs(maxDistanceViewInMeters - minDistanceViewInMeters) < 0.001) {
                    isInRange = true;
                } else {
                    if (minDistanceViewInMeters <= distRound && distRound <= maxDistanceViewInMeters) {
                        isInRange = true;
                    }
                }
                if (isInRange) {
                    beaconsTTL = String.format(Locale.ENGLISH, "%.2f", distRound);
                    if (showCounter) {
                        // The count is capped at 99, so a 2.5 m beacon with 150 sightings shows
                        // "2.50/99".
                        int cnt = counter > 99 ? 99 : counter;
                        beaconsTTL += "/" + cnt;
                    }
                }

                // A string is appended on every tick, even "<>" for out-of-range results, so each
                // minor's list grows by one entry per tick.
                beacon5Sec.add(beaconsTTL);
                if (isInRange && beaconBean.getIsAllowToSend()) {
                    beaconsToSend.add(beaconBean);
                }
            } else {
                beacon5Sec.add("-");
            }
        }
    }

}
