/*
 * Combines accelerometer and magnetometer readings into a smoothed compass azimuth and passes it
 * to registered CompassListeners. Each sensor event stores the latest vector of its kind. Once
 * both kinds have arrived, each event builds a rotation matrix, adds the raw azimuth to a history,
 * and replaces it with a circular mean of at most the last twenty readings. The sensors are
 * registered when a listener is added and released when the last listener is removed.
 */
package com.zaldetor.sdk.managers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zaldetor.sdk.listeners.CompassListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CompassManager
    implements SensorEventListener
{
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    /**
     * Latest three-axis readings; arraycopy into these needs events with at most three values.
     */
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    /**
     * No heading is computed until each sensor has reported at least once.
     */
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    /**
     * 3x3 rotation matrix; mOrientation then holds azimuth, pitch and roll in radians.
     */
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];
    /**
     * Holds the negated degrees, so an azimuth of 90 is stored as -90.
     */
    private float mCurrentDegree = 0f;

    private List<CompassListener> mOnCompassChangedListenerList;

    /**
     * Raw azimuths in radians; running sine and cosine sums avoid a full re-sum on each event.
     */
    private LinkedList<Float> mCompassHist = new LinkedList<>();
    private float[] mCompassHistSum = {0f, 0f};
    private int mHistoryMaxLength = 20;

    public CompassManager(Context context)
    {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Android device's accelerometer sensor.
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Android device's compass (magnetometer) sensor.
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        mOnCompassChangedListenerList = new ArrayList<>();
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Matches by identity against the default sensors taken in the constructor.
        if(event.sensor == mAccelerometer)
        {
            System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
            mLastAccelerometerSet = true;
        }
        else if(event.sensor == mMagnetometer)
        {
            System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
            mLastMagnetometerSet = true;
        }

        if(mLastAccelerometerSet && mLastMagnetometerSet)
        {
            SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
            SensorManager.getOrientation(mR, mOrientation);
            // Appended before averageAngle, which reads the newest angle with getLast.
            mCompassHist.add(Float.valueOf(mOrientation[0]));
            mOrientation[0] = averageAngle();
            float azimuthInRadians = mOrientation[0]; // radians
            // Maps the range [-180, 180] to [0, 360): -1.0 rad gives -57.3, plus 360 is 302.7, and
            // % 360 keeps 302.7.
            float azimuthInDegrees = (float) (Math.toDegrees(azimuthInRadians) + 360) % 360;
            mCurrentDegree = -azimuthInDegrees;

            for(CompassListener listener : mOnCompassChangedListenerList)
            {
                // Listeners receive the positive degrees, not the negated mCurrentDegree.
                listener.onDegreeChanged(azimuthInDegrees);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i)
    {
        // Not implemented
    }

    /**
     * Each call also registers both sensors at UI rate for this manager.
     */
    public void registerCompassListener(CompassListener onCompassChangedListener)
    {
        mOnCompassChangedListenerList.add(onCompassChangedListener);
        registerCompassListener();
    }

    /**
     * Both sensors are released only when no listener remains.
     */
    public void unregisterCompassListener(CompassListener onCompassChangedListener)
    {
        mOnCompassChangedListenerList.remove(onCompassChangedListener);
        if (mOnCompassChangedListenerList.isEmpty())
            unregisterCompassListener();
    }

    private void registerCompassListener()
    {
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    private void unregisterCompassListener()
    {
        // Unregister listeners. IMPORTANT!
        mSensorManager.unregisterListener(this, mAccelerometer);
        mSensorManager.unregisterListener(this, mMagnetometer);
    }

    /**
     * This function estimates the instantaneous direction the user is
     * headed based on historical Compass data.
     *
     * @return
     */
    public float averageAngle()
    {

        // Store number of previous angles
        int n = mCompassHist.size();

        // Truncate list leaving only the last few elements
        if (n > mHistoryMaxLength)
        {
            // Removes the oldest angle's sine and cosine so the sums cover only the kept window.
            float angleRemoved = mCompassHist.removeFirst().floatValue();
            mCompassHistSum[0] -= Math.sin(angleRemoved);
            mCompassHistSum[1] -= Math.cos(angleRemoved);
            // After this, n is at most mHistoryMaxLength, here 20.
            n = n - 1;
        }

        // NOTE: here n in the average is set to the current number of headings, so yes we know the pedestrian's overall displacement is less accurate,
        //but we are allowed for the dithering to be corrected as the pedestrian turns.
        float angleAdded = mCompassHist.getLast();
        // atan2 of the mean sine and cosine is a circular mean: -179° and 179° average to 180°,
        // not the arithmetic 0°; n is never zero because an angle was just added.
        mCompassHistSum[0] += Math.sin(angleAdded);
        mCompassHistSum[1] += Math.cos(angleAdded);

        // Calculate the new average angle
        return (float) (Math.atan2(mCompassHistSum[0] / n, mCompassHistSum[1] / n));
    }

    /**
     * Returns the negated azimuth, for example -90 when the device faces 90 degrees.
     */
    public float getCurrentDegree()
    {
        return mCurrentDegree;
    }

}
