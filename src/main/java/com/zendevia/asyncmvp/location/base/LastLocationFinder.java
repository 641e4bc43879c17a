/*
 * Base for location finders. The constructor fetches the system LocationManager, and
 * getBestLocationResult scans the cached fix of every provider to pick one. Subclasses build
 * getLastBestLocation on it and supply the listener hook and cancel.
 */
package com.zendevia.asyncmvp.location.base;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Finds the best location the device already knows, and lets a subclass ask for a fresh one.
 */
public abstract class LastLocationFinder {

    protected Context context;
    protected LocationManager locationManager;

    public LastLocationFinder(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Goes over the last known location of every provider. A fix newer than minTime wins when it
     * is more accurate than the best so far; while no such fix exists, the newest older fix is
     * kept. Returns null when no provider knows a location.
     */
    protected Location getBestLocationResult(float bestAccuracy, long bestTime, long minTime) {
        Location bestResult = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                float accuracy = location.getAccuracy();
                long time = location.getTime();
                // Example with minTime 1000, bestAccuracy Float.MAX_VALUE and bestTime 0: a fix at
                // time 500 is kept by the second branch. A later fix at time 2000 with accuracy 30
                // replaces it through the first branch and sets bestAccuracy to 30, after which
                // the second branch can no longer match. A fix whose time equals minTime matches
                // neither branch. A caller that passes a bestAccuracy below Float.MAX_VALUE turns
                // the older-fix fallback off.
                if (time > minTime && accuracy < bestAccuracy) {
                    bestResult = location;
                    bestAccuracy = accuracy;
                    bestTime = time;
                } else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                    bestResult = location;
                    bestTime = time;
                }
            }
        }
        return bestResult;
    }

    public abstract Location getLastBestLocation(int minDistance, long minTime);

    public abstract void setChangedLocationListener(LocationListener listener);

    public abstract void cancel();
}
