/*
 * Uploads a JSON array of log entries to the given URL, wrapped under a log key, and reports the
 * reply to a callback on the UI thread.
 */
package com.synetia.Presenter;

import android.os.AsyncTask;

import com.synetia.Network.ReadBeaconHttpClient;
import com.synetia.Utility.onAsynkTaskResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendAnroidLogs extends AsyncTask<String, Void, JSONObject>  {

    private String url;
    private JSONArray data;
    private Exception error;

    private onAsynkTaskResult<JSONObject> callback;

    public SendAnroidLogs(String url, JSONArray data, onAsynkTaskResult<JSONObject> callback){
        this.url = url;
        this.data = data;
        this.callback = callback;
    }

    @Override
    protected JSONObject doInBackground(String... params) {

        JSONObject jsonObject = null;

        try {
            JSONObject jsonData = new JSONObject();

            jsonData.put("log", data);

            JSONObject response = ReadBeaconHttpClient.SendHttpPost(url, jsonData);

            // The callback gets the response only when is_error is 0. A server error gives null
            // with no exception, while a failure gives null together with the caught exception.
            if (response.getInt("is_error") == 0) {
                jsonObject = response;
            }

        } catch (Exception e) {

            error = e;
        }
        return jsonObject;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if(callback != null)
            callback.onResult(result, error);
    }

}
