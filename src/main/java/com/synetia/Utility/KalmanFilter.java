package com.synetia.Utility;

/**
 * One-dimensional Kalman filter for a steady value seen through noise: q is the process noise, r
 * the measurement noise. The first sample starts the estimate.
 */
public class KalmanFilter {
    private double q;
    private double r;
    /**
     * NaN marks "no sample yet".
     */
    private double x = Double.NaN;
    private double p;

    public KalmanFilter(double q, double r) {
        this.q = q;
        this.r = r;
    }

    public double filter(double z) {
        if (Double.isNaN(x)) {
            x = z;
            // The first sample is taken as is, with variance r.
            p = r;
            return x;
        }
        p = p + q;
        // With q = 0 and r = 1: after a first sample of 10, a sample of 12 gives k = 0.5, x = 11
        // and p = 0.5.
        double k = p / (p + r);
        x = x + k * (z - x);
        p = (1 - k) * p;
        return x;
    }
}
