/*
 * Tests route following and heading on a four-node route. Positions are snapped onto the route,
 * which yields direction, distances, the next node's description, rerouting and arrival, each
 * reported to listeners registered in setUp. The last three tests drive the heading from the
 * orientation sensor or the gyroscope through the Sensors helper. Each test gets its own
 * LocationManager, since JUnit builds a new test instance and the field initializer runs again.
 */
package com.zaldetor.sdk.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Sensor;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zaldetor.sdk.components.GyroHelper;
import com.zaldetor.sdk.generated.IFNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

    private final LocationManager mLocation = new LocationManager();
    private final List<String> mEvents = new ArrayList<>();
    private List<IFNode> mRoute;

    private static IFNode node(double lat, double lng, int floor, String description) {
        IFNode node = new IFNode();
        node.setLat(lat);
        node.setLng(lng);
        node.setFloorId(floor);
        node.setDescription(description);
        return node;
    }

    @Before
    public void setUp() {
        // east along the hall, north to the stairs, up to the first floor
        mRoute = List.of(node(52.2300, 21.0090, 11, ""), node(52.2300, 21.0100, 11, "stairs ahead"),
                node(52.2305, 21.0100, 11, ""), node(52.2306, 21.0101, 12, ""));
        // Navigation starts before the listeners are added.
        mLocation.startNavigation(mRoute);
        mLocation.addOnUserPositionChanged((position, error) -> mEvents.add("position"));
        mLocation.addOnDistanceChanged(new com.zaldetor.sdk.listeners.OnDistanceListener() {
            @Override
            public void didChangeTargetTotalDistance(double distance) {
                mEvents.add("total");
            }

            @Override
            public void didChangeTargetNodeDistance(double distance) {
                mEvents.add("node");
            }
        });
        mLocation.setOnTargetReachListener(() -> mEvents.add("reached"));
    }

    @Test
    public void aPositionIsSnappedOntoTheRouteWithTheWayAhead() {
        // No position gives no fixed position.
        assertNull(mLocation.getFixedPosition(null, mRoute));
        // 0.00003 degrees north, about 3.3 m off the first segment, is snapped back onto latitude
        // 52.2300.
        LatLng fixed = mLocation.getFixedPosition(new LatLng(52.23003, 21.0095), mRoute);

        assertEquals(52.2300, fixed.latitude, 1e-7);
        assertEquals(21.0095, fixed.longitude, 1e-7);
        assertEquals(90, mLocation.getDirection(), 1);
        // Distance to node 2: 0.0005 degrees of longitude at latitude 52.23 is 0.0005 × 111 320 m
        // × cos 52.23° ≈ 34 m.
        assertEquals(34, mLocation.getDistance(), 1);
        assertEquals(34.16, mLocation.getDistanceToNextNode(), 0.01);
        // Total: 34 m to node 2, about 56 m for 0.0005 degrees north to node 3, and about 13 m for
        // the diagonal step up to node 4.
        assertEquals(34 + 56 + 13, mLocation.getTotalDistance(), 2);
        // The next node's description comes back prefixed with "Uwaga, ".
        assertEquals("Uwaga, stairs ahead", mLocation.getNodeDescription());
        // One fix notifies position, then node distance, then total distance.
        assertEquals(List.of("position", "node", "total"), mEvents);
    }

    @Test
    public void theCurrentRouteIsDrawnForTheFloorWithTheNextFloor() {
        PolylineOptions route = mLocation.getCurrentRoute(new LatLng(52.23001, 21.0093), 11);

        assertEquals(4, route.getPoints().size());
        // Floor 12 is the floor of the first node after the floor-11 nodes.
        assertEquals(12, mLocation.getNextFloorId());
        assertFalse(mLocation.ifNavigatingFinished());
    }

    @Test
    public void aNodeWithin3MetresCountsAsReached() {
        // 0.00004 degrees west (≈2.7 m) and 0.00001 north (≈1.1 m) of node 2 is about 2.9 m,
        // within 3 m, so node 2 counts as reached and the direction turns north, 0, towards node
        // 3.
        mLocation.getFixedPosition(new LatLng(52.23001, 21.00996), mRoute);
        assertEquals(0, mLocation.getDirection(), 3);

        // 0.0001 degrees short of node 2 is about 6.9 m away, so the node is not reached and the
        // direction is east again.
        mLocation.getFixedPosition(new LatLng(52.23001, 21.00990), mRoute);
        assertEquals(90, mLocation.getDirection(), 1);
    }

    @Test
    public void aPositionOnTheRouteStaysThereAndOneFarFromItAsksForAReroute() {
        LatLng fixed = mLocation.getFixedPosition(new LatLng(52.2300, 21.0095), mRoute);
        assertEquals(21.0095, fixed.longitude, 1e-7);
        assertFalse(mLocation.ifNavigatingFinished());
        assertFalse(mLocation.ifReroute());

        // 0.0001 degrees north, about 11 m off the route, asks for a reroute, where 3.3 m in the
        // first snapping test did not.
        mLocation.getFixedPosition(new LatLng(52.2301, 21.0095), mRoute);
        assertTrue(mLocation.ifReroute());
    }

    @Test
    public void theTargetIsReachedAtTheLastNode() {
        // About 1.1 m south and 0.7 m west of the last node, which is within 3 m.
        mLocation.getFixedPosition(new LatLng(52.23059, 21.01009), mRoute);

        assertTrue(mLocation.ifNavigatingFinished());
        assertTrue(mEvents.contains("reached"));
    }

    @Test
    public void theOrientationSensorGivesTheHeading() {
        Context context = RuntimeEnvironment.getApplication();
        Sensors sensors = new Sensors(context, Sensor.TYPE_ORIENTATION);
        // Compass type 0 takes the heading from the orientation sensor.
        mLocation.setCompassType(0);

        mLocation.setOnHeadingChangedListener(heading -> mEvents.add("heading " + heading), context);
        // An azimuth of -90 is reported as heading 270.
        sensors.read(Sensor.TYPE_ORIENTATION, 1, -90f, 0f, 0f);
        mLocation.removeOnHeadingChangedListener();
        // This reading comes after removal, so heading 10 must not appear.
        sensors.read(Sensor.TYPE_ORIENTATION, 2, 10f, 0f, 0f);

        assertEquals(List.of("heading 270"), mEvents);
    }

    @Test
    public void theGyroscopeTurnsTheHeadingFromTheStartBearing() {
        Context context = RuntimeEnvironment.getApplication();
        Sensors sensors = new Sensors(context, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY);
        List<Integer> headings = new ArrayList<>();
        // Compass type 1 uses the gyroscope and turns from the start bearing of 90.
        mLocation.setCompassType(1);
        mLocation.setStartBearing(90);

        assertTrue(mLocation.setOnHeadingChangedListener(headings::add, context));
        // Gravity along z: the phone lies flat.
        sensors.read(Sensor.TYPE_GRAVITY, 0, 0f, 0f, 9.81f);
        for (int i = 0; i <= 10; i++) {
            // Eleven readings 50 ms apart at 1 rad/s about z span ten intervals, 0.5 s, giving 0.5
            // rad ≈ 28.6°; the first heading, one interval or about 2.9° in, stays inside its
            // tolerance of 4.
            sensors.read(Sensor.TYPE_GYROSCOPE, (i + 1) * 50_000_000L, 0f, 0f, 1f);
        }
        mLocation.removeOnHeadingChangedListener();

        assertEquals(10, headings.size());
        assertEquals(90, headings.get(0), 4);
        assertEquals(Math.toDegrees(0.5), Math.abs(headings.get(9) - 90), 2);
        // Removing the heading listener also leaves the sensors unlistened.
        assertFalse(sensors.listened());
    }

    @Test
    public void aGyroStartedAgainTurnsFromItsNewBearingAlsoUpright() {
        Context context = RuntimeEnvironment.getApplication();
        Sensors sensors = new Sensors(context, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY);
        List<Integer> headings = new ArrayList<>();
        GyroHelper gyro = new GyroHelper();

        // With zero rotation each run reports only its start bearing.
        assertTrue(gyro.start(context, 90, headings::add));
        sensors.read(Sensor.TYPE_GRAVITY, 0, 0f, 0f, 9.81f);
        sensors.read(Sensor.TYPE_GYROSCOPE, 50_000_000L, 0f, 0f, 0f);
        sensors.read(Sensor.TYPE_GYROSCOPE, 100_000_000L, 0f, 0f, 0f);
        gyro.stopGyro();
        // standing upright, gravity along the phone's Y axis
        assertTrue(gyro.start(context, 120, headings::add));
        // Timestamps continue 5 s later, and gravity now lies along Y.
        sensors.read(Sensor.TYPE_GRAVITY, 5_000_000_000L, 0f, 9.81f, 0f);
        sensors.read(Sensor.TYPE_GYROSCOPE, 5_050_000_000L, 0f, 0f, 0f);
        sensors.read(Sensor.TYPE_GYROSCOPE, 5_100_000_000L, 0f, 0f, 0f);
        gyro.stopGyro();

        assertEquals(List.of(90, 120), headings);
    }
}
