/*
 * Wraps LocationManager to deliver GPS and network fixes to an OnGPSTrackerLocation callback.
 * startGPS stores the interval, distance, provider choices and callback; restartGPS then registers
 * this object with each provider the device has and pushes the last known fixes. Each fix passes
 * through onLocationChanged, which drops fixes from providers that are disabled or not allowed,
 * and drops repeats of an unchanged position within a minute. The provider-enabled flags are
 * shared state: restartGPS sets them, and onProviderEnabled and onProviderDisabled keep them
 * current.
 */
package com.synetia.Receivers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;

public class GPSTracker implements LocationListener
{

    private final Context                context;
    private OnGPSTrackerLocation onLocation;
    /**
     * Minimum distance in metres between updates, handed to requestLocationUpdates; 0 leaves time
     * alone to throttle updates.
     */
    private long distance            = 0;
    /**
     * Minimum time between updates in milliseconds; startGPS overwrites it from its seconds
     * argument.
     */
    private long updateTimeInterval = 1000;

    private boolean allowGps     = true;
    private boolean allowNetwork = true;

    public GPSTracker( Context context )
    {
        this.context = context;
    }

    /**
     * The last fix forwarded for each provider, paired with the wall-clock time it was forwarded;
     * onLocationChanged uses each pair to drop repeats.
     */
    private Location locationLastGPS     = null;
    private Location locationLastNetwork = null;

    private long timeLastGPS     = 0;
    private long timeLastNetwork = 0;

    // flag for GPS status
    private boolean isGPSEnabled = false;

    // flag for network status
    private boolean isNetworkEnabled = false;

    private LocationManager locationManager;

    public void startGPS(OnGPSTrackerLocation onLocation, long distance, long seconds, boolean useGPS, boolean useNetwork )
    {
        this.distance = distance;
        // Converts seconds to milliseconds; for example, seconds = 5 gives 5000.
        this.updateTimeInterval = seconds * 1000;

        this.allowGps = useGPS;
        this.allowNetwork = useNetwork;

        this.onLocation = onLocation;

        // Registration and the initial last-known push happen in restartGPS, so the fields above
        // must be set before it runs.
        restartGPS();

    }

    public void restartGPS()
    {
        try
        {

            // The manager is fetched anew on each call and kept so that stopGPS can unregister
            // this listener.
            locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );

            if ( locationManager == null )
            {
                return;
            }

            // Get GPS and network status
            isGPSEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
            isNetworkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );

            boolean isCoarsePermission = ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED;
            boolean isFinePermission   = ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED;

            // Without either location permission, this call registers nothing and pushes no fix.
            if ( !isCoarsePermission && !isFinePermission )
            {
                // not GPS or NETWORK (no permissions)
            }
            else
            {
                // Both providers are requested where the device has them. The allowGps and
                // allowNetwork flags filter results later, in onLocationChanged.
                List<String> providers = locationManager.getAllProviders();
                if ( providers.contains( LocationManager.GPS_PROVIDER ) )
                    locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, updateTimeInterval, distance, this );

                if ( providers.contains( LocationManager.NETWORK_PROVIDER ) )
                    locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, updateTimeInterval, distance, this );

                // True when either provider is enabled. The inner checks then push the last known
                // GPS fix first and the network fix second, each through onLocationChanged, so
                // both get the same filtering.
                if ( isGpsEnabled() )
                {

                    if ( isGPSEnabled && allowGps )
                    {
                        Log.d( "GPSLOC", "GPS Enabled" );
                        if ( onLocation != null )
                        {

                            Location location = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
                            if ( location != null )
                            {
                                onLocationChanged( location );
                            }
                        }
                    }
                    if ( isNetworkEnabled && allowNetwork )
                    {
                        Log.d( "GPSLOC", "GPS Network Enabled" );
                        if ( locationManager != null )
                        {
                            if ( onLocation != null )
                            {
                                Location location = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
                                if ( location != null )
                                {
                                    onLocationChanged( location );
                                }
                            }
                        }
                    }
                }
            }

        }
        catch ( SecurityException ex )
        {
            // Failures, including a missing permission, are printed and swallowed, so the caller
            // gets no callback and no error.
            ex.printStackTrace();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

    }

    public boolean isGpsEnabled()
    {
        return isGPSEnabled || isNetworkEnabled;
    }

    public void stopGPS()
    {
        if ( locationManager != null )
        {
            locationManager.removeUpdates( this );
        }
    }


    @Override
    public void onLocationChanged( Location location )
    {

        // With no callback set, fixes are discarded without updating the last-fix state.
        if ( onLocation == null )
            return;

        // Fixes from any provider other than GPS or network match no case and are ignored.
        switch ( location.getProvider() )
        {
            case LocationManager.GPS_PROVIDER:
                if ( isGPSEnabled && allowGps )
                {
                    // A GPS fix is dropped when both coordinates differ from the last forwarded
                    // fix by less than 1e-13 degrees and less than 60000 ms have passed since that
                    // fix was forwarded. For example, an identical fix 30 s later is dropped,
                    // while one 61 s later is forwarded and restarts the timer.
                    if ( locationLastGPS != null && Math.abs( locationLastGPS.getLatitude() - location.getLatitude() ) < 0.0000000000001 && Math.abs( locationLastGPS.getLongitude() - location.getLongitude() ) < 0.0000000000001 && ( System.currentTimeMillis() - timeLastGPS ) < 60000 )
                    {
                        return;
                    }
                    locationLastGPS = location;
                    // The timer uses the time of forwarding, not the fix's own timestamp.
                    timeLastGPS = System.currentTimeMillis();

                    onLocation.onNewLocation( location, null );
                }
                break;
            case LocationManager.NETWORK_PROVIDER:
                if ( isNetworkEnabled && allowNetwork )
                {
                    // Same repeat filter as for GPS, with its own state, so network fixes never
                    // suppress GPS fixes.
                    if ( locationLastNetwork != null && Math.abs( locationLastNetwork.getLatitude() - location.getLatitude() ) < 0.0000000000001 && Math.abs( locationLastNetwork.getLongitude() - location.getLongitude() ) < 0.0000000000001 && ( System.currentTimeMillis() - timeLastNetwork ) < 60000 )
                    {
                        return;
                    }

                    locationLastNetwork = location;
                    timeLastNetwork = System.currentTimeMillis();

                    onLocation.onNewLocation( location, null );
                }
                break;

        }
    }

    @Override
    public void onStatusChanged( String provider, int status, Bundle extras )
    {
        Log.d( "GPSLOC", "GPS onStatusChanged: " + provider + " status " + status );
    }

    @Override
    public void onProviderEnabled( String provider )
    {
        // These flags gate onLocationChanged, so a provider switched on after restartGPS starts
        // delivering fixes without registering again.
        if ( ( LocationManager.GPS_PROVIDER ).equalsIgnoreCase( provider ) )
        { isGPSEnabled = true; }
        if ( ( LocationManager.NETWORK_PROVIDER ).equalsIgnoreCase( provider ) )
        { isNetworkEnabled = true; }
    }

    @Override
    public void onProviderDisabled( String provider )
    {
        if ( ( LocationManager.GPS_PROVIDER ).equalsIgnoreCase( provider ) )
        { isGPSEnabled = false; }
        if ( ( LocationManager.NETWORK_PROVIDER ).equalsIgnoreCase( provider ) )
        { isNetworkEnabled = false; }
    }
}
