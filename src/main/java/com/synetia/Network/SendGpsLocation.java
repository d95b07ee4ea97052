/*
 * Posts one location fix to SEND_GPS_LOCATION in the background, adding the user, company and
 * phone identifiers read from the login session, and returns the outcome to a callback on the main
 * thread. The callback receives the reply only when its is_error field is 0, otherwise null plus
 * any caught exception.
 */
package com.synetia.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.synetia.Enum.NEW_URL;
import com.synetia.Utility.LoginSession;
import com.synetia.Utility.onAsynkTaskResult;

import org.json.JSONObject;

public class SendGpsLocation extends AsyncTask<String, Void, JSONObject> {
    private Context context;
    private double lat, lon;
    private long timestamp;
    private String provider;
    private Exception error = null;
    private JSONObject result = null;
    private onAsynkTaskResult<JSONObject> callback;
    private LoginSession loginSession = null;

    /**
     * The session is opened here on the creating thread and read later in doInBackground. Being an
     * AsyncTask, each instance can be executed only once.
     */
    public SendGpsLocation(Context mContext, double lat, double lon, long timestamp, String provider, onAsynkTaskResult<JSONObject> callback) {
        this.context = mContext;
        this.callback = callback;
        this.lat = lat;
        this.lon = lon;
        this.timestamp = timestamp;
        this.provider = provider;
        loginSession = new LoginSession(context);
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
        try {
            JSONObject params = new JSONObject();
            params.put("user_id", loginSession.getUserId());
            params.put("company_id", loginSession.getCompanyId());
            params.put("latitude", lat);
            params.put("longitude", lon);
            params.put("provider", provider);
            params.put("mac_address", loginSession.getPhoneMac());
            params.put("imei_number", loginSession.getPhoneImei());
            params.put("serial_number", loginSession.getPhoneSerial());

            Log.e("SEND", params.toString());
            String url = new NEW_URL(context).getCallURL(NEW_URL.SEND_GPS_LOCATION);
            JSONObject respJSON = ReadBeaconHttpClient.SendHttpPost(url, params);
            // A null reply from the client makes this throw; the catch below turns it into the
            // error passed to the callback.
            if (respJSON.getInt("is_error") == 0) {
                result = respJSON;
            }
        } catch (Exception e) {
            error = e;
        }

        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Called on the main thread with the same result that doInBackground returned.
        if (callback != null) {
            callback.onResult(result, error);
        }
    }
}
