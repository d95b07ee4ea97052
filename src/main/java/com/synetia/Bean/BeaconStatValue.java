/*
 * Accumulates the sightings of one beacon within one second: a count, a running RSSI value, the
 * latest txPower and the send flag from the first sighting.
 */
package com.synetia.Bean;

class BeaconStatValue {
    private Double rssi;
    private Integer txPower;
    private Integer counter = 1;
    private Boolean isAllowSend;

    public BeaconStatValue(Integer rssi, Integer txPower, Boolean isAllowSend) {
        this.rssi = rssi * 1.0;
        this.txPower = txPower;
        this.isAllowSend = isAllowSend;
    }

    public void addRssi(Integer rssi, Integer txPower) {
        counter = counter + 1;
        // Each new reading is averaged with the current value, so later readings weigh more: -60,
        // -70, -80 give -72.5, not -70.
        this.rssi = (this.rssi + rssi * 1.0) / 2.0;
        this.txPower = txPower;
    }

    public Double getRssi() {
        return rssi;
    }

    public Integer getCounter() {
        return counter;
    }

    public Integer getTxPower() {
        return txPower;
    }

    public Boolean getIsAllowToSend() {
        return isAllowSend;
    }
}
