/*
 * Looks up the ConnectivityManager once, in the constructor, and checks the active network afresh
 * on each call.
 */
package com.synetia.Utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the phone has a connected network right now.
 */
public class NetworkConnection {
    private ConnectivityManager cm;

    public NetworkConnection(Context context) {
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isNetworkConnected() {
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
