/*
 * Asks the server to synchronize beacons for a company. callBeaconSynchronization stores a weak
 * view reference and starts a task with the company id and the transfer period. The task shows a
 * spinner while the view is alive and posts both values with the device token and app version to
 * BEACON_SYNCHRONIZATION. On failure it shows a toast with the server's err_msg or a default
 * message; success only dismisses the spinner.
 */
package com.synetia.Presenter;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.synetia.Enum.NEW_URL;
import com.synetia.Network.ReadBeaconHttpClient;
import com.synetia.Ui.LandingView;
import com.synetia.Utility.LoginSession;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconSynchronizationPresenter {

    private WeakReference<LandingView> landingViewWeakReference;

    public BeaconSynchronizationPresenter() {
    }

    private class BeaconSynchronizationWeb extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog mDialog;
        private LandingView mLandingView;

        boolean status = false;
        int holding_time;
        /**
         * Default text, kept whenever the server gives no err_msg, including a network failure or
         * a reply that is not JSON.
         */
        private String error_msg = "Something is wrong with the server. Please contact your administrator.";

        BeaconSynchronizationWeb(LandingView view) {
            mLandingView = view;
        }

        @Override
        protected void onPreExecute() {
            if (landingViewWeakReference.get() != null && !landingViewWeakReference.get().isFinishing()) {
                mDialog = new ProgressDialog(mLandingView);
                mDialog.setMessage("Please wait...");
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setIndeterminate(true);
                mDialog.setCancelable(false);
                mDialog.show();
            }
        }

        /**
         * data[0] is the company id and data[1] the transfer period, in the order
         * callBeaconSynchronization passes them.
         */
        @Override
        protected Boolean doInBackground(String... data) {
            try {
                JSONObject params = new JSONObject();
                params.put("company_id", data[0]);
                params.put("data_transfer_period_to_amqp", data[1]);
                params.put("device_type", "android");
                LoginSession loginSession = new LoginSession(mLandingView);
                String device_token = loginSession.getFCMDetails().get(LoginSession.FCM_TOKEN);
                params.put("device_token", device_token);
                params.put("version", "5.5.1");

                Log.e(BeaconSynchronizationWeb.class.getSimpleName(), params.toString());

                String SyncUrl = new NEW_URL(mLandingView).getCallURL(NEW_URL.BEACON_SYNCHRONIZATION);
                JSONObject respJSON = ReadBeaconHttpClient.SendHttpPost(SyncUrl, params);
                // A null reply throws here and lands in the general catch, leaving status false
                // with the default message.
                if (respJSON.getInt("is_error") == 0) {
                    status = true;
                    try {
                        // A successful reply without holding_time falls back to 5 rather than
                        // failing the whole call.
                        holding_time = respJSON.getInt("holding_time");
                    } catch (Exception ex) {
                        holding_time = 5;
                        Log.e("ERROR", params.toString());
                    }
                } else {
                    // If err_msg is missing this throws, status stays false and the default
                    // message is shown.
                    error_msg = respJSON.getString("err_msg");
                    status = false;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();

            // Runs on the main thread, so the toast can be shown directly.
            if (!success) {
                Toast.makeText(mLandingView, error_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each call replaces the stored weak reference and starts a fresh task, since an AsyncTask
     * instance runs only once.
     */
    public void callBeaconSynchronization(LandingView view, String company_id, String data_transfer_period_to_amqp) {

        landingViewWeakReference = new WeakReference<>(view);
        new BeaconSynchronizationWeb(view).execute(company_id, data_transfer_period_to_amqp);
    }

}
