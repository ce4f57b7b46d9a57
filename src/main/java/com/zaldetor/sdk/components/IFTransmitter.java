package com.zaldetor.sdk.components;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.models.IFDatabaseHandler;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Tracks one Bluetooth device's signal strength and last-seen time, with the matching IFBeacon
 * looked up by device name.
 */
public class IFTransmitter {

	private static final int CONST_A = -59;
	private static final int CONST_N = 2;
	private static final int NEAR_RSSI = -30;
	private static final double DISTANCE_FACTOR = 0.75;
	private static final double FILTERING_FACTOR = 0.14;
	private double mRssi = 0;
	private double mDistanceRssi = 0;
	private String mDeviceName;
	private IFBeacon mBeacon;
	private String mAddress;
	private long mTimeout;
	private BluetoothDevice mDevice;

	public double getRssi() {
		return mRssi;
	}

	/**
	 * Constructor
	 * @param rssi
	 * @param context
	 * @param device
	 */
	public IFTransmitter(int rssi, Context context, BluetoothDevice device) {
		this.mAddress = device.getAddress();
		this.mDevice = device;
		this.mDeviceName = device.getName();
		IFDatabaseHandler db = new IFDatabaseHandler(context);
		String name = device.getName();
		// A device without a name gets no beacon, so getBeacon returns null until setCoordinate is
		// called.
		if(name != null) 
			mBeacon = db.getBeacon(name);
		setRSSI(rssi);
	}

	/**
	 * Method for getting the device name
	 * @return
	 */
	public String getIdentifier() {
		return this.mDeviceName;
	}

	/**
	 * Method for setting a custom coordinate
	 * @param p
	 */
	public void setCoordinate(LatLng p) {
		// Replaces any looked-up beacon with a new one that carries only the coordinate.
		mBeacon = new IFBeacon();
		mBeacon.setLatitude(p.latitude);
		mBeacon.setLongitude(p.longitude);
	}

	/**
	 * Method for returning the estimated distance from the transmitter based on the rssi
	 * @return
	 */
	public double getDistance() {
		double txPower = CONST_A;
		// For rssi -79, (-79 + 59) negated is 20, and 20 divided by 20 is 1, so the distance is
		// 10. An rssi of -59 gives 1.
		return Math.pow(10, ((-1)*(mRssi - txPower))/(10*CONST_N));
	}

	/**
	 * Maps the rssi to a value between 0 and 70, higher when the signal is stronger
	 * @return
	 */
	private double getRadius() {
		double resultingRssi;
		// Clamps the magnitude to 30..100 and inverts it: rssi -50 gives 50, anything at or above
		// -30 gives 70, and anything at or below -100 gives 0.
		resultingRssi = Math.max(30, (-1) * this.mRssi);
		resultingRssi = Math.min(resultingRssi, 100);
		resultingRssi = 100 - resultingRssi;
		return resultingRssi;
	}

	/**
	 * Method for getting the distance for use in the algorithm
	 * @return
	 */
	public float getDistanceForAlgorithm() {
		// The 8th power strongly favours strong signals: 70 gives about 5.8e14 and 50 gives about
		// 3.9e13.
		return (float) Math.pow(this.getRadius(), 8);
	}

	/**
	 * Method for returning whether the transmitter is near I.e. rssi> -30
	 * @return
	 */
	public boolean isNear() {
		// The comparison is strict, so exactly -30 is not near.
		if(mRssi > NEAR_RSSI)
			return true;
		return false;
	}

	/**
	 * Method for returning the time in seconds that has passed since the last detected rssi value
	 * @return
	 */
	public long getTimeout() {
		Date d = new Date();
		long x;
		x = d.getTime() - this.mTimeout;
		// Truncated to whole seconds, so hasDissapear turns true only from 11 seconds.
		x = TimeUnit.MILLISECONDS.toSeconds(x);//converting to seconds
		return x;
	}

	public IFBeacon getBeacon() {
		return this.mBeacon;
	}

	/**
	 * Method for returning true if the identifier has not been received for more than 10 seconds.
	 * @return
	 */
	public boolean hasDissapear() {
		if(getTimeout() > 10)
			return true;
		return false;
	}
	
	/**
	 * Method for setting the current distance based on the rssi. New values are clamped and averaged with the previous one
	 * @param _rssi
	 */
	public void setDistanceRSSI(int _rssi) {
		//Only take under 0 values into conideration
		if(_rssi > 0)
			return;
		//set the distance based on the rssi
		if(mDistanceRssi == 0) {
			// While the value is still 0, the first reading is taken unfiltered.
			mDistanceRssi = _rssi;
		} else {
			double rssi = _rssi;
			double lastDistance = getDistanceFromRSSI(mDistanceRssi);
			// The two terms differ only by twice DISTANCE_FACTOR, so diff is always 1.5 and each
			// reading is clamped to within 1.5 of the current value.
			double diff = Math.abs((getRSSIFromDistance(lastDistance) + DISTANCE_FACTOR) - (getRSSIFromDistance(lastDistance) - DISTANCE_FACTOR));

			if(rssi > mDistanceRssi + diff)
				rssi = mDistanceRssi + diff;
			if(rssi < mDistanceRssi - diff)
				rssi = mDistanceRssi - diff;
			
			//Averaging
			mDistanceRssi = (1 - FILTERING_FACTOR) * mDistanceRssi + FILTERING_FACTOR * rssi;
		}
	}

	/**
	 * Converts an rssi value to an estimated distance
	 * @param _rssi
	 * @return
	 */
	public double getDistanceFromRSSI(double _rssi) {
		double txPower = CONST_A;
		return Math.pow(10, ((-1)*(_rssi - txPower))/(10*CONST_N));
	}

	public BluetoothDevice getDevice() {
		return this.mDevice;
	}
	
	/**
	 * Converts a distance to the expected rssi value
	 * @param _distance
	 * @return
	 */
	private double getRSSIFromDistance(double _distance) {
		return CONST_A - 10 * CONST_N * Math.log10(_distance);
	}
	
	/**
	 * Method for setting the rssi
	 * @param rssi
	 */
	public void setRSSI(int rssi) {
		// The timestamp is refreshed even when a non-negative reading is ignored, so such readings
		// still keep the device from counting as disappeared.
		this.mTimeout = new Date().getTime();
		//Only take under 0 values into conideration
		if(rssi < 0)
			mRssi = rssi;
	}
	
	/**
	 * Method for getting the bluetooth address of the device
	 * @return
	 */
	public String getAddress() {
		return this.mAddress;
	}

}
