/*
 * Checks that iBeacon scans fed to the running service become distance rows broadcast for display
 * and ver01 messages on the broker. Beacons are filtered before sending, a long message goes out
 * gzip-encoded, and a TX power from the portable list replaces the advertised one for a matching
 * MAC and minor. Each test first starts the registered service in "static" mode, and the broker
 * tests bind the queue before scanning so that the published messages can be awaited.
 */
package com.synetia.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.synetia.Bean.BeaconBeanList;
import com.synetia.ServiceTestSupport;

import java.util.ArrayList;

import org.junit.Test;

public class BleServiceBeaconsTest extends ServiceTestSupport {

    @Test
    public void scanResultDeliveredToTheReceiverBecomesADistanceRow() throws Exception {
        startRegistered("static");
        deliverScan(iBeacon("C0:00:00:00:00:07", 7, 7, -59, -62));
        // String.matches needs the whole row to fit, so the row must begin with minor 7 and end in
        // a distance with exactly two decimals, such as "7;...;1.12".
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> BeaconBeanList.actionBleBeaconsToShow.equals(i.getAction()))
                .flatMap(i -> i.getStringArrayListExtra("value").stream())
                .anyMatch(row -> row.matches("7;.*;\\d+\\.\\d\\d")), 50);
    }

    @Test
    public void beaconsInRangeAreSentToTheBrokerAsVer01() throws Exception {
        startRegistered("static");
        bindQueue();
        // Only the first beacon is expected in the message; the asserts below require the
        // minor-600 beacon and the major-8 beacon to be left out.
        deliverScan(iBeacon("C0:00:00:00:00:01", 7, 1, -59, -60),
                iBeacon("C0:00:00:00:00:02", 7, 600, -59, -60),
                iBeacon("C0:00:00:00:00:03", 8, 3, -59, -60));
        String message = awaitMessage(m -> m.startsWith("ver01") && m.contains("\n1,"), 50);
        // The header lines up to "d:" are fixed for this registration and mode.
        assertTrue(message.startsWith("ver01\nc:21\nl:Dock 1\np:static\nd:"));
        assertFalse(message.contains("\n600,"));
        assertFalse(message.contains("\n3,"));
        // A null encoding shows that a short message was published uncompressed.
        assertNull(lastEncoding);

        // A long message goes out compressed.
        ArrayList<ScanResult> many = new ArrayList<>();
        // This builds 60 beacons with minors 100 to 159. The last MAC byte is the minor in hex,
        // for example 159 gives 9F, so every MAC is distinct.
        for (int minor = 100; minor < 160; minor++) {
            many.add(iBeacon(String.format("C0:00:00:00:01:%02X", minor), 7, minor, -59, -70));
        }
        deliverScan(many.toArray(new ScanResult[0]));
        message = awaitMessage(m -> m.startsWith("ver01") && m.contains("\n159,"), 50);
        assertEquals("gzip", lastEncoding);
    }

    @Test
    public void portableListSetsTheTxPowerForItsMacAndMinor() throws Exception {
        startRegistered("static");
        // The scan must wait until the portable list has been requested and its reply handled, or
        // the override would not be in place yet.
        waitFor(() -> !backend.requests("/beacons_portable").isEmpty());
        idle();
        bindQueue();
        // The list gives -65 for C0:00:00:00:00:05 with minor 5; rssi -65 at -65 is 1.01 m.
        deliverScan(iBeacon("C0:00:00:00:00:05", 7, 5, -59, -65), iBeacon("C0:00:00:00:00:09", 7, 9, -59, -65));
        String message = awaitMessage(m -> m.contains("\n5,") && m.contains("\n9,"), 50);
        // The row is minor, distance, TX power, and 1.01 m is written as 101.
        assertTrue(message.contains("\n5,101,-65\n"));
        // Minor 9 is not on the list, so it keeps its advertised -59 and a different distance.
        assertFalse(message.contains("\n9,101,"));
    }
}
