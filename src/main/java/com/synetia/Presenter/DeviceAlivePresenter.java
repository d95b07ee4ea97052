/*
 * Reports to the server that this device is still running and records when a request last got an
 * answer. The request carries the company, device and slave device ids from LoginSession plus an
 * optional push token. It runs as an AsyncTask with no onPostExecute, so its Boolean result is not
 * delivered to any callback here.
 */
package com.synetia.Presenter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.synetia.Enum.NEW_URL;
import com.synetia.Network.ReadBeaconHttpClient;
import com.synetia.Utility.LoginSession;

import org.json.JSONObject;

public class DeviceAlivePresenter extends AsyncTask<String, Void, Boolean> {

    private Context context;
    private LoginSession loginSession;
    private String token;

    public DeviceAlivePresenter(Context context, LoginSession loginSession)
    {
        // An empty token means no device_token key is sent.
        this(context, loginSession, "");
    }

    public DeviceAlivePresenter(Context context, LoginSession loginSession, String token)
    {
        this.context = context;
        this.loginSession = loginSession;
        this.token = token;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        // With no company id stored, no request is made and the result is false.
        if(loginSession.getCompanyId().isEmpty()){
            return false;
        }
        try{
            //send server
            JSONObject jsonData = new JSONObject();
            jsonData.put("company_id",loginSession.getCompanyId());
            jsonData.put("device_id",loginSession.getDeviceId());
            jsonData.put("slave_device_id",loginSession.getSlaveDeviceId());
            if(!token.isEmpty()){
                jsonData.put("device_token", token);
            }

            Log.e("DeviceAlivePresenter", jsonData.toString());
            NEW_URL url_conn = new NEW_URL(context);
            String myurl = url_conn.getCallURL(NEW_URL.DEVICE_IS_ALIVE);

            JSONObject jsonObject = ReadBeaconHttpClient.SendHttpPost(myurl,jsonData);

            // The time, in epoch milliseconds, is saved whenever a response object comes back,
            // whatever its is_error value. The method returns true in that case and also when the
            // response is null, and returns false only on an exception.
            if(jsonObject != null) {
                loginSession.setValue("LASTSUCCESSINTERNETACCESS", String.valueOf(System.currentTimeMillis()));
            }
            return true;

        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

}
