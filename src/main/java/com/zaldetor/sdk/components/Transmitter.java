package com.zaldetor.sdk.components;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.managers.DataManager;
import com.zaldetor.sdk.managers.IfinityBluetoothManager;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * One Bluetooth device with an exponentially smoothed RSSI, a distance estimate and an optional
 * beacon record.
 */
public class Transmitter {

	private static final double DISTANCE_FACTOR = 0.75;
	private static final double FILTERING_FACTOR = 0.14;
	private static final int CONST_N = 2;
	private static final int CONST_A = -59;
	/**
	 * Zero means no reading yet.
	 */
	private double mRssi = 0;
	private String mAddress;
	private double mDistanceRssi = 0;
	private IFBeacon mBeacon = null;
	private long mTimeout;
	private String mDeviceName;
	private BluetoothDevice mDevice;

	public double getRssi() {
		return mRssi;
	}

	public Transmitter(final int rssi, final Context context, final BluetoothDevice device) {

		mAddress = device.getAddress();
		mDevice = device;
		mDeviceName = device.getName();
		String uuid = device.getName();
		if (uuid != null) {
			mBeacon = DataManager.getInstance().getBeacon(uuid, context);
			// A record without a name counts as not found.
			if (mBeacon.getName() == null)  {
				mBeacon = null;
			}
		}

		setRSSI(rssi);
	}

	/**
	 * Gets device name
	 * @return the device name
	 */
	public String getIdentifier() {
		return mDeviceName;
	}

	public void setCoordinate(LatLng p) {
		// Replaces any looked-up record with one holding only the coordinate.
		mBeacon = new IFBeacon();
		mBeacon.setLatitude(p.latitude);
		mBeacon.setLongitude(p.longitude);
	}

	/**
	 * Estimates the distance from the filtered RSSI (log-distance path loss model).
	 */
	public double getDistance() {
		// Example: RSSI -59 gives 1; RSSI -79 gives 10^(20/20) = 10.
		return Math.pow(10, (-1 * ((double)mRssi - CONST_A) / (10 * CONST_N)));
	}

	/**
	 * +100 : the radius
	 * we are limiting the minimum to 100 and the maximum to 30,
	 * so that if the RSSI is lower than -100 or higher than -30 we won't get a ridicolous radius.
	 */
	private double getRadius() {
		// Examples: RSSI -30 or 0 gives 70, -59 gives 41, -100 or lower gives 0.
		return 100 - Math.min(Math.max(30, -1 * mRssi), 100);
	}

	/**
	 * Returns the distance for the algorithm
	 * @return the distance for the algorithm
	 */
	public float getDistanceForAlgorithm() {
		// Eighth power weights close devices heavily: radius 70 gives about 5.76e14.
		return (float)Math.pow(getRadius(),8);
	}

	/**
	 * Checks if the RSSI / Proximity is NEAR
	 * @return is near?
	 */
	public boolean isNear() {
		// Strictly greater; equal to the threshold is not near.
		return (mRssi > IfinityBluetoothManager.getNearRssi());
	}

	/**
	 * Gets the seconds elapsed since the last RSSI update
	 */
	public long getTimeout() {
		// Whole seconds, truncated.
		return TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - mTimeout);
	}

	public IFBeacon getBeacon() {
		return mBeacon;
	}

	/**
	 * Checks if the device timedout
	 */
	public boolean hasDissapear() {
		// True from 11 whole seconds without a reading.
		return (getTimeout() > 10);
	}

	/**
	 * Updates the smoothed RSSI used for the distance.
	 * Used in the stabilization algorithm.
	 * @param _rssi
	 */
	public void setDistanceRSSI(final int _rssi) {

		// Zero is accepted but leaves the filter unseeded.
		if (_rssi > 0) {
			return;
		}

		if (mDistanceRssi == 0) {
			mDistanceRssi = _rssi;
		} else {
			double _dist = getDistanceFromRSSI(mDistanceRssi);
			// The two terms differ by exactly 2 × 0.75, so _delta is always 1.5 whatever the
			// distance.
			double _delta = Math.abs(getRSSIFromDistance(_dist) + DISTANCE_FACTOR - (getRSSIFromDistance(_dist) - DISTANCE_FACTOR));
			double _final = _rssi;

			if (_final > mDistanceRssi + _delta) {
				_final = mDistanceRssi + _delta;
			}

			if (_final < mDistanceRssi - _delta) {
				_final = mDistanceRssi - _delta;
			}

			// Example: current -70, sample -60 is clamped to -68.5, giving -70 × 0.86 + -68.5 ×
			// 0.14 = -69.79.
			mDistanceRssi = (mDistanceRssi * (1.0 - FILTERING_FACTOR)) + (_final * FILTERING_FACTOR);
		}

	}

	public double getDistanceFromRSSI(double _rssi) {
		return Math.pow(10, (-1 * ((double)_rssi - CONST_A) / (10 * CONST_N)));
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	/**
	 * Here is the formula for getting the rssi from the distance
	 * @param _distance
	 */
	private double getRSSIFromDistance(double _distance) {
		// Inverse of getDistanceFromRSSI: distance 10 gives -79; distance must be above 0.
		return CONST_A - (10 * CONST_N * (Math.log10(_distance)));
	}

	/**
	 * Sets the RSSI for the current device.
	 * Does not work for positive RSSIs.
	 * @param rssi
	 */
	public void setRSSI(final int rssi) {
		// set the timeout - used for disappear
		mTimeout = new Date().getTime();

		// Readings of zero or above only refresh the timeout. Example: current -60, new -80 gives
		// -60 × 0.86 + -80 × 0.14 = -62.8.
		if (mRssi == 0 && rssi < 0) {
			mRssi = rssi;
		} else if (rssi < 0) {
			mRssi = (mRssi * (1.0 - FILTERING_FACTOR)) + (rssi * FILTERING_FACTOR);
		}
	}

	public String getAddress() {
		return mAddress;
	}
}
