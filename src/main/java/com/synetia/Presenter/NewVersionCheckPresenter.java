/*
 * Looks up the latest app version and passes it to a callback. checkForNewVersion starts
 * SintraBeaconReadAppVersion, which posts an empty JSON body to the VERSION endpoint and reads its
 * version field. GooglePlayVersion takes an application id, fetches the store page through
 * getString and cuts the version out of the HTML. Both tasks deliver a String on the UI thread
 * with a null error, and SintraBeaconReadAppVersion delivers an empty string when its request
 * fails.
 */
package com.synetia.Presenter;

import android.content.Context;
import android.os.AsyncTask;

import com.synetia.Enum.NEW_URL;
import com.synetia.Network.ReadBeaconHttpClient;
import com.synetia.Utility.onAsynkTaskResult;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class NewVersionCheckPresenter {

    private Context context = null;

    static String TAG = "UPD";

    public NewVersionCheckPresenter(Context context) {
        this.context = context;
    }

    /**
     * Returns true once the task is started. The version itself arrives later through the
     * callback, so true does not mean a version was found.
     */
    public boolean checkForNewVersion(onAsynkTaskResult mCallback) {

        try {
            // get the current version from the server
            new SintraBeaconReadAppVersion(mCallback).execute();

            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Performs a blocking GET with fixed User-Agent and Referer headers, so it must not run on the
     * main thread. Any failure yields an empty string rather than null.
     */
    public String getString(String url) {
        OkHttpClient client = new OkHttpClient();
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .addHeader("Referer","http://www.google.com")
                    .build();

            Response response = client.newCall(request).execute();
            return response.body().string();
        }catch(Exception e){
            e.printStackTrace();
            return "";
        }
    }

    private class GooglePlayVersion extends AsyncTask<String, String, String> {

        private String newVersion;

        private onAsynkTaskResult<String> mCallback;

        public GooglePlayVersion(onAsynkTaskResult mCallback){
            this.mCallback = mCallback;
        }

        @Override
        protected String doInBackground(String... params) {

            String id = params[0]; //your application id

            try {
                newVersion = getString("https://play.google.com/store/apps/details?id="+id+"&hl=en");

                // The search restarts inside each shortened slice, so count tells how many blocks
                // have been passed. An empty page gives -1 here and is returned unchanged.
                int count = 0;
                int previous = newVersion.indexOf("<span class=\"htlgb\"><div class=\"IQ1z0d\"><span class=\"htlgb\">");

                // the version is held in the fourth matching block
                while (previous > 0)
                    {
                    // Each pass skips 60 characters past the match and keeps up to 40000
                    // characters after that. For example, a match at 1000 keeps characters 1060 to
                    // 41060. When the text is shorter, the end is clamped to two characters before
                    // its end.
                    int current = previous + 60;
                    int end = current + 40000;
                    if(end > newVersion.length()) end = newVersion.length() - 2;
                    newVersion = newVersion.substring(current,end);
                    // On the fourth block (count 3), the text up to the closing markup is taken as
                    // the version, and "Not Found" is used if that markup is absent. With fewer
                    // than four blocks, the loop ends and the last slice is returned.
                    if(count == 3)
                    {
                    	int close = newVersion.indexOf("</span></div></span></div>");
                    	if(close > 0 )
                    	{
                    		newVersion = newVersion.substring(0,close);
                    	}
                    	else
                    		newVersion = "Not Found";
                    	break;
                    }
                    count++;
                    previous =  newVersion.indexOf("<span class=\"htlgb\"><div class=\"IQ1z0d\"><span class=\"htlgb\">");
                }

            }catch(Exception e){
                e.printStackTrace();
            }
            return newVersion;
        }

        @Override
        protected void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);
            if(mCallback != null)
                mCallback.onResult(onlineVersion,null);
        }

    }

    private class SintraBeaconReadAppVersion extends AsyncTask<String, String, String> {

        private onAsynkTaskResult<String> mCallback;

        public SintraBeaconReadAppVersion(onAsynkTaskResult mCallback){
            this.mCallback = mCallback;
        }

        @Override
        protected String doInBackground(String... params) {

            String newVersion = "";

            try {

                NEW_URL url_conn = new NEW_URL(context);
                String myurl = url_conn.getCallURL(NEW_URL.VERSION);

                JSONObject jsonData = new JSONObject();

                JSONObject jsonObject = ReadBeaconHttpClient.SendHttpPost(myurl, jsonData);

                // A missing version key or a failed request throws, leaving the empty string for
                // the callback.
                newVersion = jsonObject.getString("version");

            } catch(Exception e){
                e.printStackTrace();
            }
            return newVersion;
        }

        @Override
        protected void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);
            if(mCallback != null)
                mCallback.onResult(onlineVersion,null);
        }

    }


}
