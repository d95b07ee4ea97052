/*
 * Logs a user in and decides the next step for this device. callSendLoginServer passes the
 * username, the password, the upd_ui value (sent as portable_reading_device) and the current app
 * token to an AsyncTask, which posts them with a fixed version to the LOGIN endpoint. On is_error
 * 0 the task keeps the ids, rebuilds the shared static LandingView.mLayoutBean list from
 * layout_list, and notes whether the server returned an app_token_old. onPostExecute then asks the
 * view either to confirm a device replacement or to insert this device. On failure it clears
 * isLoginProcess and toasts the error.
 */
package com.synetia.Presenter;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.synetia.Bean.LayoutBean;
import com.synetia.Enum.NEW_URL;
import com.synetia.Network.ReadBeaconHttpClient;
import com.synetia.Ui.LandingView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendLoginPresenter {

    private WeakReference<LandingView> landingViewWeakReference;

    public void callSendLoginServer(LandingView mLandingView, String username, String password, String upd_ui, String appToken) {

        // onPreExecute runs inside execute on the calling thread, so this field is already set
        // when it checks whether the view can still show a dialog.
        landingViewWeakReference = new WeakReference<>(mLandingView);

        new SendLoginServerWeb(mLandingView).execute(username, password, upd_ui, appToken);
    }

    private class SendLoginServerWeb extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog mDialog;
        private LandingView mLandingView;

        boolean status = false;
        private String user_id = "";
        private String company_id = "";
        private String slave_company_id = "";
        private String portable_reading_device = "";

        private String error_msg = "Something is wrong with the server. Please contact your administrator.";

        private String app_token = "";

        private boolean isAppToken = false;

        private JSONObject json;

        SendLoginServerWeb(LandingView mLandingView) {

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

            // The token is kept in a field because onPostExecute passes it to the replace
            // confirmation.
            app_token = params[3];

            try {

                JSONObject json_values = new JSONObject();

                json_values.put("username", params[0]);
                json_values.put("password", params[1]);
                json_values.put("portable_reading_device", params[2]);
                json_values.put("app_token", app_token);
                json_values.put("version", "5.5.1");

                // Log the request without the password
                JSONObject log_values = new JSONObject(json_values.toString());
                log_values.remove("password");
                Log.e(SendLoginServerWeb.class.getSimpleName(), log_values.toString());

                json = ReadBeaconHttpClient.SendHttpPost(new NEW_URL(mLandingView).getCallURL(NEW_URL.LOGIN), json_values);

                // The list is cleared once a response arrives and before is_error is checked, so a
                // rejected login leaves it empty, while a post that throws leaves the previous
                // entries in place.
                LandingView.mLayoutBean.clear();

                if (json.getInt("is_error") == 0) {

                    status = true;

                    // getString throws when an id is missing, and the catch turns that into false
                    // with the default message even though status was already set to true.
                    user_id = json.getString("user_id");
                    company_id = json.getString("company_id");
                    slave_company_id = json.getString("slave_company_id");

                    portable_reading_device = json.optString("portable_reading_device", "");

                    // An old app token means the account is already bound to another device
                    isAppToken = !json.optString("app_token_old", "").isEmpty();

                    JSONArray layout_list = json.optJSONArray("layout_list");

                    // layout_list is optional, but a malformed entry throws and fails the whole
                    // login, leaving the layouts added before it in the shared list.
                    if (layout_list != null) {
                        for (int i = 0; i < layout_list.length(); i++) {
                            JSONObject layoutObject = layout_list.getJSONObject(i);
                            String layout_id = layoutObject.getString("layout_id");
                            String description = layoutObject.getString("description");

                            LandingView.mLayoutBean.add(new LayoutBean(layout_id, description));
                        }
                    }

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

                if (isAppToken) {
                    // The full response is passed on so the view can read its fields, and
                    // isAppToken can only be true when is_error was 0.
                    mLandingView.showConfirmationToReplaceDeviceTask(app_token, json);
                } else {
                    mLandingView.showInsertDeviceTask(user_id, company_id, slave_company_id, portable_reading_device);
                }

            } else {

                // Only the failure path clears isLoginProcess here. On success the flag stays set
                // for the follow-up task, and the device-replace task in this package clears it
                // when it finishes.
                mLandingView.isLoginProcess = false;

                Toast.makeText(mLandingView, error_msg, Toast.LENGTH_SHORT).show();
            }

        }

    }
}
