/*
 * A job that refreshes the stored app-version state through LoginSession. When the session reports
 * the service as enabled, it sends an explicit broadcast to BleServiceRestarterBroadcastReceiver,
 * which starts BleService if it is not already running.
 */
package com.synetia.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import com.synetia.Receivers.BleServiceRestarterBroadcastReceiver;
import com.synetia.Utility.LoginSession;

public class AutoUpdateJobService extends JobService
{
    private static final String TAG = AutoUpdateJobService.class.getSimpleName();


    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i("ONOFF", getClass().getSimpleName() + " onCreate ");
        Log.i(TAG, "Service created");
    }

    @Override
    public void onDestroy()
    {
        Log.i("ONOFF", getClass().getSimpleName() + " onDestroy ");
        super.onDestroy();
        Log.i(TAG, "Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i("ONOFF", getClass().getSimpleName() + " onStartCommand ");
        // Direct starts through onStartCommand do no work, and the system does not restart the
        // service after they end.
        return START_NOT_STICKY;
    }


    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        LoginSession sess = new LoginSession(getApplicationContext());
        String minver = sess.getMinAppVersionAllowed();

        sess.testPrevAppVersion();
        // The job is reported finished, with no reschedule, before any broadcast is sent; all that
        // remains is a single broadcast that needs no waiting.
        jobFinished( jobParameters, false );

        Log.i(TAG, "on start job: " + jobParameters.getJobId() + " min version: " + minver + " current: 5.5.1 is allow: " + sess.isServiceEnabled());
        Log.i("ONOFF", getClass().getSimpleName() + " onStartJob  is allow: " + sess.isServiceEnabled());
        if (sess.isServiceEnabled())
        {
            Intent broadcast = new Intent(this, BleServiceRestarterBroadcastReceiver.class);
            // The explicit component plus the package limits delivery to this app's receiver.
            broadcast.setPackage("com.synetia.Ui");


            sendBroadcast(broadcast);

            Log.i(TAG, "on start job: START SERVICE APP ! ! !");
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {

        Log.i(TAG, "on stop job: " + jobParameters.getJobId());
        // Returning false asks the scheduler not to retry the job if it is stopped early.
        return false;
    }
}
