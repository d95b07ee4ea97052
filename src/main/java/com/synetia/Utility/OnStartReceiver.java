/*
 * Broadcast receiver that checks LoginSession.isServiceEnabled, which may rewrite autoupdate
 * flags, and only when it is enabled sends an explicit broadcast to
 * BleServiceRestarterBroadcastReceiver; nothing is sent while disabled.
 */
package com.synetia.Utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.synetia.Receivers.BleServiceRestarterBroadcastReceiver;

public class OnStartReceiver extends BroadcastReceiver {

    private static final String TAG = OnStartReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LoginSession ls = new LoginSession(context);
        boolean serviceEnabled = ls.isServiceEnabled();
        if (serviceEnabled) {
            Intent broadcastIntent = new Intent(context, BleServiceRestarterBroadcastReceiver.class);
            // setPackage limits delivery to this package on top of the explicit component target.
            broadcastIntent.setPackage("com.synetia.Ui");
            context.sendBroadcast(broadcastIntent);
            Log.i(TAG, "on boot complete job: START SERVICE APP ! ! !");
        }
    }
}
