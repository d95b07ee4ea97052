/*
 * Sends a device's connection settings to the server and, once the server accepts them, applies
 * the notification email, notification interval and correction value to the app-wide Constant
 * fields. callConnectionSettings keeps those three values in presenter fields, then starts
 * ConnectionSettingsWeb with all six strings. The task posts them on a background thread and reads
 * the kept values back in onPostExecute. A spinner dialog covers the request while the LandingView
 * is alive, and a toast reports the outcome.
 */
package com.synetia.Presenter;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.synetia.Enum.Constant;
import com.synetia.Enum.NEW_URL;
import com.synetia.Network.ReadBeaconHttpClient;
import com.synetia.Ui.LandingView;
import com.synetia.Utility.LoginSession;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ConnectionSettingsPresenter {

    private WeakReference<LandingView> landingViewWeakReference;

    /**
     * Held between the call and the task's onPostExecute. A second call before the first task
     * finishes overwrites them, so the first task would then apply the second call's values.
     */
    private String rabbit_notification_email, rabbit_notification_minute, correction_value;

    public void callConnectionSettings(LandingView mLandingView, String company_id,
                                       String device_id,
                                       String slave_device_id,
                                       String rabbit_notification_email,
                                       String rabbit_notification_minute,
                                       String correction_value){
        landingViewWeakReference = new WeakReference<>(mLandingView);
        this.rabbit_notification_email = rabbit_notification_email;
        this.rabbit_notification_minute = rabbit_notification_minute;
        this.correction_value = correction_value;
        // The argument order is the param index order doInBackground relies on: company, device,
        // slave device, email, minute, correction.
        new ConnectionSettingsWeb(mLandingView).execute(company_id,
                device_id,
                slave_device_id,
                rabbit_notification_email,
                rabbit_notification_minute,
                correction_value);
    }

    private class ConnectionSettingsWeb extends AsyncTask<String, Void, Boolean> {

        boolean status = false;
        private ProgressDialog mDialog;
        /**
         * Shown when the request fails without a server message, for example on a network
         * exception or a value that does not parse. It is replaced by err_msg when the server
         * answers with an error.
         */
        private String error_msg = "Something is wrong with the server. Please contact your administrator.";
        private LandingView mLandingView;

        @SuppressWarnings("deprecation")
        ConnectionSettingsWeb(LandingView mLandingView) {
            this.mLandingView = mLandingView;
        }

        @Override
        protected void onPreExecute() {
            // pre execution of the Network task. Show progress dialog here
            if(landingViewWeakReference.get() != null &&
                    !landingViewWeakReference.get().isFinishing()){

                // The dialog is built only when the activity exists and is not finishing.
                // Otherwise mDialog stays null and onPostExecute skips the dismiss.
                mDialog = new ProgressDialog(mLandingView);
                mDialog.setMessage("Please wait...");
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setIndeterminate(true);
                mDialog.setCancelable(false);
                mDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(String... param) {

            try {
                JSONObject jsonData = new JSONObject();

                jsonData.put("company_id", param[0]);
                jsonData.put("device_id", param[1]);
                jsonData.put("slave_device_id", param[2]);
                jsonData.put("rabbit_notification_email", param[3]);
                jsonData.put("rabbit_notification_minute", param[4]);
                jsonData.put("correction_value", param[5]);
                // Both are applied as numbers on success, so a value that is not a number fails
                // here, before anything is sent.
                Long.parseLong(param[4]);
                Double.parseDouble(param[5]);
                jsonData.put("device_type", "android");
                jsonData.put("device_token", new LoginSession(mLandingView).getFCMDetails().get(LoginSession.FCM_TOKEN));
                jsonData.put("version", "5.5.1");

                Log.e(ConnectionSettingsWeb.class.getSimpleName(), jsonData.toString());

                NEW_URL url_conn = new NEW_URL(mLandingView);
                String myurl = url_conn.getCallURL(NEW_URL.CONNECTION_SETTINGS);

                JSONObject jsonObject = ReadBeaconHttpClient.SendHttpPost(myurl, jsonData);

                // A response with is_error 0 counts as success, and any other value takes err_msg.
                // A missing key throws, which falls to the catch and returns false with the
                // default message.
                if (jsonObject.getInt("is_error") == 0) {
                    status = true;
                } else {
                    error_msg = jsonObject.getString("err_msg");

                    status = false;
                }

                return status;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            //post execution progress dialog dismiss here
            if(mDialog != null && mDialog.isShowing()){
                mDialog.dismiss();
            }

            if (result) {
                Toast.makeText(mLandingView, "Settings added successfully..!", Toast.LENGTH_SHORT).show();

                // Runs on the UI thread. For example, minute "15" and correction "0.5" are stored
                // as 15L and 0.5.
                Constant.RABBIT_NOTIFICATION_EMAIL = rabbit_notification_email;
                // Both values were checked as numbers before sending.
                Constant.PUSH_AND_EMAIL_TIME_INTERVAL = Long.parseLong(rabbit_notification_minute);
                Constant.CORRECTION_VALUE = Double.parseDouble(correction_value);

            } else
                Toast.makeText(mLandingView, error_msg, Toast.LENGTH_SHORT).show();

        }

    }
}
