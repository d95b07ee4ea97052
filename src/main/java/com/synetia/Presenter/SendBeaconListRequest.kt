/*
 * Posts data to url off the main thread, then passes the reply and any caught exception to
 * callback in onPostExecute. Only replies whose is_error field equals 0 are returned, and anything
 * else yields null.
 */
package com.synetia.Presenter

import android.os.AsyncTask

import com.synetia.Network.ReadBeaconHttpClient
import com.synetia.Utility.onAsynkTaskResult

import org.json.JSONObject

class SendBeaconListRequest (
    private val url: String,
    private val data: JSONObject,
    private val callback: onAsynkTaskResult<JSONObject?>
): AsyncTask<String?, Void?, JSONObject?>() {

    private var error: Exception? = null

    override fun doInBackground(vararg params: String?): JSONObject? {
        try {
            var json = ReadBeaconHttpClient.SendHttpPost(this.url, data)
            // A missing is_error key throws JSONException, which is kept in error.
            if ((json != null) && (json.getInt("is_error") == 0))
                return json
        }
        catch (ex: Exception) {
            this.error = ex
        }

        return null
    }
    override fun onPostExecute(result: JSONObject?) {
        this.callback.onResult(result, error)
    }
}
