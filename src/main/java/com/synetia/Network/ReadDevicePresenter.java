/*
 * Registers or looks up this device with the server: a background task posts the device's
 * identifiers, tokens, language and OS version to READ_DEVICE and hands the outcome to a callback
 * on the main thread. The callback gets the reply only when its is_error field is 0; otherwise it
 * gets null, with the caught exception as the error when one occurred.
 */
package com.synetia.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.synetia.Enum.NEW_URL;
import com.synetia.Utility.LoginSession;
import com.synetia.Utility.onAsynkTaskResult;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class ReadDevicePresenter {

    private Context context;
    private String mac, imei, s_no;
    private onAsynkTaskResult<JSONObject> callback;

    boolean status = false;

    public ReadDevicePresenter(Context mContext, String mac, String imei, String s_no, onAsynkTaskResult<JSONObject> callback) {
        this.context = mContext;
        this.callback = callback;
        this.mac = mac;
        this.imei = imei;
        this.s_no = s_no;
    }

    /**
     * An AsyncTask instance can run only once, so each call builds a new task.
     */
    public void execute()
    {
        new ReadDevicePresenter.ReadDevicePresenterTask().execute();
    }

    private class ReadDevicePresenterTask extends AsyncTask<String, Void, JSONObject> {

        private Exception error = null;
        private JSONObject result = null;
        ReadDevicePresenterTask() { }

        @Override
        protected JSONObject doInBackground(String... data) {
            // With no serial number no request is sent, and the callback gets null with a null
            // error.
            if (s_no.isEmpty()) {
                return null;
            }
            try {
                LoginSession loginSession = new LoginSession(context);

                String fcm_token = loginSession.getFCMDetails().get(LoginSession.FCM_TOKEN);
                String app_token = loginSession.getAppToken();

                // A random app token is made and saved only when a MAC is known and no token is
                // stored yet, so later calls reuse the same token.
                if (!mac.isEmpty() && app_token.isEmpty()) {
                    app_token = UUID.randomUUID().toString();
                    loginSession.setAppToken(app_token);
                }

                JSONObject params = new JSONObject();
                params.put("mac", mac);
                params.put("imei", imei);
                params.put("s_no", s_no);
                params.put("device_type", "android");
                params.put("device_token", fcm_token);
                params.put("app_token", app_token);
                params.put("language", Locale.getDefault().getLanguage());
                params.put("version", "5.5.1");
                params.put("os_version", Build.VERSION.RELEASE);
                Log.e("ReadDevicePresenter", params.toString());

                String SyncUrl = new NEW_URL(context).getCallURL(NEW_URL.READ_DEVICE);
                JSONObject respJSON = ReadBeaconHttpClient.SendHttpPost(SyncUrl, params);
                // A null reply from the client throws here and is caught below, which reports it
                // as the error; a nonzero is_error leaves result null with no error.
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
            // Runs on the main thread; without a callback the outcome is dropped.
            if (callback != null) {
                callback.onResult(result, error);
            }
        }
    }
}
