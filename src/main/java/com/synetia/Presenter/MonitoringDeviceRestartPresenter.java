/*
 * Tells the server that the monitoring device has restarted. It sends the device's ids together
 * with the device type, the push token from LoginSession and the app version.
 * callMonitoringDeviceRestart starts the background task and returns at once. The outcome only
 * reaches the printed stack trace, since onPostExecute does nothing beyond the base call.
 */
package com.synetia.Presenter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.synetia.Enum.NEW_URL;
import com.synetia.Network.ReadBeaconHttpClient;
import com.synetia.Utility.LoginSession;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitoringDeviceRestartPresenter {

    private class MonitoringDeviceRestartWeb extends AsyncTask<String, Void, Boolean> {

        boolean status = false;
        private Context mLandingView;

        @SuppressWarnings("deprecation")
        MonitoringDeviceRestartWeb(Context mLandingView) {
            this.mLandingView = mLandingView;
        }

        @Override
        protected Boolean doInBackground(String... param) {

            try {
                JSONObject jsonData = new JSONObject();

                // Parameter order is device id, slave device id, company id, matching
                // callMonitoringDeviceRestart. It differs from the order the connection settings
                // task uses.
                jsonData.put("device_id", param[0]);
                jsonData.put("slave_device_id", param[1]);
                jsonData.put("company_id", param[2]);
                jsonData.put("device_type", "android");
                jsonData.put("device_token", new LoginSession(mLandingView).getFCMDetails().get(LoginSession.FCM_TOKEN));
                jsonData.put("version", "5.5.1");

                Log.e(MonitoringDeviceRestartWeb.class.getSimpleName(), jsonData.toString());

                NEW_URL url_conn = new NEW_URL(mLandingView);
                String myurl = url_conn.getCallURL(NEW_URL.MONITORING_DEVICE_RESTART);

                JSONObject jsonObject = ReadBeaconHttpClient.SendHttpPost(myurl, jsonData);

                // Success means is_error equals 0. A missing is_error key throws JSONException and
                // the task returns false.
                if (jsonObject.getInt("is_error") == 0) {
                    status = true;
                } else {

                    status = false;
                }

                return status;

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }

    }

    /**
     * The Context is also used to read the push token and build the URL, so it must still be
     * usable when the task runs.
     */
    public void callMonitoringDeviceRestart(Context mLandingView, String device_id, String slave_device_id, String company_id) {
        new MonitoringDeviceRestartWeb(mLandingView).execute(device_id, slave_device_id, company_id);
    }
}
