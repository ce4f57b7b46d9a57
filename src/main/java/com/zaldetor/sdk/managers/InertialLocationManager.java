package com.zaldetor.sdk.managers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.zaldetor.sdk.listeners.OnMovementListener;
import com.zaldetor.sdk.listeners.OnStepListener;

public class InertialLocationManager implements SensorEventListener {
    private float mAccel;
    private static InertialLocationManager mInstance;
    private OnMovementListener mMoveListener;
    private OnStepListener mStepListener;

    private InertialLocationManager(){

    }
    public static InertialLocationManager getInstance(Context context){
        if(mInstance == null){
            mInstance = new InertialLocationManager();
        }
        return mInstance;
    }

    public void setMovementListener(OnMovementListener listener){
        mMoveListener = listener;
    }
    public void setStepListener(OnStepListener listener){
        mStepListener = listener;
    }

    public void removeStepListener(){
        mStepListener = null;
    }
    public void removeMovementListener(){
        mMoveListener = null;

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
