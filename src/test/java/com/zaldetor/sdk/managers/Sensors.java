package com.zaldetor.sdk.managers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Simulated phone sensors: readings handed to the listeners of one sensor through Robolectric's shadows.
 */
final class Sensors {

    private final SensorManager mSensorManager;

    /**
     * Each type is registered as a sensor, so getDefaultSensor can find it in read.
     */
    Sensors(Context context, int... types) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int type : types) {
            shadowOf(mSensorManager).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /** The sensor of that type reads values at timestamp (ns). */
    void read(int type, long timestamp, float... values) {
        Sensor sensor = mSensorManager.getDefaultSensor(type);
        shadowOf(mSensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(timestamp).build(), sensor);
    }

    /**
     * True once any listener is registered on any sensor of this manager.
     */
    boolean listened() {
        return !shadowOf(mSensorManager).getListeners().isEmpty();
    }
}
