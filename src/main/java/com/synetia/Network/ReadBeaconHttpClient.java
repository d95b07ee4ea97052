/*
 * Sends a JSON object as a blocking HTTP POST and parses the reply body as JSON, returning null
 * when anything fails.
 */
package com.synetia.Network;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ReadBeaconHttpClient {
    private static final String TAG = "HttpClient";

    /**
     * Blocks the calling thread, so callers run it from an AsyncTask background method; a fresh
     * OkHttpClient is built on each call.
     */
    public static JSONObject SendHttpPost(String URL, JSONObject jsonObjSend) {
        JSONObject objLogin = null;
        OkHttpClient client = new OkHttpClient();
        try {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            RequestBody requestBody = RequestBody.create(jsonObjSend.toString(), JSON);

            Request request = new Request.Builder()
                    .url(URL)
                    .post(requestBody)
                    .build();

            // Non-2xx statuses do not throw here; their body is still parsed, so callers must
            // check the reply's own fields.
            Response response = client.newCall(request).execute();
            objLogin = new JSONObject(response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null on any exception, including a network failure or a body that is not JSON.
        return objLogin;
    }
}
