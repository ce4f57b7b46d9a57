/*
 * Feeds accelerometer readings through Sensors into InertialLocationManager and checks the move,
 * stop and step events, and that removing a listener stops the sensor listening.
 */
package com.zaldetor.sdk.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.hardware.Sensor;

import com.zaldetor.sdk.TestBackend;
import com.zaldetor.sdk.listeners.OnMovementListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InertialLocationManagerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Sensors mSensors = new Sensors(mContext, Sensor.TYPE_ACCELEROMETER);
    private final InertialLocationManager mInertial = InertialLocationManager.getInstance(mContext);
    private final List<String> mEvents = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        TestBackend.forget(InertialLocationManager.class, "mInstance");
    }

    /**
     * Each magnitude becomes one reading along z alone, so the vector's length equals that
     * magnitude; every reading carries timestamp 1.
     */
    private void accelerate(float... magnitudes) {
        for (float magnitude : magnitudes) {
            mSensors.read(Sensor.TYPE_ACCELEROMETER, 1, 0f, 0f, magnitude);
        }
    }

    @Test
    public void walkingIsAMoveAndStandingStillAStop() {
        mInertial.setMovementListener(new OnMovementListener() {
            @Override
            public void onMove() {
                mEvents.add("move");
            }

            @Override
            public void onStop() {
                mEvents.add("stop");
            }
        });

        // Steady readings at 9.81, gravity at rest, raise nothing.
        accelerate(9.81f, 9.81f, 9.81f);
        assertEquals(List.of(), mEvents);
        // Ten swings between 13 and 7 raise a single move.
        for (int i = 0; i < 10; i++) accelerate(13f, 7f);
        assertEquals(List.of("move"), mEvents);
        // Forty steady readings afterwards raise the stop.
        for (int i = 0; i < 40; i++) accelerate(9.81f);
        assertEquals(List.of("move", "stop"), mEvents);

        mInertial.removeMovementListener();
        assertFalse(mSensors.listened());
    }

    @Test
    public void eachPeakIsOneStep() {
        mInertial.setStepListener(() -> mEvents.add("step"));

        // Two peaks, 12 and 12.5, each rising from about 9.8 and falling back below 10, make two
        // steps.
        accelerate(9.8f, 11f, 12f, 11.5f, 9f, 10f, 12.5f, 8.5f, 9.8f);

        assertEquals(List.of("step", "step"), mEvents);
        mInertial.removeStepListener();
        assertFalse(mSensors.listened());
    }
}
