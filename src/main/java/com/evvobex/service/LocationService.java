package com.evvobex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;

/**
 * Bound service that listens to both the network and GPS providers and keeps the best fix seen so
 * far, as judged by isBetterLocation.
 */
public class LocationService extends Service
{
    private static final String TAG = "LOCATION_TESTING";
    private final IBinder mBinder = new LocalBinder();
    private LocationListener mCommonLocationListener;
    private Location mBestLocation;
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    public class LocalBinder extends Binder
    {
        public LocationService getService()
        {
            return LocationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onCreate()
    {
        Utils.Log(TAG,"STUB: LocationService created, starting location updates...");

        mCommonLocationListener = new LocationListener()
        {
            public void onLocationChanged(Location location)
            {
                gotNewLocation(location);
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };

        // Seeds the best fix with the last known network location, which may be null. A null seed
        // means the first update is accepted unconditionally.
        mBestLocation = getLocationManager().getLastKnownLocation("network");

        String[] allLocationProviders = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        boolean atLeastOneProviderAvailable = false;
        for(String providerName : allLocationProviders)
        {
            if(getLocationManager().isProviderEnabled(providerName))
            {
                atLeastOneProviderAvailable = true;

                try
                {
                    // Zero minimum time and distance ask for every update the provider delivers.
                    // Both providers share one listener, so readings from either reach
                    // gotNewLocation. An IllegalArgumentException only skips that provider, and it
                    // still counts as available.
                    getLocationManager().requestLocationUpdates(providerName, 0, 0, mCommonLocationListener);
                }
                catch(IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // The toast is shown only when neither provider is enabled at creation. A provider enabled
        // later is not registered, because onProviderEnabled does nothing.
        if(!atLeastOneProviderAvailable)
        {
            Utils.ToastMakeText(this, getString(R.string.locationservice_please_enable_location_services_in_android_settings));
        }
    }

    private void gotNewLocation(Location newLocation)
    {
        Utils.Log(TAG,"new location = " + newLocation + ", current location = " + mBestLocation);

        if (isBetterLocation(newLocation, mBestLocation))
        {
            Utils.Log(TAG,"new location is better than current one, storing it...");
            mBestLocation = newLocation;
        }
        else
        {
            Utils.Log(TAG,"ignoring new location as current one is better");
        }

    }

    /**
     * Returns null until some fix arrives if there was no last known network location.
     */
    public Location getBestAvailableLocation()
    {
        return mBestLocation;
    }

    @Override
    public void onDestroy()
    {
        Utils.Log(TAG,"STUB: LocationService about to be killed, stopping location updates...");
        // Unregisters the shared listener from every provider it was registered with.
        getLocationManager().removeUpdates(mCommonLocationListener);
    }

    private LocationManager getLocationManager()
    {
        return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }




    /**
     * Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // check if the new location is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // TWO_MINUTES is in milliseconds, matching Location.getTime(). A fix 150000 ms newer wins
        // whatever its accuracy, and one 150000 ms older always loses.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // if it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
            // if the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // A newer fix up to 200 m worse is still accepted, but only when it comes from the same
        // provider.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers compare as equal.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
