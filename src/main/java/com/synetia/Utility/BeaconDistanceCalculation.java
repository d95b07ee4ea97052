/*
 * Estimates a beacon's distance from its recent RSSI samples. getAverageBeacon keeps the samples
 * inside a sliding time window and runs them through a Kalman filter. It takes a median, or a mean
 * when there are few samples, and turns that into metres with calculateAccuracy plus
 * Constant.CORRECTION_VALUE. The result is a new BeaconBean, or null when the data is too old or
 * there is none. The class holds no fields, so each call depends only on its arguments.
 */
package com.synetia.Utility;

import android.util.Log;

import com.synetia.Bean.BeaconBean;
import com.synetia.Enum.Constant;

import java.util.ArrayList;
import java.util.Collections;

public class BeaconDistanceCalculation {

    /**
     * Casts the integer RSSI to double and uses the double version.
     */
    private static double calculateAccuracy(int txPower, int rssi) {
        return calculateAccuracy(txPower, (double) rssi);
    }

    /**
     * Both values are normally negative dBm, so the ratio is positive. A ratio below 1 means a
     * signal stronger than the reference, and uses the tenth power. Otherwise the fitted curve
     * applies: txPower -59 and rssi -70 give a ratio of about 1.186, and 0.89976 * 1.186^7.7095 +
     * 0.111 is about 3.47 m.
     */
    public static double calculateAccuracy(int txPower, double rssi) {
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        } else {
            double accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            return accuracy;
        }
    }

    /**
     * The exponent is computed in integer arithmetic and truncates, so only whole powers of ten
     * come out: txPower -59 and rssi -79 give 20/20 = 1, so 10, while rssi -75 gives 16/20 = 0, so
     * 1.
     */
    private static double calculateDistance(int txPower, int rssi) {
        int exponent = (txPower - rssi) / (10 * 2);
        return Math.pow(10, exponent);

    }

    /**
     * Returns null when lastBeaconToEvaluate is older than one send period, or when no sample
     * falls in the window. Otherwise it returns a bean with the filtered RSSI, the distance in
     * metres to two decimals, and two counts: samples in the window, and samples within the
     * filtered range.
     */
    public BeaconBean getAverageBeacon(long now, BeaconBean lastBeaconToEvaluate, ArrayList<BeaconBean> BeaconList, long SEND_SERVER_PERIOD) {
        Double rssiMin = 99999999.0;
        Double rssiMax = -rssiMin;
        Double avgRssi = 0.0;

        // se l'unico beacon usato per i calcolo è troppo vecchio non uso valore
        if (((now - lastBeaconToEvaluate.getTimestamp()) > SEND_SERVER_PERIOD))
            return null;

        // The window is twice the send period, clamped to 2000..20000 ms. A period of 5000 gives
        // 10000, 500 gives 2000, and 15000 gives 20000.
        long Window_Period = 2 * SEND_SERVER_PERIOD;
        if (Window_Period < 2000)
            Window_Period = 2000;
        if (Window_Period > (20 * 1000))
            Window_Period = 20 * 1000;

        // filtro per finestra scorrimento
        long LastWindow = now - Window_Period;
        // A second cutoff, used only to require that at least one sample is newer than one send
        // period.
        long LastSent = now - SEND_SERVER_PERIOD;
        // The RSSI values come from every non-null sample in the window, even when selectedBeacons
        // was emptied by the LastSent rule. So the average can still be computed while both counts
        // are zero.
        ArrayList<Double> rawRssi = getRawRssi(BeaconList, LastWindow);
        ArrayList<BeaconBean> selectedBeacons = getBeaconsFor_SEND_SERVER_PERIOD(BeaconList, LastWindow, LastSent);
        int TOT_BEACON_COUNT = selectedBeacons.size();

        // The filter runs over the values in the order getRawRssi produced them, which is the
        // reverse of the list order.
        ArrayList<Double> filteredRssi = filterKalman(rawRssi, 2.0, 0.5);

        // filtro per il posizionamento
        // filtro solo quelli da usare per i alle volte aggiungo beacon che mi formano
        // it calcolo del rssi altrimenti mi alza l'avgRssi
        selectedBeacons = getBeaconsInRangeFor_SEND_SERVER_PERIOD(selectedBeacons, filteredRssi);

        int countBeaconsUsedForCalc = selectedBeacons.size();

        for (int i = rawRssi.size() - 1; i >= 0; i--) {
            Double rssi = rawRssi.get(i);
            if (rssi < rssiMin)
                rssiMin = rssi;
            if (rssi > rssiMax)
                rssiMax = rssi;
        }

        if (filteredRssi.size() > 0) {
            avgRssi = findAverageRssi(filteredRssi);
            // CORRECTION_VALUE is added to the estimate. A negative sum is clamped to 0, then
            // rounded to two decimals: 3.4678 becomes 346.78, rounds to 347, and gives 3.47.
            Double distance = calculateAccuracy(lastBeaconToEvaluate.getTxPower(), avgRssi) + Constant.CORRECTION_VALUE;
            if (distance < 0)
                distance = 0.0;
            distance = Math.round(distance * 100.0) / 100.0;
            BeaconBean beaconToSend = new BeaconBean(lastBeaconToEvaluate, avgRssi, distance, TOT_BEACON_COUNT, countBeaconsUsedForCalc);

            Log.i("DISTANCE", beaconToSend.getBeacon_minor_AsString() + " : " + beaconToSend.getDistance() +
                    "     RSSI: " + beaconToSend.getAvgRssi() + "  count: " + beaconToSend.getCountBeaconsUsedForCalc() + " total: " + beaconToSend.getCountBeacons());
            return beaconToSend;

        }
        return null;
    }

    /**
     * Walks the list from the end and collects the samples newer than LastWindow. It also counts
     * those newer than LastSent. When that count is zero the whole result is emptied, so stale
     * windows yield no beacons.
     */
    private ArrayList<BeaconBean> getBeaconsFor_SEND_SERVER_PERIOD(ArrayList<BeaconBean> BeaconList, long LastWindow, long LastSent) {
        // filtro per finestra scorrimento
        ArrayList<BeaconBean> beaconList = new ArrayList<>();
        long countBeaconsInLastSent = 0;
        for (int i = BeaconList.size() - 1; i >= 0; i--) {
            BeaconBean b = BeaconList.get(i);
            if (b.getTimestamp() > LastWindow) {
                beaconList.add(b);
            }
            if (b.getTimestamp() > LastSent) {
                countBeaconsInLastSent++;
            }
        }

        // almeno un elem uno deve essere l'ultimo arrivaot
        if (countBeaconsInLastSent == 0) {
            beaconList.clear();
        }
        return beaconList;
    }

    /**
     * The min/max bounds are inclusive. An empty filteredRssi leaves the bounds at 99999999 and
     * -99999999, so nothing passes and the result is empty.
     */
    private ArrayList<BeaconBean> getBeaconsInRangeFor_SEND_SERVER_PERIOD(ArrayList<BeaconBean> beaconList, ArrayList<Double> filteredRssi) {
        ArrayList<BeaconBean> beaconsInRange = new ArrayList<>();
        Double min2 = 99999999.0;
        Double max2 = -min2;
        for (int i = filteredRssi.size() - 1; i >= 0; i--) {
            Double rssi = filteredRssi.get(i);
            if (rssi < min2)
                min2 = rssi;
            if (rssi > max2)
                max2 = rssi;
        }

        for (int i = beaconList.size() - 1; i >= 0; i--) {
            BeaconBean b = beaconList.get(i);

            if (min2 <= b.getRssi() && b.getRssi() <= max2) {
                beaconsInRange.add(b);

            }
        }
        return beaconsInRange;
    }

    /**
     * The output is in reverse list order, and null entries are skipped.
     */
    private ArrayList<Double> getRawRssi(ArrayList<BeaconBean> BeaconList, long LastWindow) {
        // filtro per finestra scorrimento
        ArrayList<Double> beaconRawRssis = new ArrayList<>();
        for (int i = BeaconList.size() - 1; i >= 0; i--) {
            BeaconBean b = BeaconList.get(i);
            if (b != null && b.getTimestamp() > LastWindow) {
                beaconRawRssis.add(b.getRssi() * 1.0);
            }
        }
        return beaconRawRssis;
    }

    /**
     * Sorts the passed list in place, which reorders the caller's filteredRssi. With up to 4
     * values it returns their mean. With more it returns the median: the sorted values
     * [-80,-75,-70,-68,-60] give index 2, so -70, and six values give the mean of indexes 2 and 3.
     */
    private Double findAverageRssi(ArrayList<Double> rssis) {
        Double avgRssi = 0.0;
        Double avgRssiL = 0.0;

        Collections.sort(rssis);
        if (rssis.size() <= 4) {
            for (int i = 0; i < rssis.size(); i++) {
                avgRssi += rssis.get(i);
            }
            avgRssi = avgRssi / rssis.size();
        } else if (rssis.size() > 4) {
            int medianPosition = (rssis.size() / 2);
            if ((rssis.size() % 2) == 0) {
                avgRssi = (rssis.get(medianPosition - 1) + rssis.get(medianPosition)) / 2;
            } else {
                avgRssi = avgRssi + rssis.get(medianPosition);
            }

        }

        // linear average, only logged for comparison with the median
        if (rssis.size() > 0) {
            for (int i = 0; i < rssis.size(); i++) {
                avgRssiL += rssis.get(i);
            }
            avgRssiL = avgRssiL / rssis.size();
        } else {
            avgRssiL = -1.0;
        }
        Log.i("DISSS", avgRssiL + " ? " + avgRssi);
        return avgRssi;
    }

    /**
     * One filter instance is used for the whole sequence, so each output depends on all the
     * earlier inputs.
     */
    private ArrayList<Double> filterKalman(ArrayList<Double> rssis, double q, double r) {
        ArrayList<Double> filteredRssis = new ArrayList<Double>();
        KalmanFilter kalmanFilter = new KalmanFilter(q, r);
        for (int i = 0; i < rssis.size(); i++) {
            double filteredRssi = kalmanFilter.filter(rssis.get(i));
            filteredRssis.add(filteredRssi);
        }
        return filteredRssis;
    }

    /**
     * Trims percentualToRemove percent of the min-to-max range from both ends, using strict
     * comparisons. Values from -90 to -50 with 10 give a range point of 4, keeping only values
     * strictly between -86 and -54. With 0, the extremes themselves are still dropped.
     */
    private ArrayList<Double> filterMinMax(ArrayList<Double> rssis, int percentualToRemove) {
        ArrayList<Double> filteredRssis = new ArrayList<>();
        Double rssiMin = 99999999.0;
        Double rssiMax = -rssiMin;
        Double avgRssi = 0.0;
        for (int i = rssis.size() - 1; i >= 0; i--) {
            Double rssi = rssis.get(i);
            if (rssi < rssiMin)
                rssiMin = rssi;
            if (rssi > rssiMax)
                rssiMax = rssi;
        }
        Double range = rssiMax - rssiMin;
        Double range_point = range / 100 * percentualToRemove;

        Double min2 = rssiMin + range_point;
        Double max2 = rssiMax - range_point;

        for (int i = rssis.size() - 1; i >= 0; i--) {
            Double rssi = rssis.get(i);
            if (min2 < rssi && rssi < max2) {
                filteredRssis.add(rssi);
            }
        }
        return filteredRssis;
    }

}
