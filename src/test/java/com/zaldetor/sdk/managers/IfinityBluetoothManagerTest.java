/*
 * Drives the Bluetooth manager with simulated scan results from Scans.hear. It checks how devices
 * become transmitters and which listeners hear them. It also checks how filters, the validator and
 * the near-only flag admit devices, when they are lost or reported offline, and how the strongest
 * known beacon sets venue and floor. setUp starts TestBackend, loads the station data, enables the
 * shadow adapter and takes the shared manager; tearDown stops it and hands its mSharedInstance
 * field to TestBackend.forget. Listener output goes to mHeard, a CopyOnWriteArrayList, because
 * waitUntil reads it while scan callbacks add to it.
 */
package com.zaldetor.sdk.managers;

import static com.zaldetor.sdk.managers.Scans.hear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.zaldetor.sdk.IfinitySDK;
import com.zaldetor.sdk.TestBackend;
import com.zaldetor.sdk.components.Transmitter;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFTimePush;
import com.zaldetor.sdk.generated.IFVenue;
import com.zaldetor.sdk.listeners.OnFloorChangedListener;
import com.zaldetor.sdk.listeners.OnTransmitterCountChangedListener;
import com.zaldetor.sdk.listeners.OnVenueContentListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class IfinityBluetoothManagerTest {

    private Context mContext;
    private IfinityBluetoothManager mManager;
    private final List<String> mHeard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        mContext = RuntimeEnvironment.getApplication();
        // The venue, floor and beacon names asserted below are expected from this station data,
        // which is loaded before the manager is obtained.
        DataManagerTest.loadStation(mContext);
        // Enabled for every test; aScanThatCannotStartIsReportedOffline switches it off later to
        // force the offline report.
        shadowOf(Scans.adapter(mContext)).setEnabled(true);
        mManager = IfinityBluetoothManager.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        // The manager is stopped before TestBackend.forget is given its mSharedInstance field, so
        // the next setUp's getInstance starts over.
        mManager.stopManager();
        TestBackend.forget(IfinityBluetoothManager.class, "mSharedInstance");
    }

    @Test
    public void scannedDevicesBecomeTransmitters() {
        // One entry per count callback, holding the size of the list it was given.
        final List<Integer> counts = new ArrayList<>();
        mManager.setOnTransmitterCountChangedListner(new OnTransmitterCountChangedListener() {
            @Override
            public void beaconList(List<Transmitter> beacons) {
                counts.add(beacons.size());
            }
        });
        // The raw scan callback records every device name, including ones that are not station
        // beacons.
        mManager.addOnLeScanCallback((device, rssi, scanRecord) -> mHeard.add(device.getName()));
        mManager.startManager(mContext);

        // The assertions follow hear with no wait, so each device is expected to be handled before
        // hear returns.
        hear(mContext, "ZB-HALL-1", -60);
        hear(mContext, "ZB-HALL-2", -75);
        hear(mContext, "Headphones", -50);
        // Headphones is not a station beacon, yet it is online and can be given a position after
        // being heard.
        mManager.setBeaconPosition("Headphones", new LatLng(52.2301, 21.0101));

        assertEquals(3, mManager.getOnlineCount());
        assertEquals(3, mManager.getTransmitters().size());
        // Headphones at -50 is louder than -60 and -75, so it is the strongest whether or not it
        // is a station beacon.
        assertEquals("Headphones", mManager.getStrongestTransmitter());
        // For ZB-HALL-1 heard at -60 the expected distance is 10^(1/20) ≈ 1.122, within 1e-9.
        assertEquals(Math.pow(10, 1 / 20.0), mManager.getDistanceFromBeacon("ZB-HALL-1"), 1e-9);
        assertTrue(mManager.isBeaconOnline("ZB-HALL-2"));
        // ZB-TICKET is never heard in this test, so it is offline.
        assertFalse(mManager.isBeaconOnline("ZB-TICKET"));
        // The count listener fired once per new device, with sizes 1, 2 and 3.
        assertEquals(List.of(1, 2, 3), counts);
        assertEquals(List.of("ZB-HALL-1", "ZB-HALL-2", "Headphones"), mHeard);
        for (Transmitter t : mManager.getTransmitters()) {
            // Every transmitter, Headphones included, must carry a beacon object; the identifier
            // serves as the failure message.
            assertNotNull(t.getIdentifier(), t.getBeacon());
        }
    }

    @Test
    public void findMonitorAndNearbyListenersHearTheirTransmitter() throws Exception {
        // Find and monitor listeners are keyed by ZB-HALL-1, while the nearby listener takes no
        // key and reports whichever transmitter is near.
        mManager.addOnTransmitterFindListener("ZB-HALL-1", () -> mHeard.add("found"));
        mManager.addOnMonitorBeaconListener("ZB-HALL-1", (key, rssi, transmitter, lost) -> mHeard.add("monitor " + key));
        mManager.addOnIsNearbyListener((key, rssi) -> mHeard.add("near " + key));
        mManager.startManager(mContext);

        // At -20 the beacon is expected to count as nearby; the three callbacks can come later, so
        // the test polls.
        hear(mContext, "ZB-HALL-1", -20);

        TestBackend.waitUntil("find, monitor and nearby", () ->
                mHeard.containsAll(List.of("found", "monitor ZB-HALL-1", "near ZB-HALL-1")));
    }

    @Test
    public void aTransmitterNotHeardForItsTimeoutIsLost() throws Exception {
        mManager.addOnLostTransmitterListener("ZB-HALL-2", key -> mHeard.add("lost " + key));
        mManager.addOnTransmitterLost(key -> mHeard.add("any lost " + key));
        mManager.startManager(mContext);

        hear(mContext, "ZB-HALL-2", -70);
        // Five seconds without another hearing is still within the transmitter's timeout, so it
        // stays online until the poll below.
        Thread.sleep(5000);
        assertTrue(mManager.isBeaconOnline("ZB-HALL-2"));

        // Both the keyed lost listener and the general one report the same key.
        TestBackend.waitUntil("lost", () -> mHeard.containsAll(List.of("lost ZB-HALL-2", "any lost ZB-HALL-2")));
        assertFalse(mManager.isBeaconOnline("ZB-HALL-2"));
    }

    @Test
    public void theValidatorDecidesWhichDevicesAreAdded() {
        mManager.setBeaconValidator((device, rssi, scanRecord) -> {
            // Only devices the validator passes to addTransmitter are added, here those whose
            // names start with "ZB-", so Phone stays offline.
            if (device.getName().startsWith("ZB-")) mManager.addTransmitter(device, rssi, device.getName(), scanRecord);
        });
        mManager.startManager(mContext);

        hear(mContext, "ZB-HALL-1", -60);
        hear(mContext, "Phone", -60);

        assertTrue(mManager.isBeaconOnline("ZB-HALL-1"));
        assertFalse(mManager.isBeaconOnline("Phone"));
    }

    @Test
    public void filtersDecideWhichDevicesAreHeard() {
        mManager.startManager(mContext);
        // Filter-in "ZB-" drops Phone and filter-out "TICKET" drops ZB-TICKET, leaving only
        // ZB-HALL-1 online.
        mManager.addFilteringIn("ZB-");
        mManager.addFilteringOut("TICKET");
        hear(mContext, "ZB-TICKET", -60);
        hear(mContext, "Phone", -60);
        hear(mContext, "ZB-HALL-1", -60);
        assertEquals(1, mManager.getOnlineCount());

        mManager.clearFilteringIn();
        mManager.clearFilteringOut();
        // With both filters cleared, near-only admits Phone at -20 but not ZB-TICKET at -60.
        mManager.setOnlyNear(true);
        hear(mContext, "ZB-TICKET", -60);
        hear(mContext, "Phone", -20);
        // ZB-HALL-1 remains from the first phase; names() fixes the order so the check does not
        // hinge on the manager's list order.
        assertEquals(List.of("ZB-HALL-1", "Phone"), names(mManager.getTransmitters()));
        mManager.setOnlyNear(false);
    }

    @Test
    public void aScanThatCannotStartIsReportedOffline() throws Exception {
        mManager.setOfflineListener(offline -> mHeard.add("offline " + offline));
        mManager.startManager(mContext);
        // A scan that starts normally reports nothing.
        assertEquals(List.of(), mHeard);

        // the periodic scan reset finds Bluetooth switched off
        shadowOf(Scans.adapter(mContext)).setEnabled(false);
        shadowOf(Scans.adapter(mContext)).setBleScanAlwaysAvailable(false);

        // The string carries the listener's flag, so "offline true" is the offline report.
        TestBackend.waitUntil("offline", () -> mHeard.contains("offline true"));
    }

    @Test
    public void theFloorIsTakenFromTheStrongestKnownBeacon() throws Exception {
        final Map<String, Object> floor = new ConcurrentHashMap<>();
        // The leave-building listener is keyed "exit" and reports true while no beacon has been
        // heard.
        mManager.addOnLeaveBuildingListener("exit", outdoors -> mHeard.add("outdoors " + outdoors));
        mManager.addOnFloorChangedListener(new OnFloorChangedListener() {
            @Override
            public void floorChanged(IFVenue venue, IFFloorPlan floorplan, String tileUrl) {
                floor.put("venue", venue.getName());
                floor.put("floor", floorplan.getFloorId());
                floor.put("name", String.valueOf(floorplan.getName()));
                floor.put("tiles", tileUrl);
            }
        });
        mManager.startManager(mContext);
        TestBackend.waitUntil("outside before any beacon", () -> mHeard.contains("outdoors true"));
        // Before any beacon there is no tile URL.
        assertNull(mManager.getCurrentTileUrl());

        hear(mContext, "ZB-HALL-1", -60);
        // ZB-HALL-1 alone places the user on floor 11, the Ground floor of Central Station, venue
        // ID 1.
        TestBackend.waitUntil("on the ground floor", () -> Integer.valueOf(11).equals(floor.get("floor")));
        assertEquals("Central Station", floor.get("venue"));
        assertEquals("Ground floor", floor.get("name"));
        // The tile URL is the SDK domain plus the floor's map path, with {z}, {x} and {y} left
        // unfilled.
        assertEquals(IfinitySDK.getDomain() + "maps/central-0/{z}/{x}/{y}.png", floor.get("tiles"));
        assertEquals(floor.get("tiles"), mManager.getCurrentTileUrl());
        assertEquals(1, mManager.getVenueId());

        // ZB-PLAT-1 at -50 is louder than ZB-HALL-1 at -60, so the floor switches to 12, labelled
        // "1".
        hear(mContext, "ZB-PLAT-1", -50);
        TestBackend.waitUntil("on the first floor", () -> Integer.valueOf(12).equals(floor.get("floor")));
        assertEquals(12, mManager.getCurrentFloor());
        assertEquals("1", mManager.getCurrentFloorplan().getLabel());
    }

    @Test
    public void theTimePushRunningNowReachesTheVenueContentListener() throws Exception {
        final List<IFTimePush> pushes = new CopyOnWriteArrayList<>();
        mManager.addOnVenueContentListener(new OnVenueContentListener() {
            @Override
            public void venueContent(IFVenue venue, IFContent content, IFTimePush push) {
                pushes.add(push);
            }
        }, DataManager.getInstance().fetchVenuesFromCache(mContext));
        mManager.startManager(mContext);

        hear(mContext, "ZB-HALL-1", -60);
        // A second hearing at -62; the push with content ID 103 is then expected with no wait.
        hear(mContext, "ZB-HALL-1", -62);

        assertEquals(103, pushes.get(0).getContentId());
    }

    /**
     * Collects the identifiers and sorts any name starting with "ZB" ahead of the others, so a
     * station beacon comes first whatever order getTransmitters returns.
     */
    private static List<String> names(List<Transmitter> transmitters) {
        List<String> names = new ArrayList<>();
        for (Transmitter t : transmitters) names.add(t.getIdentifier());
        names.sort((a, b) -> a.startsWith("ZB") ? -1 : 1);
        return names;
    }
}
