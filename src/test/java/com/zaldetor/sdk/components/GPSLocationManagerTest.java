/*
 * Feeds locations and provider switches through Robolectric's LocationManager shadow into
 * GPSLocationManager, and records what reaches the listeners as strings in one list so their order
 * can be checked. Callbacks posted to the main thread are run by idling its looper before the
 * checks. The last test calls isBetterLocation directly with locations built around one reference
 * location.
 */
package com.zaldetor.sdk.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zaldetor.sdk.listeners.LocationGPSListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPSLocationManagerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final LocationManager mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    private final List<String> mEvents = new ArrayList<>();

    /**
     * A location at the station's coordinates with the given time in milliseconds and accuracy in
     * metres.
     */
    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(52.2300);
        location.setLongitude(21.0100);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void locationsAndTheProviderGoingOffAndOnArePassedOn() {
        // The second argument hears the GPS provider's state as a boolean, once before the first
        // location and then at each switch.
        GPSLocationManager gps = new GPSLocationManager(mContext, online -> mEvents.add("gps " + online));
        LocationGPSListener listener = location -> mEvents.add("at " + location.getLatitude());
        gps.registerLocationListener(listener);

        shadowOf(mLocationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, System.currentTimeMillis(), 5));
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        // After this the location 20 s later reaches no listener, so the event list stays at four.
        gps.unregisterLocationListener(listener);
        shadowOf(mLocationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, System.currentTimeMillis() + 20000, 5));

        // Robolectric starts with the provider off
        assertEquals(List.of("gps false", "at 52.23", "gps false", "gps true"), mEvents);
    }

    @Test
    public void aListenerLeavingInItsCallbackLeavesTheOthersListening() {
        // A null provider callback is accepted.
        final GPSLocationManager gps = new GPSLocationManager(mContext, null);
        gps.registerLocationListener(new LocationGPSListener() {
            @Override
            public void locationChanged(Location location) {
                mEvents.add("once");
                // Removing itself while being called must not stop delivery to the second
                // listener, which hears both locations.
                gps.unregisterLocationListener(this);
            }
        });
        gps.registerLocationListener(location -> mEvents.add("stays"));

        shadowOf(mLocationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, System.currentTimeMillis(), 5));
        shadowOf(Looper.getMainLooper()).idle();
        // The second location differs from the first in time, elapsed realtime and latitude, and
        // the second "stays" shows it is delivered.
        Location moved = fix(LocationManager.GPS_PROVIDER, System.currentTimeMillis() + 20000, 5);
        moved.setLatitude(52.2310);
        moved.setElapsedRealtimeNanos(20_000_000_000L);
        shadowOf(mLocationManager).simulateLocation(moved);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("once", "stays", "stays"), mEvents);
    }

    @Test
    public void theBetterLocationIsNewerOrMoreAccurate() {
        GPSLocationManager gps = new GPSLocationManager(mContext, null);
        // Reference: time 1,000,000 ms, accuracy 20 m, from gps.
        Location best = fix("gps", 1_000_000, 20);

        // Any location beats having none.
        assertTrue(gps.isBetterLocation(best, null));
        // 61 s newer wins even at 500 m from another provider, and 61 s older loses even at 5 m.
        assertTrue(gps.isBetterLocation(fix("network", 1_000_000 + 61_000, 500), best));
        assertFalse(gps.isBetterLocation(fix("gps", 1_000_000 - 61_000, 5), best));
        // Within a second, accuracy decides: 1 s older but 10 m wins, and 1 s newer at equal
        // accuracy wins.
        assertTrue(gps.isBetterLocation(fix("network", 1_000_000 - 1000, 10), best));
        assertTrue(gps.isBetterLocation(fix("network", 1_000_000 + 1000, 20), best));
        // 1 s newer but 80 m worse wins only from the same provider, and 280 m worse loses even
        // from it.
        assertTrue(gps.isBetterLocation(fix("gps", 1_000_000 + 1000, 100), best));
        assertFalse(gps.isBetterLocation(fix("network", 1_000_000 + 1000, 100), best));
        assertFalse(gps.isBetterLocation(fix("gps", 1_000_000 + 1000, 300), best));
    }
}
