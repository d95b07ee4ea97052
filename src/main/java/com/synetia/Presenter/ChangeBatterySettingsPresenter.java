/*
 * Sends a battery-settings change for a device and its slave device to CHANGE_BATTERY_SETTINGS.
 * callChangeBatterySettingsServer stores a weak reference to the view and starts a task with four
 * strings. The task shows a spinner while the view is alive and posts them with the device token
 * and app version. On failure it shows a toast with the server's err_msg or a default message; a
 * successful change shows no message.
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

public class ChangeBatterySettingsPresenter {

    /**
     * Read only in onPreExecute, to skip the spinner when the activity is gone or finishing; the
     * task itself keeps a strong view reference.
     */
    private WeakReference<LandingView> landingViewWeakReference;

    public ChangeBatterySettingsPresenter() {
    }

    private class ChangeBatterySettingsWeb extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog mDialog;
        private LandingView mLandingView;

        boolean status = false;
        /**
         * Kept when the server gives no err_msg, such as on a network failure or a reply that
         * cannot be parsed.
         */
        private String error_msg = "Something is wrong with the server. Please contact your administrator.";

        ChangeBatterySettingsWeb(LandingView view) {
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
         * Expects exactly four values in this order: company id, device id, slave device id,
         * battery settings status. Fewer would throw and be caught below, giving false.
         */
        @Override
        protected Boolean doInBackground(String... data) {
            try {
                JSONObject params = new JSONObject();
                params.put("company_id", data[0]);
                params.put("device_id", data[1]);
                params.put("slave_device_id", data[2]);
                params.put("battery_settings_status", data[3]);
                params.put("device_type", "android");
                LoginSession loginSession = new LoginSession(mLandingView);
                String device_token = loginSession.getFCMDetails().get(LoginSession.FCM_TOKEN);
                params.put("device_token", device_token);
                params.put("version", "5.5.1");

                Log.e(ChangeBatterySettingsWeb.class.getSimpleName(), params.toString());

                String SyncUrl = new NEW_URL(mLandingView).getCallURL(NEW_URL.CHANGE_BATTERY_SETTINGS);
                JSONObject respJSON = ReadBeaconHttpClient.SendHttpPost(SyncUrl, params);
                // A null reply throws here and is caught below, so the call fails with the default
                // message.
                if (respJSON.getInt("is_error") == 0) {
                    status = true;
                } else {
                    error_msg = respJSON.getString("err_msg");
                    status = false;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
            }
            return status;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();

            // Both an error reply and a caught exception arrive here as false, and both show the
            // toast.
            if (!success) {
                Toast.makeText(mLandingView, error_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The arguments go to the task in the same order doInBackground reads them.
     */
    public void callChangeBatterySettingsServer(LandingView view, String company_id, String device_id, String slave_device_id, String battery_settings_status) {

        landingViewWeakReference = new WeakReference<>(view);
        new ChangeBatterySettingsWeb(view).execute(company_id, device_id, slave_device_id, battery_settings_status);
    }

}
