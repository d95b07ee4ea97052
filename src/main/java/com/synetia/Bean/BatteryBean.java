/*
 * Holds one battery reading for a device id, stamped with its creation time, and turns it into a
 * JSON report. isEsl decides whether the id is sent as an ESL "mac" or as a "beacon_number".
 */
package com.synetia.Bean;

import org.json.JSONObject;

public class BatteryBean {
    private String id;
    private int battery;
    private long timestamp;
    private boolean isEsl = true;

    public BatteryBean(String id, int battery) {
        this.id = id;
        this.battery = battery;
        // Wall-clock milliseconds at construction; getTimestamp returns this value.
        this.timestamp = System.currentTimeMillis();
    }

    public JSONObject getMessage(String companyId) {
        JSONObject res = new JSONObject();
        try {
            res.put("company_id", companyId);
            if (isEsl) {
                res.put("type", "esl");
                res.put("mac", id);
            } else {
                res.put("type", "beacon");
                res.put("beacon_number", id);
            }
            res.put("battery_status", battery);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getId() {
        return id;
    }
}
