package com.synetia.Services;

import android.util.Log;

import com.synetia.Enum.NEW_URL;
import com.synetia.Network.ReadBeaconHttpClient;
import com.synetia.Utility.onAsynkTaskResult;

import org.json.JSONObject;

/**
 * Handles a beacon battery reply: it forwards the voltage to the server and marks the beacon minor
 * as processed.
 */
class BleService$24$1 implements onAsynkTaskResult<JSONObject> {
    final BleService$24 outer;
    final int minorId;

    BleService$24$1(BleService$24 outer, int minorId) {
        this.outer = outer;
        this.minorId = minorId;
    }

    @Override
    public void onResult(JSONObject result, Exception ex) {
        // The request time is updated on every reply, including null results and errors.
        this.outer.this$0.timeOnBeaconBatteryStatusRequest = System.currentTimeMillis();
        if (result != null) {
            try {
                if (result.getBoolean("status")) {
                    int cur_battery_volt = result.getInt("battery");
                    Log.i("GBLE", "beacon battery " + this.minorId + ": " + result.toString());
                    JSONObject params = new JSONObject();
                    params.put("company_id", this.outer.this$0.company_id);
                    params.put("type", "beacon");
                    params.put("beacon_number", this.minorId);
                    params.put("battery_status", cur_battery_volt);
                    JSONObject response = ReadBeaconHttpClient.SendHttpPost(new NEW_URL(this.outer.this$0).getCallURL(NEW_URL.SEND_BATTERY_STATUS), params);
                    if (response != null) {
                        Log.e(this.outer.this$0.TAG, "battery status response: " + response.toString());
                        // Entries are keyed by the minor id as a string. A beacon is marked only
                        // when the POST returns a non-null response; any exception is printed and
                        // leaves it unmarked.
                        this.outer.this$0.batteryBeaconsProcessed.put(Integer.toString(this.minorId), Long.valueOf(1));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
