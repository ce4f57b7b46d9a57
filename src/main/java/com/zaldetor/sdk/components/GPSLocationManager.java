package com.zaldetor.sdk.components;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.zaldetor.sdk.listeners.GPSOfflineCallback;
import com.zaldetor.sdk.listeners.LocationGPSListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * This class obtains gps position from the device.
 *
 */
public class GPSLocationManager {
	
	/**
	 * Tag name for logging.
	 */
	private static final String TAG = "GPSLocationManager";
	/**
	 * Listener for GPS position changes.
	 */
	private List<LocationGPSListener> mLocationGPSCallBacks;
	/**
	 * Manager to obtain the GPS/network position from.
	 */
	private LocationManager mLocationManager;
	/**
	 * The best GPS location found.
	 */
	private Location mActualPositionGPS;
	
	/**
	 * May be null at any time; every use checks for null before calling it.
	 */
	private GPSOfflineCallback mOfflineCallback;

	/**
	 * Constructor method.
	 * 
	 * @param context
	 * @param offlineCallback
	 * 		Callback for gps status changes.
	 */
	public GPSLocationManager(Context context, GPSOfflineCallback offlineCallback) {
		mLocationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		
		// Copy-on-write, so the loop in onLocationChanged can iterate while listeners are added or
		// removed from other threads without a ConcurrentModificationException.
		mLocationGPSCallBacks = new CopyOnWriteArrayList<LocationGPSListener>();
		
		mOfflineCallback = offlineCallback;
		
		// Only the disabled state is reported here; an enabled GPS is reported later through
		// onProviderEnabled.
		if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if(mOfflineCallback != null)
				mOfflineCallback.onGPSStatus(false);
		}
	}
	
	/**
	 * Listener for the gps status.
	 */
	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {			
		}

		@Override
		public void onProviderEnabled(String provider) {
			if(mOfflineCallback != null)
				mOfflineCallback.onGPSStatus(true);
			
		}

		@Override
		public void onProviderDisabled(String provider) {
			if(mOfflineCallback != null)
				mOfflineCallback.onGPSStatus(false);
			
		}

		@Override
		public void onLocationChanged(Location location) {
			// Every fix is passed to the listeners, even when it does not replace the stored best
			// fix.
			if (isBetterLocation(location, mActualPositionGPS) || mActualPositionGPS == null)
				mActualPositionGPS = location;
			
			for(LocationGPSListener gpsListener : mLocationGPSCallBacks)
				gpsListener.locationChanged(location);

		}
	};

	/**
	 * Registers a callback for location updates at the 
	 * given minimum time and distance interval at best
	 * accuracy.
	 * 
	 * @param locationListener
	 * 		The callback listener.
	 */
	public boolean registerLocationListener(LocationGPSListener locationListener) {
		// Duplicates are allowed; a listener added twice gets each fix twice.
		mLocationGPSCallBacks.add(locationListener);
		// Each call requests updates again with the same system listener, so one system
		// registration serves all callbacks.
		return registerLocationListener();
	}
	
	/**
	 * Registers for gps coordinates updates.
	 * 
	 * @return
	 * 		True, if gps coordinates are being updated.
	 */
	private boolean registerLocationListener() {
		
		if (mLocationManager != null && mLocationListener != null) {
			// Network and GPS each deliver at most one update per 10000 ms and 10 m of movement to
			// the same listener.
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000,10, mLocationListener);
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000,10, mLocationListener);
			
			// Updates are requested even from disabled providers; the result is false only when
			// neither provider is enabled.
			if(!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Unregisters a callback for location updates.
	 * 
	 * @param locationListener
	 * 		The callback listener.
	 */
	public void unregisterLocationListener(LocationGPSListener locationListener) {
		mLocationGPSCallBacks.remove(locationListener);
		// System updates stop only after the last callback is removed; remove drops just one copy
		// of a duplicate.
		if (mLocationGPSCallBacks.isEmpty())
			unregisterLocationListener();
	}
	
	/**
	 * Unregisters from gps coordinates updates.
	 */
	private void unregisterLocationListener() {
		mLocationManager.removeUpdates(mLocationListener);
	}

	/**
	 * Checks if a location object contains a better position for an measurement than another. 
	 * 
	 * @param location 
	 * @param currentBestLocation 
	 * @return True- if the first location reading is better, judged by age, accuracy and provider.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		// Any fix beats having none.
		if (currentBestLocation == null)
			return true;
		
		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// Times are in milliseconds: a delta of 60001 counts as significantly newer, 60000 does
		// not.
		boolean isSignificantlyNewer = timeDelta > ONE_MINUTE;
		boolean isSignificantlyOlder = timeDelta < -ONE_MINUTE;
		boolean isNewer = timeDelta > 0;
		
		// If it's been more than a minute since the current location, use the
		// new location even if the accuracy is lower.
		if (isSignificantlyNewer) {
			return true;
		}
		
		// If the new location is more than a minute older, it must be worse
		else if (isSignificantlyOlder)
			return false;

		
		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		// Accuracy is a radius, so a larger value is worse. The int cast truncates toward zero, so
		// 5.0 against 5.9 gives 0, which counts as neither more nor less accurate.
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// A fix more than 200 worse can still win through the newer-and-not-less-accurate rule,
		// but never through the same-provider rule.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider        
		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate)
			return true;
		else if (isNewer && !isLessAccurate)
			return true;
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
			return true;
		return false;
	}

	/**
	 * Checks if two providers are the same.
	 * 
	 * @param provider1 
	 * @param provider2 
	 * @return True- if they are the same.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null)
			return provider2 == null;
	
		return provider1.equals(provider2);
	}
	
	/**
	 * Time threshold for GPS readings.
	 */
	private static final int ONE_MINUTE = 1000 * 60;
	
	/**
	 * Sets a callback for GPS status changes.
	 * 
	 * @param cb
	 * 		The callback listener.
	 */
	public void setGPSOfflineCallback(GPSOfflineCallback cb){
		mOfflineCallback = cb;
	}
	
	/**
	 * Removes a callback for GPS status changes.
	 */
	public void removeGPSOfflineCallback(){
		mOfflineCallback = null;
	}

}
