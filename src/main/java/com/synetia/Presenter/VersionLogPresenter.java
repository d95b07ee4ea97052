/*
 * Fetches the version change log for a user and shows it. callVersionLog keeps a weak reference to
 * the view and runs an AsyncTask that posts the user id, fixed app and device type values, the FCM
 * token and the version to the VERSION_LOG endpoint. Each string in the response's message array
 * is added to the shared static LandingView.versionLogs list. onPostExecute dismisses the spinner
 * and opens the view's version log dialog only on success.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionLogPresenter {

    private WeakReference<LandingView> landingViewWeakReference;

    public void callVersionLog(LandingView mLandingView, String userId) {

        landingViewWeakReference = new WeakReference<>(mLandingView);

        new VersionLogWeb(mLandingView).execute(userId);
    }

    private class VersionLogWeb extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog mDialog;
        private LandingView mLandingView;

        boolean status = false;

        VersionLogWeb(LandingView mLandingView) {

            this.mLandingView = mLandingView;
        }

        @Override
        protected void onPreExecute() {

            // The spinner is shown only while the view exists and is not finishing; otherwise
            // mDialog stays null and every later dismiss check is skipped.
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

            try {

                JSONObject json_values = new JSONObject();
                json_values.put("user_id", params[0]);
                json_values.put("app", "readapp");
                json_values.put("device_type", "android");
                json_values.put("device_token", new LoginSession(mLandingView).getFCMDetails().get(LoginSession.FCM_TOKEN));
                json_values.put("version", "5.5.1");

                Log.e(VersionLogWeb.class.getSimpleName(), json_values.toString());
                JSONObject json = ReadBeaconHttpClient.SendHttpPost(new NEW_URL(mLandingView).getCallURL(NEW_URL.VERSION_LOG), json_values);

                // The list is cleared only after a response arrives and before is_error is
                // checked, so an error answer leaves it empty, while a post that throws keeps the
                // old entries.
                LandingView.versionLogs.clear();

                if (json.getInt("is_error") == 0) {

                    status = true;

                    // A missing message array throws JSONException, which the catch turns into
                    // false.
                    JSONArray jsonArray = json.getJSONArray("message");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        LandingView.versionLogs.add(jsonArray.getString(i));
                    }

                } else {
                    status = false;
                }

                return status;

            } catch (JSONException e) {

                e.printStackTrace();

                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                return false;
            } catch (Exception e) {

                e.printStackTrace();

                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                return false;
            }

        }

        @Override
        protected void onPostExecute(final Boolean result) {

            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            // There is no else branch, so an is_error other than 0 is never shown to the user.
            if (result) {
                mLandingView.showVersionLogDialog();
            }
        }
    }
}
