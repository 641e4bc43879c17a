package com.zendevia.asyncmvp.location.finder;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import com.zendevia.asyncmvp.location.base.LastLocationFinder;

public class GingerbreadLastLocationFinder extends LastLocationFinder {

    protected static String TAG = "LastLocationFinder";
    /**
     * The PendingIntent and the IntentFilter both use this action, so the two must match.
     */
    protected static String SINGLE_LOCATION_UPDATE_ACTION = "com.example.places.SINGLE_LOCATION_UPDATE_ACTION";

    protected LocationListener locationListener;
    protected PendingIntent singleUpdatePI;

    protected BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The receiver unregisters itself first, so each registration handles exactly one
                // broadcast.
                context.unregisterReceiver(singleUpdateReceiver);
                String key = LocationManager.KEY_LOCATION_CHANGED;
                // An intent without extras throws here, and the catch below swallows it.
                Location location = (Location) intent.getExtras().get(key);
                //Eat it if we have a listener
                if (locationListener != null && location != null)
                    locationListener.onLocationChanged(location);
                //Remove the single update
                locationManager.removeUpdates(singleUpdatePI);
            } catch (Exception e) {
                // On any failure this only logs, and the listener is not called.
                Log.e(TAG, "WTF?? Can't understand why?");
            }
        }
    };

    protected Criteria criteria = new Criteria();

    public GingerbreadLastLocationFinder(Context context) {
        super(context);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // Construct the Pending Intent that will be broadcast by the oneshot location update.
        Intent updateIntent = new Intent(SINGLE_LOCATION_UPDATE_ACTION);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
        // removeUpdates matches the pending request.
        singleUpdatePI = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the most accurate and timely previously detected location.
     * Where the last result is beyond the specified maximum distance or
     * latency a one-off location update is returned via the {@link LocationListener} specified in {@link #setChangedLocationListener}.
     *
     * @param minDistance     Minimum distance before we require a location update.
     * @param minTime         Minimum time required between location updates.
     * @return The most accurate and / or timely previously detected location.
     */
    @Override
    public Location getLastBestLocation(int minDistance, long minTime) {
        // Seed values are the worst possible, so any real fix counts as better.
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;
        Location bestResult = getBestLocationResult(bestAccuracy, bestTime, minTime);
        if (bestResult != null) {
            bestAccuracy = bestResult.getAccuracy();
            bestTime = bestResult.getTime();
        }
        //If the best result is beyond the allowed time limit, or the accuracy of the
        //best result is wider than the acceptable maximum distance, request a single update.
        // Listener is null - it doesn't make sense to request
        // an update if we don't have anyone listening.
        if (locationListener != null && (bestTime < minTime || bestAccuracy > minDistance)) {
            //Register our receiver
            IntentFilter locIntentFilter = new IntentFilter(SINGLE_LOCATION_UPDATE_ACTION);
            // The receiver is registered before the request, so the broadcast can't arrive
            // unheard.
            context.registerReceiver(singleUpdateReceiver, locIntentFilter);
            //Request the update
            locationManager.requestSingleUpdate(criteria, singleUpdatePI);
        }
        return bestResult;
    }

    @Override
    public void setChangedLocationListener(LocationListener listener) {
        // A null listener stops getLastBestLocation from requesting single updates.
        locationListener = listener;
    }

    @Override
    public void cancel() {
        // Cancels a pending one-shot request made through singleUpdatePI, and its receiver.
        locationManager.removeUpdates(singleUpdatePI);
        try {
            context.unregisterReceiver(singleUpdateReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered: no request was pending.
        }
    }

}
