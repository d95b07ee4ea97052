/*
 * Checks a server address the user entered. callAuthentication keeps a weak reference to the view
 * and starts a task with the address. The task shows a non-cancellable spinner while the view is
 * alive and posts the device token to that address plus the advance-login path. It then passes the
 * checked address, the index address from the reply and the success flag to the view's validation
 * dialog.
 */
package com.synetia.Presenter;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.synetia.Enum.NEW_URL;
import com.synetia.Network.ReadBeaconHttpClient;
import com.synetia.Ui.LandingView;
import com.synetia.Utility.LoginSession;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationPresenter {

    /**
     * Replaced on each callAuthentication call and read by onPreExecute, which skips the dialog
     * when the activity is gone or finishing.
     */
    private WeakReference<LandingView> landingViewWeakReference;

    public AuthenticationPresenter() {
    }

    private class AuthenticationWeb extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog mDialog;
        private LandingView mLandingView;

        boolean status = false;
        /**
         * The address that was checked, handed to the view with the result.
         */
        String url = "";
        /**
         * Set from the "url" field of a successful reply; stays empty on failure.
         */
        String indexURL = "";

        AuthenticationWeb(LandingView view) {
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

        @Override
        protected Boolean doInBackground(String... data) {
            try {
                JSONObject params = new JSONObject();
                params.put("url", data[0]);
                params.put("action", "advance");
                params.put("device_type", "android");
                LoginSession loginSession = new LoginSession(mLandingView);
                String device_token = loginSession.getFCMDetails().get(LoginSession.FCM_TOKEN);
                params.put("device_token", device_token);

                Log.e("SEND", params.toString());
                String SyncUrl = data[0] + new NEW_URL(mLandingView).getURL(NEW_URL.ADVANCE_LOGIN);
                if (SyncUrl.startsWith("https://dev.example")) {
                    SyncUrl = data[0] + "/" + "sintra_main" + new NEW_URL(mLandingView).getURL(NEW_URL.ADVANCE_LOGIN);
                }

                JSONObject respJSON = ReadBeaconHttpClient.SendHttpPost(SyncUrl, params);
                // Success needs a non-null reply with is_error 0. url is set before the "url"
                // field is read, so a reply lacking that field throws after url is set, leaving
                // status false but url filled.
                if (respJSON != null && respJSON.getInt("is_error") == 0) {
                    url = data[0];
                    indexURL = respJSON.getString("url");
                    status = true;
                } else
                    status = false;

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();

            // Called on failure too, so the view always gets an answer, with empty addresses in
            // that case.
            mLandingView.showValidateDialog(url, indexURL, success);
        }
    }

    public void callAuthentication(LandingView view, String url) {

        landingViewWeakReference = new WeakReference<>(view);
        new AuthenticationWeb(view).execute(url);
    }
}
