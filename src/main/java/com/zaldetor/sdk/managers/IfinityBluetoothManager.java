package com.zaldetor.sdk.managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.zaldetor.sdk.IfinitySDK;
import com.zaldetor.sdk.components.Transmitter;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFTimePush;
import com.zaldetor.sdk.generated.IFVenue;
import com.zaldetor.sdk.listeners.BluetoothOffline;
import com.zaldetor.sdk.listeners.OnFloorChangedListener;
import com.zaldetor.sdk.listeners.OnIsNearbyListener;
import com.zaldetor.sdk.listeners.OnLeaveBuildingListener;
import com.zaldetor.sdk.listeners.OnMonitorTransmitterListener;
import com.zaldetor.sdk.listeners.OnTransmitterCountChangedListener;
import com.zaldetor.sdk.listeners.OnTransmitterFindListener;
import com.zaldetor.sdk.listeners.OnTransmitterListUpdate;
import com.zaldetor.sdk.listeners.OnTransmitterLostListener;
import com.zaldetor.sdk.listeners.OnVenueContentListener;
import com.zaldetor.sdk.listeners.ValidateTransmitter;
import com.google.android.gms.maps.model.LatLng;
import com.sromku.polygon.Point;
import com.sromku.polygon.Polygon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The {@link com.zaldetor.sdk.managers.IfinityBluetoothManager} handles all the BLE scan data and
 * updates the registered callbacks.
 */
public class IfinityBluetoothManager {
	private static int mNearRssi = -25;
	private static int mMaxRssi = -101;
	private boolean mOnlyNear = false;
	private int mVenueId = 0;
	private Location mLocation = null;
	private int mFloorId = 0;
	private IFVenue mVenue;
	private static volatile IfinityBluetoothManager mSharedInstance;
	/* FLAGS */
	private boolean mIsManagerListening = false;

	private Context mContext;

	private SparseArray<IFVenue> mVenueList = new SparseArray<IFVenue>();
	private StatsManager mStatsManager;
	private OnLeaveBuildingListener mOnLeave;

	private IFFloorPlan mCurrentFloorplan;

	private Polygon mPolygon;

	private List<IFFloorPlan> mOutdoorFloors = new ArrayList<IFFloorPlan>();

	public boolean mOutdoors = true;

	public String mStickyBeacon = "";
	/* ANDROID OBJECTS */
	private BluetoothAdapter mBluetoothAdapter;

	private Timer mTimeOutTimer;

	private Timer mScanResetTimer;



	private OnFloorChangedListener mOnFloor = null;

	/** Transmitters currently seen, keyed by device name */
	private ConcurrentHashMap<String, Transmitter> mTransmitters = new ConcurrentHashMap<String, Transmitter>();

	/** HASHMAP THAT CONTAIN THE LEAVE BUILDING LISTENER */
	private ConcurrentHashMap<String, OnLeaveBuildingListener> mOutdoorsListenerList = new ConcurrentHashMap<String, OnLeaveBuildingListener>();

	/** LIST THAT CONTAIN THE LEAVE BUILDING LISTENERS */
	private List<OnLeaveBuildingListener> mOutdoorsList = new CopyOnWriteArrayList<OnLeaveBuildingListener>();

	/** CALLBACK ONBEACONFIND */
	private ConcurrentHashMap<String, OnTransmitterFindListener> mAppearWithKeyList = new ConcurrentHashMap<String, OnTransmitterFindListener>();

	/** CALLBACK ONBEACONLOST */
	private ConcurrentHashMap<String, OnTransmitterLostListener> mTimeoutWithKeyList = new ConcurrentHashMap<String, OnTransmitterLostListener>();

	/** CALLBACK ONMONITORBEACON */
	private ConcurrentHashMap<String, OnMonitorTransmitterListener> mMonitorList = new ConcurrentHashMap<String, OnMonitorTransmitterListener>();

	private List<OnTransmitterLostListener> mTimeoutList = new CopyOnWriteArrayList<OnTransmitterLostListener>();

	private List<String> mFilterOutList = new CopyOnWriteArrayList<String>();
	private List<String> mFilterInList = new CopyOnWriteArrayList<String>();
	private List<OnTransmitterCountChangedListener> mCountList = new CopyOnWriteArrayList<OnTransmitterCountChangedListener>();
	private List<BluetoothAdapter.LeScanCallback> mLeScanCallbacks = new CopyOnWriteArrayList<BluetoothAdapter.LeScanCallback>();

	private List<OnIsNearbyListener> mNearbyList = new CopyOnWriteArrayList<OnIsNearbyListener>();
	private List<OnVenueContentListener> mVenueContentList = new CopyOnWriteArrayList<OnVenueContentListener>();

	/* EXTERNAL BEACON VALIDATOR */
	private ValidateTransmitter mValidator = null;

	private OnTransmitterListUpdate mUpdater = null;

	private List<IFVenue> mAlreadyPushed = new ArrayList<IFVenue>();

	private BluetoothOffline mOffline;

	private static String TILE_URL = "http://tiles.example/maps/";

	private static final String TILE_URL_SUFIX = "/{z}/{x}/{y}.png";

	private static final int THREAD_DELAY_IN_MILIS = 100;

	private static final int BEACON_TIMEOUT = 10;

	/**
	 * The value is static, so setting it through any instance changes it for the whole process.
	 */
	public void setNearRssi(int rssi) {
		mNearRssi = rssi;
	}

	public static int getNearRssi() {
		return mNearRssi;
	}

	public void setGPSLocation(Location location) {
		mLocation = location;
	}

	/**
	 * Create a static instance of the IfinityBluetoothManager
	 * 
	 * @return IfinityBluetoothManager.
	 */
	public static IfinityBluetoothManager getInstance() {
		if (mSharedInstance == null) {
			mSharedInstance = new IfinityBluetoothManager();
		}
		// Refreshed on every call, so the tile URL follows the current IfinitySDK domain.
		IfinityBluetoothManager.TILE_URL = IfinitySDK.getDomain() + "maps/";
		return mSharedInstance;
	}

	/**
	 * Private constructor.
	 */
	private IfinityBluetoothManager() {
	}

	/**
	 * Reset the {@link android.bluetooth.BluetoothAdapter} scan, then checks if
	 * {@link android.bluetooth.BluetoothAdapter#startLeScan} is true. If not the bluetooth is off
	 * and {@link com.zaldetor.sdk.listeners.BluetoothOffline} is called.
	 */
	private void leScanReset() {
		// Stopping and then starting restarts the scan. A false start is reported to the offline
		// listener as bluetooth being off.
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		if (!mBluetoothAdapter.startLeScan(mLeScanCallback)) {
			if (mOffline != null) {
				mOffline.bluetoothOffline(true);
			}
		}
	}

	/**
	 * Starts the {@link android.bluetooth.BluetoothAdapter#startLeScan} and the TimeOutTimer,
	 * and then initializes the {@link com.zaldetor.sdk.managers.StatsManager}
	 * 
	 * @param context
	 */
	public void startManager(Context context) {
		// Repeated calls do nothing until stopManager clears mIsManagerListening.
		if (!isEnabled()) {
			mAlreadyPushed.clear();
			mOutdoorFloors = DataManager.getInstance().getOutdoorFloorplans(context);

			Log.e("TAG","floorplans out " + mOutdoorFloors.size());

			BluetoothManager bluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);

			mContext = context;
			mBluetoothAdapter = bluetoothManager.getAdapter();

			if (!mBluetoothAdapter.startLeScan(mLeScanCallback)) {
				if (mOffline != null) {
					mOffline.bluetoothOffline(true);
				}
			}
			mIsManagerListening = true;
			mTimeOutTimer = new Timer();
			mScanResetTimer = new Timer();

			TimerTask timeoutTimerTask = new TimerTask() {
				@Override
				public void run() {
					timeoutScan(); // timeout scan if beacons have been missing
									// for x amount of time
				}
			};

			TimerTask leScanTimerTask = new TimerTask() {
				@Override
				public void run() {
					leScanReset(); // reset bluetooth scan
				}
			};
			// The timeout check runs immediately and then every 100 ms. The scan is restarted
			// after 5 s and then every 25 s, each on its own Timer thread.
			mTimeOutTimer.schedule(timeoutTimerTask, 0, THREAD_DELAY_IN_MILIS); // call
																					// timeout
																					// scan
																					// every
																					// 100 ms
			mScanResetTimer.schedule(leScanTimerTask, 5000, 25000);

			mStatsManager = StatsManager.getInstance(); // get the statsmanager
		}
	}

	/**
	 * <code> stopManager </code> stops the listen of bluetooth devices and cancels the timeout
	 * timer and the scan reset timer. Then flushes the stats buffer.
	 */
	public void stopManager() {
		// A null adapter means startManager never ran, so there are no timers or stats manager to
		// stop.
		if (mBluetoothAdapter != null) {
			if (mLeScanCallback != null) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
			mIsManagerListening = false;
			if (mTimeOutTimer != null) {
				// A cancelled Timer cannot be reused, so the timers are set to null and
				// startManager creates new ones.
				mTimeOutTimer.cancel();
				mTimeOutTimer.purge();
				mTimeOutTimer = null;
			}
			if (mScanResetTimer != null) {
				mScanResetTimer.cancel();
				mScanResetTimer.purge();
				mScanResetTimer = null;
				
			}
			
			mStatsManager.forceEmptyBuffer();
		}
	}

	/**
	 * Clears the transmitters map
	 */
	public void resetTransmitters() {
		mTransmitters.clear();
	}

	/**
	 * Set position of the transmitter
	 * @param identifier
	 * @param coordinate
	 */
	public void setBeaconPosition(String identifier, LatLng coordinate) {
		if (mTransmitters.containsKey(identifier)) {
			Transmitter t = mTransmitters.get(identifier);
			t.setCoordinate(coordinate);
		}
	}

	/**
	 * Checks if the transmitter is online.
	 * @param identifier Name of the transmitter
	 * @return boolean
	 */
	public boolean isBeaconOnline(String identifier) {
		if (mTransmitters.containsKey(identifier)) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the only-near flag.
	 * @param filter
	 */
	public void setOnlyNear(boolean filter) {
		mOnlyNear = filter;
	}

	/**
	 * Checks if the manager have been started, not the same as if it's listening the scan.
	 * @return
	 */
	public boolean isEnabled() {
		return mIsManagerListening;
	}

	/**
	 * Gets the size of the transmitters map.
	 * @return size()
	 */
	public int getOnlineCount() {
		return mTransmitters.size();
	}

	/**
	 * Gets the IfinitySDK-{@link com.zaldetor.sdk.components.Transmitter} array of the ones
	 * that are near the device.
	 * @return List<Transmitter>
	 */
	public List<Transmitter> getTransmitters() {
	    
		// A copy is returned, so callers cannot change the live map.
		return new ArrayList<Transmitter>(mTransmitters.values());
	}
	
	/**
	 * Get strongest transmitter
	 * @return identifier of the transmitter.
	 */
	public String getStrongestTransmitter() {
		// Starting at -101 means a transmitter at -101 or weaker is never chosen. With no such
		// transmitter, or an empty map, the result is "". On equal RSSI the first one seen is
		// kept.
		int trans = -101;
		String identifier = "";
		for (Transmitter transmitter : mTransmitters.values()) {
			if (transmitter.getRssi() > trans) {
				trans = (int) transmitter.getRssi();
				identifier = transmitter.getIdentifier();
			}
		}
		return identifier;
	}

	/**
	 *	This callback is executed after a
	 * 	{@link android.bluetooth.BluetoothDevice} is caught by the Bluetooth scan.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Devices without a non-blank name are ignored entirely, because the name is the key
			// of mTransmitters.
			if (device != null && device.getName() != null && !device.getName().trim().equals("")) {

			    final String deviceName = device.getName();

				// Set before the filters run, so a filtered-out device can still become
				// mStickyBeacon.
				if (rssi > -50) {
					mStickyBeacon = deviceName;
				}

				// Raw scan callbacks receive every named device, whether or not it passes the
				// filters or the only-near check.
				for (BluetoothAdapter.LeScanCallback leScanCallback : mLeScanCallbacks) {
					leScanCallback.onLeScan(device, rssi, scanRecord);
				}

				// Any one matching OUT substring rejects the device. OUT filters are checked
				// before IN filters.
				for (String s : mFilterOutList) {
					if (deviceName.contains(s)) {
						return;
					}
				}

				// The name has to contain every filtering in entry
				for (String s : mFilterInList) {
					if (!deviceName.contains(s)) {
						return;
					}
				}

				// The only-near cutoff is a fixed -30 and does not use mNearRssi.
				if (!mOnlyNear || rssi > -30) {
					addOrEditTransmitter(device, rssi, deviceName, scanRecord);
				}
			}
		}

		private void addOrEditTransmitter(BluetoothDevice device, int rssi, String deviceName,
				byte[] scanRecord) {
			// Once a validator is set, unknown devices are handed to it and are not added by this
			// path.
			if (!mTransmitters.containsKey(deviceName)) /* 1 if not in list by name */{
				if (mValidator == null) {
					addTransmitter(device, rssi, deviceName, scanRecord);
				} else {
					mValidator.validate(device, rssi, scanRecord);
				}
			} else /* 2 if in list by name */{
			
				Transmitter transmitter = mTransmitters.get(deviceName);
				if (transmitter != null) {
					transmitter.setRSSI(rssi);
					transmitter.setDistanceRSSI(rssi);
				
					// see if you are in monitor mode
					if (mMonitorList.containsKey(deviceName)) {
						mMonitorList.get(deviceName).getInfo(deviceName, (int) transmitter.getRssi(),
								transmitter, false);
					}
					IFBeacon beacon = transmitter.getBeacon();
					if (beacon != null) {
					    
					    // Venue content is offered only for venues registered through
					    // addOnVenueContentListener, and only while RSSI is above -97. It is
					    // rechecked on every scan, so listeners may be called repeatedly.
					    if (mVenueList.indexOfKey(beacon.getVenueId()) > -1) {
					        if (rssi > -97) {
					            IFVenue venue = mVenueList.get(beacon.getVenueId());
					            // The time is passed in seconds, not milliseconds.
					            long time = Calendar.getInstance().getTimeInMillis() / 1000;
				                IFTimePush timePush = DataManager.getInstance().getContentForTime(time, beacon.getVenueId(), mContext);
		                        // A content id of 0 means no content is scheduled for this time.
		                        if (timePush.getContentId() != 0) {
		                            for (OnVenueContentListener listener : mVenueContentList) {
		                                listener.venueContent(venue, venue.content, timePush);
		                            }
		                        }
					        }
					    }
					}
				}
			}
		}
	};

	/**
	 * Gets the current distance for a {@link com.zaldetor.sdk.components.Transmitter}.
	 * @param identifier
	 * @return distance.
	 */
	public double getDistanceFromBeacon(String identifier) {
		// An unknown identifier gives 0.0, which cannot be told apart from a zero distance.
		if (mTransmitters.containsKey(identifier)) {
			return mTransmitters.get(identifier).getDistance();
		}
		return 0.0d;
	}

	/**
	 * Add a new {@link com.zaldetor.sdk.components.Transmitter}.
	 * @param device
	 * @param rssi
	 * @param deviceName
	 * @param scanRecord
	 */
	public void addTransmitter(BluetoothDevice device, int rssi, String deviceName, byte[] scanRecord) {
		Transmitter transmitter = new Transmitter(rssi, mContext, device);
		if (transmitter != null) {
			// Keyed by device name, the same key the scan callback uses for lookups.
			mTransmitters.put(device.getName(), transmitter);
			for (OnTransmitterCountChangedListener listener : mCountList) {
				// Each count listener gets its own copy of the values, taken after the put.
				List<Transmitter> transmitterList = new ArrayList<Transmitter>(mTransmitters.values());
				listener.beaconList(transmitterList);
			}
		}
	}

	/**
	 * Checks each transmitter for a timeout and calls the right listeners.
	 */
	private void timeoutScan() {
		checkTimeouts();
	}

	/**
	 * A strongest beacon registered under a leave-building key always counts as outdoors.
	 * Otherwise, with a location, the result is simply "not inside the floor polygon". Without a
	 * location it is "no navigation beacons". For example, 3 navigation beacons plus a GPS fix
	 * outside the polygon still give outdoors = true.
	 */
	private boolean ifOutdoors(Location location, String strongestBeacon, List<Transmitter> beaconList) {
		boolean outdoors = true;
		if (mOutdoorsListenerList.containsKey(strongestBeacon)) {
			outdoors = true;
		} else {
		    
		    // For an indoor venue the GPS fix is ignored, so only beacons decide.
		    if (mVenue != null) {
		        if (!mVenue.isOutdoor()) {
		          location = null;
		        }

		    }
			
			
			if (location == null) {
				if (beaconList.size() == 0) {
					outdoors = true;
				} else {
					outdoors = false;
				}
			} else {
				if (beaconList.size() == 0 && !isWithinFloor(location)) {
					outdoors = true;
				} else if (beaconList.size() == 0 && isWithinFloor(location)) {
					outdoors = false;
				} else if (beaconList.size() != 0 && !isWithinFloor(location)) {
					outdoors = true;
				} else {
					outdoors = false;
				}
			}

			
		}
		return outdoors;
	}

	private boolean isWithinFloor(Location location) {
		if (location != null) {
			if (mPolygon != null) {
				// Polygon points are built as (latitude, longitude), matching the order used in
				// getFloorId.
				if (mPolygon.contains(new Point(location.getLatitude(), location.getLongitude()))) {

					return true;
				} else {
					// Side effect: leaving the polygon resets mFloorId. A later floor detection
					// then counts as a change and fires floorChanged again. A null location or
					// polygon returns false without this reset.
					mFloorId = 0;
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Checks for each {@link com.zaldetor.sdk.components.Transmitter} if it has timed out or not.
	 * This function is called every 100ms (THREAD_DELAY_IN_MILIS)
	 * 
	 */
	private void checkTimeouts() {
        // Everything below runs on the timeout timer thread every 100 ms. The floor is resolved
        // from a snapshot before the loop, because getFloorId can replace mCurrentFloorplan,
        // mVenue and mPolygon, and the navigation filter and the outdoors decision below must both
        // see those updated values.
        Iterator<Map.Entry<String, Transmitter>> entries = mTransmitters.entrySet().iterator();
        float sumDistance = 0.0f;
        IFBeacon forNavigation = null;
        List<Transmitter> list = new ArrayList<Transmitter>();
        List<Transmitter> listTot = new ArrayList<Transmitter>(mTransmitters.values());
        // Must run before ifOutdoors so that mPolygon belongs to the floor chosen in this pass.
        int floorId = getFloorId(listTot);
        // The strongest transmitter is taken before any removals in this pass, so a transmitter
        // that times out below can still decide the outdoors result.
        String sticky = getStrongestTransmitter().trim();
        while (entries.hasNext()) {
            Map.Entry<String, Transmitter> thisEntry = entries.next();

            Transmitter transmitter = thisEntry.getValue();

            String key = transmitter.getIdentifier();

            // Find listeners fire once: the listener is removed right after it is called, and a
            // new one must be added to hear the transmitter again.
            if (mAppearWithKeyList.containsKey(key)) {
                mAppearWithKeyList.get(key).call();
                mAppearWithKeyList.remove(key);
            }

            if (mMonitorList.containsKey(key)) {
                mMonitorList.get(key).getInfo(key, (int) transmitter.getRssi(), transmitter, false);
            }
            
            // A transmitter that qualifies for navigation is never timed out in this pass. The
            // else branch holds both stale transmitters and ones on another floor, but only those
            // with a timeout above BEACON_TIMEOUT are dropped.
            if (ifBeaconIsForNavigation(transmitter, floorId)) {
                sumDistance += transmitter.getDistanceForAlgorithm();
                list.add(transmitter);
                if (transmitter.isNear()) {
                    forNavigation = transmitter.getBeacon();
                    for (OnIsNearbyListener near : mNearbyList) {
                            near.onReach(transmitter.getIdentifier(), (int) transmitter.getRssi());
                    }
                }
            } else {
                if (transmitter.getTimeout() > BEACON_TIMEOUT) {
                    // Removing while iterating is allowed because ConcurrentHashMap iterators are
                    // weakly consistent and never throw ConcurrentModificationException.
                    mTransmitters.remove(key);

                    if (mMonitorList.containsKey(key)) {
                        mMonitorList.get(key).getInfo(key, (int) transmitter.getRssi(), transmitter, true);
                    }
                    if (mTimeoutWithKeyList.containsKey(key)) {
                        mTimeoutWithKeyList.get(key).onTimeout(key);
                    }

                    for (OnTransmitterLostListener timeoutListener : mTimeoutList) {
                            timeoutListener.onTimeout(key);
                    }
                    for (OnTransmitterCountChangedListener listener : mCountList) {
                        List<Transmitter> transmitterList = new ArrayList<Transmitter>(mTransmitters.values());
                        listener.beaconList(transmitterList);
                    }
                }
            }
        }

        // The result is kept in the public mOutdoors so that addOnFloorChangedListener can replay
        // the state later.
        mOutdoors = ifOutdoors(mLocation, sticky, list);
        
        if (mOutdoors) {
            if (mOnLeave != null) {
                mOnLeave.outdoors(true);
            }
            mCurrentFloorplan = null;
            mFloorId = 0;
        } else {

            // mFloorId changes only when a floorplan is loaded. floorChanged therefore fires once
            // per change of floor, and not again while the floor stays the same.
            if (floorId > 0) {
                if (mFloorId != floorId) {
                    if (mCurrentFloorplan != null) {
                    
                        mFloorId = floorId;
                   
                        if (mOnFloor != null) {
                            mOnFloor.floorChanged(mVenue, mCurrentFloorplan, TILE_URL
                                    + mCurrentFloorplan.getMapId() + TILE_URL_SUFIX);
                        }
                    }
                }
            }
        }
        
        // The loaded floorplan's id is reported in preference to the beacon-derived id. If no
        // floorplan is loaded, the value falls back to floorId, which may be 0.
        int fp = floorId;
        if (mCurrentFloorplan != null) {
            fp = mCurrentFloorplan.getFloorId();
        }
        
        if (null != mUpdater) {
              mUpdater.onListUpdate(sumDistance, list, forNavigation, mOutdoors, mLocation, 
                      fp, isWithinFloor(mLocation));
        }
            
    }

	/**
	 * A transmitter navigates only if all of these hold: its timeout is at most BEACON_TIMEOUT,
	 * its algorithm distance is above 0, it has a beacon on the chosen floor, the floor id is
	 * nonzero, and its RSSI is strictly above -95. For example, RSSI -95 is excluded and -94 is
	 * accepted.
	 */
	private boolean ifBeaconIsForNavigation(Transmitter transmitter, int floorId) {
	    if (transmitter.getTimeout() > BEACON_TIMEOUT
	            || transmitter.getDistanceForAlgorithm() <= 0) {
	        return false;
	    } else {
	        if (transmitter.getBeacon() != null
	                && transmitter.getBeacon().getFloorId() == floorId) {
	            if (transmitter.getBeacon().getFloorId() != 0) {
	                if ((int) transmitter.getRssi() > -95) {
	                    return true;
	                } else {
	                    return false;
	                }
	            } else {
	                return false;
	            }
	        }

	    }
	    return false;
	}

	/**
	 * Add a new listener monitor to a desired {@link android.bluetooth.BluetoothDevice}.
	 * After that each time the RSSI of the device change, the listener is updated.
	 * @param key Name of the device.
	 * @param listener OnMonitorTransmitterListener.
	 */
	public void addOnMonitorBeaconListener(String key, OnMonitorTransmitterListener listener) {
		mMonitorList.put(key, listener);
	}

	/**
	 * Adds a listener called when the number of transmitters changes.
	 * @param listener
	 */
	public void setOnTransmitterCountChangedListner(OnTransmitterCountChangedListener listener) {
		mCountList.add(listener);
	}

	/**
	 * Be aware of leaves from building
	 * @param key
	 * @param listener
	 */
	public void addOnLeaveBuildingListener(String key, OnLeaveBuildingListener listener) {
		// The key also marks a transmitter that forces the outdoors state in ifOutdoors. The most
		// recently added listener replaces mOnLeave, which is the one checkTimeouts calls.
		mOutdoorsListenerList.put(key, listener);
		mOutdoorsList.add(listener);
		this.mOnLeave = listener;
	}

	/**
	 * Adds a listener called when the given transmitter is found.
	 * @param key
	 * @param listener
	 */
	public void addOnTransmitterFindListener(String key, OnTransmitterFindListener listener) {
		mAppearWithKeyList.put(key, listener);
	}

	/**
	 * Adds a listener called when the given transmitter is lost.
	 * @param key
	 * @param listener
	 */
	public void addOnLostTransmitterListener(String key, OnTransmitterLostListener listener) {
		mTimeoutWithKeyList.put(key, listener);
	}

	/**
	 * Adds a listener called when a transmitter is near.
	 * @param listener
	 */
	public void addOnIsNearbyListener(OnIsNearbyListener listener) {
		mNearbyList.add(listener);
	}

	/**
	 * Removes a nearby listener.
	 * @param listener
	 */
	public void removeOnIsNearbyListener(OnIsNearbyListener listener) {
		mNearbyList.remove(listener);
	}

	/**
	 * Removes the leave building listener.
	 * @param key
	 */
	public void removeLeaveBuildingListener(String key) {
		mOutdoorsListenerList.remove(key);
		// Removes the oldest list entry whatever the key, and mOnLeave is cleared even if other
		// listeners remain.
		if (mOutdoorsList.size() > 0) {
			mOutdoorsList.remove(0);
		}
		this.mOnLeave = null;
	}

	/**
	 * Removes the find listener of the given transmitter.
	 * @param key
	 */
	public void removeOnTransmitterFindListener(String key) {
		mAppearWithKeyList.remove(key);
	}
	
	
	/**
	 * Sets the listener for transmitter list updates.
	 * @param _listener
	 */
    protected void setOnBeaconListUpdateListener(
            OnTransmitterListUpdate _listener) {
        this.mUpdater = _listener;
    }
    
    protected void removeOnBeaconListUpdateListener() {
        this.mUpdater = null;
    }

	/**
	 * Removes the lost listener of the given transmitter.
	 * @param key
	 */
	public void removeOnTransmitterLostListener(String key) {
		mTimeoutWithKeyList.remove(key);
	}

	/**
	 * Adds IN filter
	 * @param filter
	 */
	public void addFilteringIn(String filter) {
		mFilterInList.add(filter);
	}

	/**
	 * Adds OUT filter
	 * @param filter
	 */
	public void addFilteringOut(String filter) {
		mFilterOutList.add(filter);
	}


	public void clearFilteringIn() {
		mFilterInList.clear();
	}
	
	/**
	 * Get the venue id, but don't worry , you can get it later on the callbacks
	 *
	 *
	 * @return int.
	 */
	public int getVenueId() {
		if (mVenue != null){
			return mVenue.getVenueId();
		}

		return 0;
	}
	
	/**
	 * Clears the OUT filters
	 */
	public void clearFilteringOut() {
		mFilterOutList.clear();
	}

	/**
	 * Remove listener
	 */
	public void removeOnTransmitterCountChanged(OnTransmitterCountChangedListener listner) {
		mCountList.remove(listner);
	}

	/**
	 * Removes the monitor listener of the given transmitter.
	 */
	public void removeOnMonitorBeaconList(String key) {
		mMonitorList.remove(key);
	}

	/**
	 * Adds a listener called when any transmitter is lost.
	 */
	public void addOnTransmitterLost(OnTransmitterLostListener callback) {
		mTimeoutList.add(callback);
	}

	/**
	 * Removes a lost transmitter listener.
	 */
	public void removeOnTransmitterLost(OnTransmitterLostListener callback) {
		mTimeoutList.remove(callback);

	}

	/**
	 * Adds a callback that receives every raw scan result.
	 */
	public void addOnLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
		mLeScanCallbacks.add(callback);
	}

	/**
	 * Removes a raw scan callback.
	 */
	public void removeOnLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
		mLeScanCallbacks.remove(callback);
	}

	/**
	 * Sets the external beacon validator.
	 */
	public void setBeaconValidator(ValidateTransmitter validator) {
		mValidator = validator;
	}

	/**
	 * Removes the external beacon validator.
	 */
	public void removeBeaconValidator() {
		mValidator = null;
	}

	/**
	 * Picks the floor of the strongest transmitter whose beacon has a positive floor id.
	 * Transmitters without a beacon, or with floor 0, never win however strong they are. It also
	 * stores that RSSI in the static mMaxRssi.
	 */
	private int getFloorId(List<Transmitter> listTot) {
	    int floorId = 0;
        int rssi = -127;
        int venueId = 0;
        for (Transmitter transmitter : listTot) {
            if (transmitter.getRssi() > rssi) {

                if (transmitter.getBeacon() != null) {
                    IFBeacon beacon = transmitter.getBeacon();
                    if (beacon.getFloorId() > 0) {
                        
                        rssi = (int) transmitter.getRssi();
                        mMaxRssi = rssi;
                        floorId = beacon.getFloorId();
                        venueId = transmitter.getBeacon().getVenueId();
                    }
                }
            }
        }

        // The database is read only when the detected floor differs from mFloorId. Since mFloorId
        // is set in checkTimeouts, this reread repeats on each 100 ms tick until checkTimeouts
        // stores the floor.
        if (floorId > 0) {
            if (mFloorId != floorId) {
                DatabaseHandler handler = new DatabaseHandler(mContext);
                handler.openDatabaseForRead();
                mCurrentFloorplan = handler.getFloorPlan(floorId);
                mVenue = handler.getVenue(venueId);
                
                handler.closeDatabase();
                
                // Only outdoor venues keep a polygon, which makes isWithinFloor return false for
                // indoor venues.
                if (mVenue.isOutdoor()) {
                    mPolygon = mCurrentFloorplan.polygon;
                } else {
                    mPolygon = null;
                }
            }
        } else if (mLocation != null) {

            for (IFFloorPlan fp : mOutdoorFloors) {
                if (fp.polygon.contains(new Point(mLocation.getLatitude(),
                        mLocation.getLongitude()))) {
                    
                    floorId = fp.getFloorId();
                    mCurrentFloorplan = fp;
                    mPolygon = fp.polygon;
     
                    DatabaseHandler handler = new DatabaseHandler(mContext);
                    handler.openDatabaseForRead();
                    
                    mVenue = handler.getVenue(fp.getPlanId());
                    handler.closeDatabase();
                    break;
                }
            }
        }
        return floorId;
    }

	/**
	 * Adds a venue content listener and the venues it applies to.
	 * @param timePushListener
	 * @param venueList
	 */
	public void addOnVenueContentListener(OnVenueContentListener timePushListener,
			List<IFVenue> venueList) {
		
		mVenueContentList.add(timePushListener);
		
		for (IFVenue venue : venueList) {
			mVenueList.put(venue.getVenueId(), venue);
		}

	}

	/**
	 * Removes a venue content listener and clears the venues.
	 * @param timePushListener
	 */
	public void removeOnVenueContentListener(OnVenueContentListener timePushListener) {
		mVenueContentList.remove(timePushListener);
		// Removing any one content listener drops all registered venues, which stops venue content
		// for every listener.
		mVenueList.clear();
	}
	
	/**
	 * Sets the listener called when bluetooth is offline.
	 * @param offline
	 */
	public void setOfflineListener(BluetoothOffline offline) {
		mOffline = offline;
	}
	
	/**
	 * Removes the offline listener.
	 */
	public void removeOfflineListener() {
		mOffline = null;
	}

	public void removeOnFloorChangedListener(OnFloorChangedListener listener) {
		mOnFloor  = null;
	}

	public void addOnFloorChangedListener(OnFloorChangedListener listener) {
		mOnFloor  = listener;
		// Replays the current floor immediately to a new listener, but only while indoors with a
		// floorplan loaded.
		if (mFloorId != -9999) {
			if (!mOutdoors) {
				if (mCurrentFloorplan != null) {
					listener.floorChanged(mVenue,mCurrentFloorplan, TILE_URL + mCurrentFloorplan.getMapId() + TILE_URL_SUFIX);
				}
			} 
		}
	}
	
	public IFFloorPlan getCurrentFloorplan() {
	    return mCurrentFloorplan;
	}
	
	public String getCurrentTileUrl() {
		if (mCurrentFloorplan == null) return null;
		return TILE_URL + mCurrentFloorplan.getMapId() + TILE_URL_SUFIX;
	}

	public int getCurrentFloor() {
		return mFloorId;
	}

}
