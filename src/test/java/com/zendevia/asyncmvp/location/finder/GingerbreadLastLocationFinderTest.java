/*
 * Checks GingerbreadLastLocationFinder against Robolectric's shadow LocationManager. Each case
 * seeds the last-known gps and network locations through best, which always asks with the same
 * arguments. It then checks which location came back and how many single-update pending intents
 * were registered. The first test follows one request through registration, delivery to the
 * changed-location listener, removal after one broadcast, and removal by cancel.
 */
package com.zendevia.asyncmvp.location.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

// A library: a plain Application, since the app's one initialises LangManager only once per JVM.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GingerbreadLastLocationFinderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The finder is built on the same application context whose location service this shadow
     * drives, so the last-known locations set here are the ones it reads.
     */
    private final ShadowLocationManager shadowManager =
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    private final GingerbreadLastLocationFinder finder = new GingerbreadLastLocationFinder(context);

    /**
     * Builds a location with only provider, accuracy and time set; the tests match returned
     * locations by identity with assertSame.
     */
    private Location fix(String provider, float accuracy, long time) {
        Location location = new Location(provider);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    /** Sets the gps and network last-known fixes (null clears one), clears the passive one and asks with minTime 1000. */
    private Location best(Location gps, Location network) {
        // Nulling the passive provider leaves only the two locations given here as candidates.
        shadowManager.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
        shadowManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        shadowManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        return finder.getLastBestLocation(10, 1000);
    }

    @Test
    public void freshAccurateFixIsEnoughElseOneShotUpdateToListenerAndCancel() {
        List<Location> heard = new ArrayList<>();
        finder.setChangedLocationListener(heard::add);

        Location gps = fix(LocationManager.GPS_PROVIDER, 5, 2000);
        assertSame(gps, best(gps, fix(LocationManager.NETWORK_PROVIDER, 50, 3000)));
        // Accuracy 5 and time 2000 are good enough for the arguments 10 and 1000, so no update
        // request is registered.
        assertEquals(0, shadowManager.getLocationUpdatePendingIntents().size());

        // Too coarse: the location manager answers the single request through the receiver.
        Location coarse = fix(LocationManager.NETWORK_PROVIDER, 50, 3000);
        // The coarse location is still returned at once, and its accuracy of 50 makes the finder
        // register one single-update request.
        assertSame(coarse, best(null, coarse));
        assertEquals(1, shadowManager.getLocationUpdatePendingIntents().size());
        Location update = fix(LocationManager.GPS_PROVIDER, 3, 4000);
        shadowManager.simulateLocation(update);
        // Idling the main looper runs the receiver, which passes the update with time 4000 to the
        // listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        assertEquals(4000, heard.get(0).getTime());

        // Too old. Robolectric drops a delivered single request by itself, so the receiver's own
        // removal is seen with the broadcast sent while a request is pending; a second one is not heard.
        best(fix(LocationManager.GPS_PROVIDER, 5, 500), null);
        Intent intent = new Intent(GingerbreadLastLocationFinder.SINGLE_LOCATION_UPDATE_ACTION)
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, update);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // A count of two means the first broadcast reached the listener and the second did not,
        // and no request is left pending.
        assertEquals(2, heard.size());
        assertEquals(0, shadowManager.getLocationUpdatePendingIntents().size());

        best(fix(LocationManager.GPS_PROVIDER, 5, 500), null);
        assertEquals(1, shadowManager.getLocationUpdatePendingIntents().size());
        // cancel drops the pending request, and the broadcast sent after it is not heard.
        finder.cancel();
        assertEquals(0, shadowManager.getLocationUpdatePendingIntents().size());
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size());
    }

    @Test
    public void bestLocationWeighsAccuracyAndAgeAgainstMinTime() {
        Location accurate = fix(LocationManager.GPS_PROVIDER, 5, 2000);
        // Both locations are newer than 1000, so the smaller accuracy wins.
        assertSame(accurate, best(accurate, fix(LocationManager.NETWORK_PROVIDER, 50, 3000)));

        Location recent = fix(LocationManager.NETWORK_PROVIDER, 50, 3000);
        // The gps location at 500 is older than 1000, so the recent network location wins despite
        // accuracy 50 against 5.
        assertSame(recent, best(fix(LocationManager.GPS_PROVIDER, 5, 500), recent));

        Location newestOld = fix(LocationManager.GPS_PROVIDER, 50, 500);
        // With both older than 1000, the newer one at 500 wins over the more accurate one at 100.
        assertSame(newestOld, best(newestOld, fix(LocationManager.NETWORK_PROVIDER, 5, 100)));

        // With no last-known location at all, the result is null.
        assertNull(best(null, null));
    }
}
