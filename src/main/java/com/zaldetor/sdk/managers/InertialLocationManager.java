/*
 * Turns accelerometer readings into move, stop and step events for at most one movement listener
 * and one step listener, held by a lazily created shared instance. Setting or removing either
 * listener re-registers with the sensor manager, so the accelerometer is only listened to while at
 * least one listener is set. Each reading feeds a smoothed magnitude for move and stop changes and
 * the raw magnitude for step peaks.
 */
package com.zaldetor.sdk.managers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zaldetor.sdk.listeners.OnMovementListener;
import com.zaldetor.sdk.listeners.OnStepListener;

public class InertialLocationManager implements SensorEventListener {
    /** Smoothed acceleration beyond gravity, in m/s2 */
    private float mAccel;
    /**
     * Both thresholds are in m/s2 above gravity; moving uses the smoothed value and steps use the
     * raw one.
     */
    private static final float MOVE_THRESHOLD = 0.6f;
    private static final float STEP_THRESHOLD = 1.5f;
    private boolean mMoving;
    private boolean mStepPeak;
    private SensorManager mSensorManager;
    private static InertialLocationManager mInstance;
    private OnMovementListener mMoveListener;
    private OnStepListener mStepListener;

    private InertialLocationManager(Context context){
        mSensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    }
    /**
     * The context is only used on the first call; later calls get the existing instance whatever
     * context they pass.
     */
    public static InertialLocationManager getInstance(Context context){
        if(mInstance == null){
            mInstance = new InertialLocationManager(context);
        }
        return mInstance;
    }

    public void setMovementListener(OnMovementListener listener){
        mMoveListener = listener;
        listen();
    }
    public void setStepListener(OnStepListener listener){
        mStepListener = listener;
        listen();
    }

    public void removeStepListener(){
        mStepListener = null;
        listen();
    }
    public void removeMovementListener(){
        mMoveListener = null;
        listen();
    }

    // listens to the accelerometer while a listener is set
    private void listen() {
        // Unregistering first keeps this object from being registered twice when a second listener
        // is set.
        mSensorManager.unregisterListener(this);
        if (mMoveListener != null || mStepListener != null) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // For a phone at rest, (0, 0, 9.81) gives about 0; the value goes negative whenever the
        // total falls below gravity.
        float beyondGravity = (float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        // Ten percent of each reading's absolute value goes in; e.g. from 0 with steady readings
        // of 2 it goes 0.2, 0.38, 0.542, 0.688 and passes the move threshold on the fourth
        // reading.
        mAccel = mAccel * 0.9f + Math.abs(beyondGravity) * 0.1f;

        if (mMoveListener != null) {
            // Each event fires only on a change of state, so onMove and onStop alternate.
            if (!mMoving && mAccel > MOVE_THRESHOLD) {
                mMoving = true;
                mMoveListener.onMove();
            } else if (mMoving && mAccel < MOVE_THRESHOLD) {
                mMoving = false;
                mMoveListener.onStop();
            }
        }

        // a step is a peak past the threshold, counted once until the acceleration falls back below gravity
        if (!mStepPeak && beyondGravity > STEP_THRESHOLD) {
            mStepPeak = true;
            if (mStepListener != null) {
                mStepListener.onStep();
            }
        } else if (beyondGravity < 0) {
            // Re-arms step detection only once the raw value drops below gravity, so one long peak
            // counts as a single step.
            mStepPeak = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
