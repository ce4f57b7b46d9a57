/*
 * Feeds made-up accelerometer and magnetometer readings through the Sensors helper into
 * CompassManager, and checks the degrees it reports, that an unregistered listener hears nothing
 * more, that the sensors are released when no listener remains, and that headings either side of
 * north average near 0.
 */
package com.zaldetor.sdk.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.hardware.Sensor;

import com.zaldetor.sdk.listeners.CompassListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompassManagerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Sensors mSensors = new Sensors(mContext, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
    private final List<Float> mDegrees = new ArrayList<>();
    private final CompassListener mListener = mDegrees::add;

    /** The phone lies flat, its top pointing at azimuth degrees. */
    private void pointAt(double degrees) {
        double a = Math.toRadians(degrees);
        // Horizontal field (-30 sin a, 30 cos a): at 0° it points along the top, at 90° to the
        // left (-30, 0), as when the top faces east.
        mSensors.read(Sensor.TYPE_MAGNETIC_FIELD, 1, (float) (-30 * Math.sin(a)), (float) (30 * Math.cos(a)), -40f);
    }

    @Test
    public void accelerometerAndMagnetometerGiveDegrees() {
        CompassManager compass = new CompassManager(mContext);
        List<Float> other = new ArrayList<>();
        CompassListener otherListener = other::add;
        compass.registerCompassListener(mListener);
        compass.registerCompassListener(otherListener);
        // Gravity along z only: the phone lies face up and flat.
        mSensors.read(Sensor.TYPE_ACCELEROMETER, 1, 0f, 0f, 9.81f);

        pointAt(90);
        assertEquals(90, mDegrees.get(mDegrees.size() - 1), 0.5);

        compass.unregisterCompassListener(mListener);
        int heard = mDegrees.size();
        pointAt(180);
        // Only the listener still registered hears the new heading, exactly once.
        assertEquals(heard, mDegrees.size());
        assertEquals(heard + 1, other.size());
        compass.unregisterCompassListener(otherListener);
        assertFalse(mSensors.listened());
    }

    @Test
    public void headingsAcrossNorthAverageToNorth() {
        new CompassManager(mContext).registerCompassListener(mListener);
        mSensors.read(Sensor.TYPE_ACCELEROMETER, 1, 0f, 0f, 9.81f);

        // 350° and 10° average to about 0 or 360, not 180, and either side of north passes the
        // check.
        pointAt(350);
        pointAt(10);

        float average = mDegrees.get(mDegrees.size() - 1);
        assertEquals(0, Math.min(average, 360 - average), 1);
    }
}
