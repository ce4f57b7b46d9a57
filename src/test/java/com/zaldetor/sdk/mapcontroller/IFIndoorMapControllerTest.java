/*
 * End-to-end Robolectric test of the indoor map controller. It logs in against the test backend
 * and registers two sensors, then feeds a GPS fix, beacon sightings and sensor readings. It checks
 * what appears on the map and which listener events were recorded. The listener turns each
 * callback into a short string in mEvents, which the assertions search by exact text. showUntil
 * idles the main looper in 100 ms steps while TestBackend.waitUntil repeats a condition, which may
 * re-send sightings on each try. After each test, tearDown passes both managers' mSharedInstance
 * fields to TestBackend.forget.
 */
package com.zaldetor.sdk.mapcontroller;

import static com.zaldetor.sdk.managers.Scans.hear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zaldetor.sdk.IfinitySDK;
import com.zaldetor.sdk.TestBackend;
import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFNode;
import com.zaldetor.sdk.listeners.IFIndoorMapControllerListener;
import com.zaldetor.sdk.managers.DataManager;
import com.zaldetor.sdk.managers.DataManagerTest;
import com.zaldetor.sdk.managers.IfinityBluetoothManager;
import com.zaldetor.sdk.managers.IndoorLocationManager;
import com.zaldetor.sdk.managers.Scans;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class IFIndoorMapControllerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The list is thread-safe, so listener events can be added while the assertions read them.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();

    private final IFIndoorMapControllerListener mListener = new IFIndoorMapControllerListener() {
        @Override
        public void didEnterArea(IFArea area) {
            // A null area is recorded as "no area" instead of being dereferenced.
            mEvents.add(area == null ? "no area" : "area " + area.getName());
        }

        // Exits are not recorded, so no assertion can observe them.
        @Override
        public void didExitArea(IFArea area) {
        }

        @Override
        public void didEnterFloor(IFFloorPlan floor) {
            // Recorded as "floor <id>"; the test later expects "floor 11".
            mEvents.add("floor " + floor.getFloorId());
        }

        @Override
        public void didChangeTargetNodeDistance(double distance) {
            mEvents.add("node distance");
        }

        @Override
        public void didChangeTargetTotalDistance(double distance) {
            mEvents.add("total distance");
        }

        @Override
        public void didChangeTargetHeading(int heading) {
            mEvents.add("heading");
        }

        @Override
        public void didAddFloorPlanInMap(IFFloorPlan floor) {
            // "floor plan 11" is one of the three conditions the first showUntil waits for.
            mEvents.add("floor plan " + floor.getFloorId());
        }

        @Override
        public void nodesInRoute(List<IFNode> nodes) {
            // Only the node count is kept; the navigation step expects "route of 3".
            mEvents.add("route of " + nodes.size());
        }

        @Override
        public void didDragMap(CameraPosition position) {
            mEvents.add("camera");
        }
    };

    @After
    public void tearDown() throws Exception {
        TestBackend.forget(IfinityBluetoothManager.class, "mSharedInstance");
        TestBackend.forget(IndoorLocationManager.class, "mSharedInstance");
    }

    /** Runs what the controller posted to the main thread until the condition holds. */
    private static void showUntil(String what, Callable<Boolean> condition) throws Exception {
        TestBackend.waitUntil(what, () -> {
            // Advances the simulated clock by 100 ms and runs every main-thread task that became
            // due, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    @Test
    public void theMapFollowsTheUserFloorsAreasAndRoute() throws Exception {
        TestBackend.start();
        // The test requires the login helper to return null.
        assertNull(DataManagerTest.login(DataManager.getInstance(), TestBackend.CLIENT_ID, TestBackend.CLIENT_SECRET));
        SensorManager sensors = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors must exist before the controller starts, and again later, when
        // getDefaultSensor looks them up to build the heading readings.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(Scans.adapter(mContext)).setEnabled(true);
        MapFragment fragment = new MapFragment();
        GoogleMap map = fragment.getMap();
        IFIndoorMapController controller = new IFIndoorMapController(mContext, fragment, true, online -> { });
        controller.setIFIndoorMapControllerListener(mListener);
        controller.setShouldAddBeaconsToMap(true);
        controller.startManager();

        // the first GPS fix moves the camera, downloads the venue data and starts scanning
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2300);
        fix.setLongitude(21.0100);
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the tasks posted by the location update, so the camera move is visible to the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(52.2300, map.getCameraPosition().target.latitude, 1e-9);
        // Beacons are heard only after scanning is on and the indoor location manager exists;
        // otherwise the sightings would have no callbacks to reach.
        showUntil("scanning", () -> IfinityBluetoothManager.getInstance().isEnabled() && controller.getIndoorLocationManager() != null);

        showUntil("the ground floor, its beacons and the user", () -> {
            // Both sightings are repeated on every try, because each one reaches only the
            // callbacks registered at that moment. The wait ends once floor plan 11 was added, the
            // Hall area was entered and the map holds four markers.
            hear(mContext, "ZB-HALL-1", -60);
            hear(mContext, "ZB-HALL-2", -60);
            return mEvents.contains("floor plan 11") && mEvents.contains("area Hall") && map.getMarkers().size() == 4;
        });
        assertTrue(mEvents.contains("floor 11"));
        // UrlTileProvider.getTileUrl takes x, y and zoom, so (1, 2, 18) must give the domain
        // followed by maps/central-0/18/1/2.png.
        assertEquals(IfinitySDK.getDomain() + "maps/central-0/18/1/2.png",
                map.getTileOverlays().get(0).getTileProvider().getTileUrl(1, 2, 18).toString());
        // While indoor tiles are shown, the base map type is expected to be none.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        assertEquals("Hall", controller.getCurrentArea().getName());

        // Area 23 is the navigation target, looked up through the data manager.
        IFArea platform = DataManager.getInstance().getAreaForId(23, mContext);
        controller.startNavigationToArea(platform, IFIndoorMapController.NAVIGATE_FASTEST);
        showUntil("the route on the map", () -> {
            // ZB-HALL-1 is heard on every try, so position updates keep arriving while the route
            // is drawn. The wait ends with exactly one polyline and a "total distance" event.
            hear(mContext, "ZB-HALL-1", -60);
            return map.getPolylines().size() == 1 && mEvents.contains("total distance");
        });
        assertTrue(mEvents.toString(), mEvents.contains("route of 3"));
        assertTrue(mEvents.contains("node distance"));
        // The marker check compares doubles with ==, so a marker must hold exactly the coordinates
        // returned by getFixedPosition.
        LatLng snapped = controller.mLocationManager.getFixedPosition();
        assertTrue("the user's marker stands on the route", map.getMarkers().stream().anyMatch(m ->
                m.getPosition().latitude == snapped.latitude && m.getPosition().longitude == snapped.longitude));

        // Gravity of 9.81 on z describes a device lying flat. The heading event is expected only
        // after this reading and the magnetic one that follows.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0f, 0f, 9.81f }).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] { 0f, 30f, -40f }).build());
        assertTrue(mEvents.contains("heading"));

        controller.stopNavigationToArea();
        controller.stopManager();
        // Runs whatever the two stop calls posted before checking that the route line is gone and
        // scanning is off.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, map.getPolylines().size());
        assertTrue(!IfinityBluetoothManager.getInstance().isEnabled());
    }
}
