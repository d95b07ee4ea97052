/*
 * Posts one ESL's id, MAC, data, language and data version to the given URL and hands the server's
 * reply to a callback on the UI thread. All inputs come from the constructor, and the execute
 * parameters are ignored.
 */
package com.synetia.Presenter;

import android.os.AsyncTask;

import com.synetia.Network.ReadBeaconHttpClient;
import com.synetia.Utility.onAsynkTaskResult;

import org.json.JSONObject;

public class EslPictureDownloadPresenter extends AsyncTask<String, Void, JSONObject>  {

    private String url, esl_id, esl_mac, esl_data, esl_lang;
    private long esl_data_version;
    private Exception error;

    private onAsynkTaskResult<JSONObject> callback;

    public EslPictureDownloadPresenter(String url, String esl_id, String esl_mac, String esl_data, String esl_lang, long esl_data_version, onAsynkTaskResult<JSONObject> callback){
        this.url = url;
        this.callback = callback;
        this.esl_id = esl_id;
        this.esl_mac = esl_mac;
        this.esl_data = esl_data;
        this.esl_lang = esl_lang;
        this.esl_data_version = esl_data_version;
    }

    @Override
    protected JSONObject doInBackground(String... params) {

        JSONObject jsonObject = null;

        try {
            JSONObject jsonData = new JSONObject();

            jsonData.put("esl_id", esl_id);
            jsonData.put("esl_mac", esl_mac);
            jsonData.put("esl_data", esl_data);
            jsonData.put("lang", esl_lang);
            jsonData.put("esl_data_version", esl_data_version);

            JSONObject response = ReadBeaconHttpClient.SendHttpPost(url, jsonData);

            // The result is the whole response only when is_error is 0. A server error leaves both
            // result and error null, while an exception leaves the result null and stores the
            // exception.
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
        // Runs on the UI thread, so the callback may touch views. It is skipped when no callback
        // was given.
        if(callback != null)
            callback.onResult(result, error);
    }

}
