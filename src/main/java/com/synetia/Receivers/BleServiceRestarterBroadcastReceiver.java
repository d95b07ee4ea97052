/*
 * Starts BleService when a broadcast arrives and the service is not running; otherwise it only
 * logs. The running check scans ActivityManager's list of running services for a matching class
 * name, and the start call picks a foreground or plain start by Android version.
 */
package com.synetia.Receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.synetia.Services.BleService;

public class BleServiceRestarterBroadcastReceiver extends BroadcastReceiver
{
    private static String TAG = BleServiceRestarterBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(BleServiceRestarterBroadcastReceiver.class.getSimpleName(), "Service is being restarted if needed....");
        if (!(isServiceRunning(BleService.class, context)))
        {
            final Intent jobService = new Intent(context, BleService.class);
            Log.i(TAG, "Service Started again");
            // From Android O on, startForegroundService is used here; earlier versions fall back
            // to startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startForegroundService(jobService);
            }
            else
            {
                context.startService(jobService);
            }
        }
        else
        {
            Log.i(TAG, "Service works fine. No action required");
        }
    }

    private boolean isServiceRunning(Class<?> serviceClass, Context ctx)
    {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            // Matches on the fully qualified class name, and the first match ends the scan.
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                Log.i(TAG, "isServiceStarted ? true");
                return true;
            }
        }
        Log.i(TAG, "isServiceStarted ? false");
        return false;
    }

}
