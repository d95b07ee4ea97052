/*
 * Checks BeaconDistanceCalculation.getAverageBeacon on made-up RSSI runs. A noisy run alternating
 * near -60 and -80 must give a distance strictly between those of the steady -60 and -80 runs. A
 * last beacon 5 s before now, with 1000 as the final argument, must give null.
 */
package com.synetia.Utility;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.synetia.Bean.BeaconBean;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconDistanceCalculationTest {
    /**
     * A fixed clock value keeps sample times and the now argument in step without reading the
     * system clock.
     */
    static final long NOW = 1_000_000;

    @Test
    public void kalmanFilteredNoisyRunLiesBetweenTheCleanOnesAndAStaleBeaconGivesNull() {
        double near = distance(-60, -60, -60, -60, -60, -60);
        double far = distance(-80, -80, -80, -80, -80, -80);
        double noisy = distance(-60, -80, -62, -78, -61, -79);
        assertTrue(near < noisy && noisy < far);

        ArrayList<BeaconBean> stale = samples(-60, -60);
        // Only this last beacon is old, at NOW minus 5000, while the samples in the list are
        // recent.
        BeaconBean last = new BeaconBean("u", 7, "5", -60, "C0:00:00:00:00:05", NOW - 5000, -59, true);
        assertNull(new BeaconDistanceCalculation().getAverageBeacon(NOW, last, stale, 1000));
    }

    private static double distance(int... rssis) {
        ArrayList<BeaconBean> list = samples(rssis);
        // The newest sample doubles as the last beacon, so its time equals NOW.
        BeaconBean result = new BeaconDistanceCalculation().getAverageBeacon(NOW, list.get(list.size() - 1), list, 1000);
        assertNotNull(result);
        return result.getDistance();
    }

    /** Samples 100 ms apart, the last one now. */
    private static ArrayList<BeaconBean> samples(int... rssis) {
        ArrayList<BeaconBean> list = new ArrayList<>();
        for (int i = 0; i < rssis.length; i++) {
            // For six RSSIs the times run from NOW minus 500 up to NOW in steps of 100, and every
            // other field is the same for each sample.
            list.add(new BeaconBean("u", 7, "5", rssis[i], "C0:00:00:00:00:05", NOW - 100L * (rssis.length - 1 - i), -59, true));
        }
        return list;
    }
}
