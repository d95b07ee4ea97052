/*
 * Callback for each fix GPSTracker forwards; GPSTracker passes a null exception.
 */
package com.synetia.Receivers;

import android.location.Location;

public interface OnGPSTrackerLocation
{
    void onNewLocation( Location location, Exception ex );
}
