/*
 * Sends telemetry JSON to url through an AsyncTask and hands the result to callback once done. A
 * reply with is_error 0 is passed through. A nonzero is_error gives null with error left null,
 * while a thrown exception gives null with error set.
 */
package com.synetia.Presenter

import android.os.AsyncTask

import com.synetia.Network.ReadBeaconHttpClient
import com.synetia.Utility.onAsynkTaskResult

import org.json.JSONObject

class SendTelemetryLogs (
    private val url: String,
    private val data: JSONObject,
    private val callback: onAsynkTaskResult<JSONObject?>?
): AsyncTask<String?, Void?, JSONObject?>() {

    private var error: java.lang.Exception? = null

    override fun doInBackground(vararg params: String?): JSONObject? {
        try {
            var json = ReadBeaconHttpClient.SendHttpPost(this.url, data)
            if ((json != null) && (json.getInt("is_error") == 0))
                return json
        }
        catch (ex: Exception){
            this.error = ex
        }

        return null
    }

    override fun onPostExecute(result: JSONObject?) {
        this.callback!!.onResult(result, error)

    }

}
