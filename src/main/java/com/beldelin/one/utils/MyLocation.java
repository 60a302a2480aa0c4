/*
 * Returns one location fix through a callback. A cached fix is handed back at once; otherwise a
 * single listener is registered with each enabled provider. The first fix from either provider
 * unregisters that listener. A lifecycle callback on the application removes the updates when the
 * calling activity is destroyed, even if no fix came.
 */
package com.beldelin.one.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * One location fix for the caller: the last known one of the network or GPS provider if there is
 * one, otherwise the first update of whichever of them is enabled. The result arrives on the main
 * thread; it is never delivered when no provider is enabled.
 */
public class MyLocation {

    /**
     * gotLocation runs on the calling thread for a cached fix, or later on the main thread for a
     * fresh one.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    @SuppressLint("MissingPermission")
    public void getLocation(Activity activity, final LocationResult result) {
        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            // The network provider is tried first, so its cached fix wins even over a newer GPS
            // one.
            Location last = manager.isProviderEnabled(provider) ? manager.getLastKnownLocation(provider) : null;
            if (last != null) {
                result.gotLocation(last);
                return;
            }
        }
        // The same listener serves both providers, so removeUpdates(this) on the first fix stops
        // both.
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                manager.removeUpdates(this);
                result.gotLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                // Zero time and distance ask for a fix as soon as possible; the main looper fixes
                // the delivery thread whatever thread called getLocation.
                manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            }
        }
        final Activity caller = activity;
        final Application application = activity.getApplication();
        // This stays registered until the caller is destroyed, even when a fix has already arrived
        // or no provider was enabled.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                // Destroy events of other activities are ignored.
                if (a == caller) {
                    manager.removeUpdates(listener);
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }
}
