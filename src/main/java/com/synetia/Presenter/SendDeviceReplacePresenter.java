/*
 * Replaces the device bound to a company account with this one. callSendDeviceInfoServer keeps a
 * weak reference to the view in the presenter and starts an AsyncTask. The task shows a spinner
 * and posts the company id, the old app token, the FCM token and an app token for this device to
 * the REPLACE_DEVICE endpoint. It stores that token in LoginSession only when the server answers
 * is_error 0. onPostExecute then either starts the view's processing and refreshes its details, or
 * toasts the server's err_msg or the default message, and clears isLoginProcess in both cases.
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
import java.util.UUID;

import org.json.JSONObject;

public class SendDeviceReplacePresenter {

    private WeakReference<LandingView> landingViewWeakReference;

    public void callSendDeviceInfoServer(LandingView mLandingView, String company_id, String app_token_old) {

        // This is set before execute because onPreExecute runs synchronously inside execute on the
        // calling thread, and it reads this field to skip the spinner when the view is gone or
        // finishing.
        landingViewWeakReference = new WeakReference<>(mLandingView);

        // doInBackground receives these as params[0], the company id, and params[1], the old app
        // token.
        new SendDeviceInfoServerWeb(mLandingView).execute(company_id, app_token_old);
    }

    private class SendDeviceInfoServerWeb extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog mDialog;
        private LandingView mLandingView;

        boolean status = false;
        private String user_id = "";
        private String company_id = "";
        private String slave_company_id = "";
        private String device_id = "";
        private String slave_device_id = "";
        private String portable_reading_device = "";
        private String server_rabbit = "";
        private String queue_name = "";
        private String user_id_rabbitmq = "";
        private String password_rabbitmq = "";

        private String error_msg = "Something is wrong with the server. Please contact your administrator.";

        SendDeviceInfoServerWeb(LandingView mLandingView) {

            this.mLandingView = mLandingView;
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

        @Override
        protected Boolean doInBackground(String... params) {

            LoginSession loginSession = new LoginSession(mLandingView);

            String app_token_new = loginSession.getAppToken();

            // An app token already stored in the session is reused, and only an empty one is
            // replaced by a random UUID, which is kept only if the server accepts it.
            if (app_token_new.isEmpty()) {
                app_token_new = UUID.randomUUID().toString();
            }

            company_id = params[0];

            try {

                JSONObject json_values = new JSONObject();

                json_values.put("company_id", company_id);
                json_values.put("app_token_old", params[1]);
                json_values.put("device_token", loginSession.getFCMDetails().get(LoginSession.FCM_TOKEN));
                json_values.put("app_token", app_token_new);

                Log.e(SendDeviceInfoServerWeb.class.getSimpleName(), json_values.toString());

                JSONObject json = ReadBeaconHttpClient.SendHttpPost(new NEW_URL(mLandingView).getCallURL(NEW_URL.REPLACE_DEVICE), json_values);

                // A missing is_error key or any other exception goes to the catch and returns
                // false, so the default error_msg is the one toasted.
                if (json.getInt("is_error") == 0) {

                    loginSession.setAppToken(app_token_new);

                    status = true;
                } else {
                    error_msg = json.getString("err_msg");
                    status = false;
                }

                return status;
            } catch (Exception e) {

                e.printStackTrace();

                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            if (result) {
                mLandingView.isLoginProcess = false;

                // doInBackground sets only company_id, so every other argument here is still its
                // empty-string default.
                mLandingView.startExecuting(user_id, company_id, slave_company_id, device_id, slave_device_id, portable_reading_device, server_rabbit, queue_name, user_id_rabbitmq, password_rabbitmq);

                mLandingView.setDetails();

            } else {

                Toast.makeText(mLandingView, error_msg, Toast.LENGTH_SHORT).show();
            }

            // This runs after both branches, so the view leaves the login state whether the
            // replacement succeeded or failed.
            mLandingView.isLoginProcess = false;
        }

    }
}
