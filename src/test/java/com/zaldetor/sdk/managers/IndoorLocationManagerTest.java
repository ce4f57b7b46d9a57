/*
 * Tests indoor positioning on top of the Bluetooth manager, which setUp starts scanning before the
 * indoor manager exists. Position callbacks fill mPositions, and area callbacks fill mAreas. Each
 * mAreas entry is the area name followed by the content name, "none" for a null area, or "left "
 * plus the name on leaving. The tests check weighted beacon positions, area entry and exit, floor
 * data, GPS fixes for an outdoor venue, and statistics events sent to TestBackend. tearDown stops
 * both managers and hands both shared instances to TestBackend.forget.
 */
package com.zaldetor.sdk.managers;

import static com.zaldetor.sdk.managers.Scans.hear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.zaldetor.sdk.TestBackend;
import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.listeners.OnEnterAreaListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class IndoorLocationManagerTest {

    private Context mContext;
    private IfinityBluetoothManager mBluetooth;
    private IndoorLocationManager mIndoor;
    private final List<LatLng> mPositions = new CopyOnWriteArrayList<>();
    private final List<String> mAreas = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        mContext = RuntimeEnvironment.getApplication();
        DataManagerTest.loadStation(mContext);
        shadowOf(Scans.adapter(mContext)).setEnabled(true);
        mBluetooth = IfinityBluetoothManager.getInstance();
        mBluetooth.startManager(mContext);
        // each test starts positioning once its beacons are heard, so that the first position weighs them all
        mIndoor = IndoorLocationManager.getInstance();
        mIndoor.addOnUserPositionChanged((position, error) -> mPositions.add(position));
        mIndoor.addOnEnterAreaListener(new OnEnterAreaListener() {
            @Override
            public void areaEntered(IFArea area, IFContent content) {
                // "Hall Hall information" means area Hall with content Hall information; a null
                // area means the position lies in no area.
                mAreas.add(area == null ? "none" : area.getName() + (content == null ? "" : " " + content.getName()));
            }

            @Override
            public void areaLeft(IFArea area, IFContent content) {
                mAreas.add("left " + area.getName());
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        mIndoor.stopManager();
        mBluetooth.stopManager();
        TestBackend.forget(IndoorLocationManager.class, "mSharedInstance");
        TestBackend.forget(IfinityBluetoothManager.class, "mSharedInstance");
    }

    @Test
    public void theWeightedBeaconsGiveThePositionAndTheArea() throws Exception {
        hear(mContext, "ZB-HALL-1", -60);
        // Both beacons are at equal strength, so neither outweighs the other in the first
        // position.
        hear(mContext, "ZB-HALL-2", -60);
        mIndoor.startManager(mContext);

        TestBackend.waitUntil("a position", () -> !mPositions.isEmpty());
        LatLng position = mPositions.get(0);
        // 0.00002 degrees of latitude is about 2.2 m.
        assertEquals(52.2300, position.latitude, 0.00002);
        assertEquals(21.0095, position.longitude, 0.00002);
        TestBackend.waitUntil("in the hall", () -> mAreas.contains("Hall Hall information"));
        assertEquals("Hall", mIndoor.getCurrentArea().getName());
        assertEquals("Hall", mIndoor.getAreaName());
        assertEquals(11, mIndoor.getCurrentFloorId());
        // The venue's three areas and two floor plans are loaded, with floor 11 labelled "0".
        assertEquals(3, mIndoor.getAreas().size());
        assertEquals(2, mIndoor.getFloorPlans().size());
        assertEquals("0", mIndoor.getFloorLabel(11));
        assertEquals(52.2300, mIndoor.getCurrentPosition().latitude, 0.00002);
        assertEquals("Hall information", mIndoor.getContentName());
        assertEquals(101, mIndoor.getContentId());
        assertEquals(3, mIndoor.getBeaconsFromCurrentFloor().size());

        // a listener added later hears the current area, and only it
        final List<String> late = new CopyOnWriteArrayList<>();
        OnEnterAreaListener lateListener = new OnEnterAreaListener() {
            @Override
            public void areaEntered(IFArea area, IFContent content) {
                late.add(area == null ? "none" : area.getName());
            }

            @Override
            public void areaLeft(IFArea area, IFContent content) {
                late.add("left " + area.getName());
            }
        };
        mIndoor.addOnEnterAreaListener(lateListener);
        // The listener is removed right away, so late holds only what was delivered during
        // addOnEnterAreaListener itself.
        mIndoor.removeEnterAreaListener(lateListener);
        assertEquals(List.of("Hall"), late);
        // Adding a listener replays the current area to that listener alone; the original listener
        // still heard Hall only once.
        assertEquals(1, mAreas.stream().filter("Hall Hall information"::equals).count());

        // the platform's beacon upstairs is heard louder: the user leaves the hall once
        TestBackend.waitUntil("out of the hall", () -> {
            // Heard again at every poll so the louder upstairs beacon keeps outweighing the hall
            // beacons.
            hear(mContext, "ZB-PLAT-2", -40);
            // Needs the latest "none" to sit at least two entries after "left Hall".
            return mAreas.contains("left Hall") && mAreas.lastIndexOf("none") > mAreas.indexOf("left Hall") + 1;
        });
        // Leaving is reported once, however many polls heard the platform beacon.
        assertEquals(1, mAreas.stream().filter("left Hall"::equals).count());
        assertNull(mIndoor.getCurrentArea());
    }

    @Test
    public void everyListenerHearsTheSameSmoothedPositionAndALouderBeaconLeadsIntoTheNextArea() throws Exception {
        List<LatLng> others = new CopyOnWriteArrayList<>();
        // A second position listener must receive the same positions in the same order as the
        // first.
        mIndoor.addOnUserPositionChanged((position, error) -> others.add(position));
        hear(mContext, "ZB-HALL-1", -60);
        hear(mContext, "ZB-HALL-2", -60);
        mIndoor.startManager(mContext);
        TestBackend.waitUntil("in the hall", () -> mAreas.contains("Hall Hall information"));

        // a step towards the first beacon
        for (int i = 0; i < 10; i++) {
            // Ten hearings 100 ms apart at -50 make ZB-HALL-1 louder than ZB-HALL-2 at -60 and
            // pull the position off the equal-weight longitude 21.0095.
            hear(mContext, "ZB-HALL-1", -50);
            Thread.sleep(100);
        }
        assertNotEquals(21.0095, mIndoor.getCurrentPosition().longitude, 1e-6);
        // Compared only up to the shorter list, since the two listeners may have been called a
        // different number of times so far.
        for (int i = 0; i < Math.min(mPositions.size(), others.size()); i++) {
            assertEquals(mPositions.get(i).longitude, others.get(i).longitude, 0);
        }

        // the platform's beacon, on the hall's latitude but further east, is heard louder: the user walks there
        TestBackend.waitUntil("on the platform", () -> {
            // Heard at every poll, like the upstairs beacon in the first test.
            hear(mContext, "ZB-PLAT-1", -45);
            return mAreas.contains("Platform A Platform A departures");
        });
        assertTrue(mAreas.indexOf("left Hall") < mAreas.indexOf("Platform A Platform A departures"));
        assertEquals("Platform A", mIndoor.getAreaName());
        assertTrue(mIndoor.getCurrentPosition().longitude > 21.0097);
    }

    @Test
    public void aPositionOutsideEveryAreaIsInNone() throws Exception {
        // Only the upstairs beacon is heard, and the position it gives lies outside every area.
        hear(mContext, "ZB-PLAT-2", -60);
        mIndoor.startManager(mContext);

        TestBackend.waitUntil("a position", () -> !mPositions.isEmpty());
        TestBackend.waitUntil("no area", () -> mAreas.contains("none"));
        // With no area the name is empty rather than null.
        assertEquals("", mIndoor.getAreaName());
        assertEquals(12, mIndoor.getCurrentFloorId());

        // cleared, the manager loads the floor's areas again
        mIndoor.clear();
        // The test polls because the areas are not back at once after clear.
        TestBackend.waitUntil("the areas again", () -> mIndoor.getAreas() != null);
    }

    @Test
    public void anOutdoorVenueTakesAnAccurateGpsFix() throws Exception {
        Location fix = new Location("gps");
        fix.setLatitude(52.2321);
        fix.setLongitude(21.0061);
        // An accuracy of 5 m is expected to count as accurate for the outdoor venue.
        fix.setAccuracy(5);
        // The fix goes to the Bluetooth manager, not the indoor one, before positioning starts.
        mBluetooth.setGPSLocation(fix);

        hear(mContext, "ZB-MARKET", -70);
        mIndoor.startManager(mContext);

        TestBackend.waitUntil("the fix", () -> !mPositions.isEmpty());
        // The first position equals the fix to 1e-9 degrees, so the fix is used unchanged rather
        // than mixed with the beacon.
        assertEquals(52.2321, mPositions.get(0).latitude, 1e-9);
        assertEquals(21.0061, mPositions.get(0).longitude, 1e-9);
    }

    @Test
    public void anOutdoorVenueWithoutAGpsFixIsPlacedByItsBeacons() throws Exception {
        hear(mContext, "ZB-MARKET", -70);
        mIndoor.startManager(mContext);

        TestBackend.waitUntil("a position", () -> !mPositions.isEmpty());
        // The same beacon without a fix places the user within 1e-4 degrees, about 11 m, of
        // 52.2320.
        assertEquals(52.2320, mPositions.get(0).latitude, 1e-4);
    }

    @Test
    public void theLoginAndTheUsersLocationsReachTheStatistics() throws Exception {
        hear(mContext, "ZB-HALL-1", -60);
        mIndoor.startManager(mContext);
        TestBackend.waitUntil("a position", () -> !mPositions.isEmpty());

        // The Bluetooth manager is stopped after a position is known; system and userLocation
        // events are then expected at TestBackend.
        mBluetooth.stopManager();

        TestBackend.waitUntil("statistics sent", () -> hasEvent("system") && hasEvent("userLocation"));
    }

    /**
     * Returns true once any stats event collected so far has the given type; the list is read
     * again at each poll, so events that arrive later still count.
     */
    private static boolean hasEvent(String type) throws Exception {
        for (JsonObject event : TestBackend.start().getStatsEvents()) {
            if (event.get("type").getAsString().equals(type)) return true;
        }
        return false;
    }
}
