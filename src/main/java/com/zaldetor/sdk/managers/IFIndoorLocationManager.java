package com.zaldetor.sdk.managers;

import android.content.Context;

import com.zaldetor.sdk.IfinitySDK;
import com.zaldetor.sdk.components.IFComparator;
import com.zaldetor.sdk.components.IFSquare;
import com.zaldetor.sdk.components.IFTransmitter;
import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFCoord;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.listeners.OnBeaconListUpdate;
import com.zaldetor.sdk.listeners.OnEnterAreaListener;
import com.zaldetor.sdk.listeners.OnFloorChangedListener;
import com.zaldetor.sdk.listeners.OnUserPositionChangedListener;
import com.zaldetor.sdk.models.IFDatabaseHandler;
import com.google.android.gms.maps.model.LatLng;
import com.sromku.polygon.Point;
import com.sromku.polygon.Polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton that turns beacon list updates from IFBluetoothManager into a smoothed position, a
 * current floor and a current area, and notifies the registered listeners.
 */
public class IFIndoorLocationManager {
	private static String TILE_URL = "http://geos.zone/maps/";
	private static final String TILE_URL_SUFIX = "/{z}/{x}/{y}.png";

	private static IFIndoorLocationManager mSharedInstance;
	private Context mContext;
	private boolean mFirstIteration = true;
	private double mCurrentLat;
	private double mCurrentLng;
	private int mContentId = 0;
	private int mAreaId;
	private int mPlaceId;
	private double mFilteredLat = 0.0;
	private double mFilteredLng = 0.0;
	private boolean mPositionUpdated;
	/**
	 * Share of each new raw position in the exponential filter in getCurrentPosition. For example,
	 * filtered 0.0 and raw 10.0 give 0.3 after one call.
	 */
	private static final double FILTERING_FACTOR = 0.03;
	/**
	 * A transmitter must be stronger than -101 before getFloorId picks its floor.
	 */
	private int mMaxRssi = -101;
	private String mAreaName = "";
	private String mContentName = "";
	private String mFloorLabel = "";
	/**
	 * -9999 means no floor has been loaded yet. addOnFloorChangedListener skips its initial
	 * callback while this holds.
	 */
	private int mCurrentFloor = -9999;
	private IFFloorPlan mCurrentFloorPlan;
	private List<IFArea> mAreaList;
	private List<IFContent> mContentList;
	private List<IFFloorPlan> mFloorplanList;
	private List<IFBeacon> mFloorbeaconList = new ArrayList<IFBeacon>();
	private List<OnUserPositionChangedListener> mPositionList = new ArrayList<OnUserPositionChangedListener>();
	private List<OnEnterAreaListener> mAreaListenerList = new ArrayList<OnEnterAreaListener>();
	private List<OnFloorChangedListener> mFloorListenerList = new ArrayList<OnFloorChangedListener>();

	/**
	 * Clear all the data of current instance of IFIndoorLocationManager
	 */
	public void clear() {
		mMaxRssi = -101;
		mAreaName = "";
		mContentName = "";
		mFloorLabel = "";
		mCurrentFloor = -9999;
		mCurrentFloorPlan = null;
		mAreaList = null;
		mContentList = null;
		mFloorplanList = null;
		mFloorbeaconList = new ArrayList<IFBeacon>();
		mPositionList = new ArrayList<OnUserPositionChangedListener>();
		mAreaListenerList = new ArrayList<OnEnterAreaListener>();
		mFloorListenerList = new ArrayList<OnFloorChangedListener>();
	}

	/**
	 * Singleton
	 * 
	 * @return Shared instance of IFIndoorLocationManager
	 */
	public static IFIndoorLocationManager getInstance() {
		if (mSharedInstance == null) {
			mSharedInstance = new IFIndoorLocationManager();
		}
		return mSharedInstance;
	}
	
	/**
	 * Empty constructor
	 */
	private IFIndoorLocationManager(){
	}

	/**
	 * Start indoor localization by registering for beacon list updates of the Bluetooth manager
	 * 
	 * @param context
	 *            Android Context object
	 */
	public void startManager(Context context) {
		mContext = context;
		IFBluetoothManager.getInstance().setOnBeaconListUpdateListener(onUpdate);
	}
	
	/**
	 * Stop indoor localization. Unregister handler which updates the position.
	 */
	public void stopManager(){
		IFBluetoothManager.getInstance().removeOnBeaconListUpdateListener();
	}
	
	private OnBeaconListUpdate onUpdate = new OnBeaconListUpdate() {
		@Override
		public void onListUpdate(float sumDistance, List<IFTransmitter> beaconList, IFBeacon stickBeacon) {
			// Updates with one transmitter or fewer are ignored. A non-null stickBeacon wins:
			// listeners get its coordinates unfiltered, and floor and area are not recalculated.
			if (beaconList.size() > 1) {
				if (stickBeacon != null) {
					for (OnUserPositionChangedListener l : mPositionList) {
						l.positionChanged(new LatLng(stickBeacon.getLatitude(), stickBeacon.getLongitude()));
					}
					return;
				}
				IFIndoorLocationManager.this.calculatePositionWithTrilateration(sumDistance, beaconList);
			}
		}
	};

	private void calculatePositionWithMINMAX(List<IFTransmitter> beaconList) {
		IFSquare intersecting = null;
		int i = 0;
		for (IFTransmitter it : beaconList) {
			IFBeacon b = it.getBeacon();
			if (i == 0) {
				intersecting = new IFSquare(b.getLongitude(), b.getLatitude(), it.getDistance());
				i++;
				continue;
			}
			IFSquare square = new IFSquare(b.getLongitude(), b.getLatitude(), it.getDistance());
			intersecting = square.intersect(intersecting);

		}
		if (intersecting != null) {
			mCurrentLat = intersecting.getCenter().latitude;
			mCurrentLng = intersecting.getCenter().longitude;
			mPositionUpdated = true;
			this.calculateFloor(beaconList);
			this.calculateZone(getCurrentPosition());
			for (OnUserPositionChangedListener l : mPositionList) {
				l.positionChanged(getCurrentPosition());
			}
		}
	}
	
	/**
	 * Return list of all floor plans that are available in current Place and are cached on device
	 * 
	 * @return List of Floorplan objects
	 */
	public List<IFFloorPlan> getFloorPlans() {
		return mFloorplanList;
	}

	private void calculatePositionWithROCRSSI(List<IFTransmitter> beaconList) {

	}

	private void trimTransmitters(List<IFTransmitter> beaconList) {
		beaconList.subList(9, beaconList.size()).clear();
	}
	
	private void sortTransmitters(List<IFTransmitter> beaconList){
		IFComparator comparator = new IFComparator();
		Collections.sort(beaconList,comparator);
	}

	/**
	 * The raw position is each beacon's coordinates weighted by its algorithm distance over
	 * sumDistance. For example, distances 3 and 1 with sum 4 give weights 0.75 and 0.25.
	 * Transmitters with no beacon or that have disappeared are skipped.
	 */
	private void calculatePositionWithTrilateration(float sumDistance, List<IFTransmitter> beaconList) {
		float tempCurrentLat = 0;
		float tempCurrentLng = 0;
		// Weighted average of the positions of visible beacons
		for (IFTransmitter it : beaconList) {
			if (it.getBeacon() != null && !it.hasDissapear()) {
				float weight = it.getDistanceForAlgorithm() / sumDistance;
				tempCurrentLat += it.getBeacon().getLatitude() * weight;
				tempCurrentLng += it.getBeacon().getLongitude() * weight;
			}
		}
		// Seeds the filter with the first result so smoothing does not start from 0,0.
		if (mFirstIteration) {
			mFilteredLat = tempCurrentLat;
			mFilteredLng = tempCurrentLng;
			mFirstIteration = false;
		}
		mPositionUpdated = true;
		// A raw latitude of exactly 0 counts as no position yet. The new value is taken and
		// listeners are notified without recomputing floor or zone.
		if (mCurrentLat == 0) {
			mCurrentLat = tempCurrentLat;
			mCurrentLng = tempCurrentLng;
			for (OnUserPositionChangedListener l : mPositionList) {
				l.positionChanged(getCurrentPosition());
			}
			return;
		}
		// A new raw position is accepted only if latitude or longitude is within 0.0002 degrees of
		// the previous one. Otherwise it is dropped, but mPositionUpdated is already set, so the
		// next getCurrentPosition still filters toward the old raw values.
		if (((mCurrentLat - tempCurrentLat) < 0.0002 && (mCurrentLat - tempCurrentLat) > -0.0002)
				|| ((mCurrentLng - tempCurrentLng) < 0.0002 && (mCurrentLng - tempCurrentLng) > -0.0002)) {
			mCurrentLat = tempCurrentLat;
			mCurrentLng = tempCurrentLng;
			// Floor must come before zone, because calculateZone compares area floors with
			// mCurrentFloor and reads the lists loaded by calculateFloor.
			this.calculateFloor(beaconList);
			this.calculateZone(getCurrentPosition());
			for (OnUserPositionChangedListener l : mPositionList) {
				l.positionChanged(getCurrentPosition());
			}
		}
	}

	/**
	 * Return current user position with application of filter for better accuracy
	 * 
	 * @return Current position in form of LatLng object
	 */
	public LatLng getCurrentPosition() {
		// Only the first call after a new raw position moves the filtered value 3 % toward it.
		// Later calls return the same value, so this getter changes state.
		if (mPositionUpdated) {
			mFilteredLat = mCurrentLat * FILTERING_FACTOR + mFilteredLat * (1.0 - FILTERING_FACTOR);
			mFilteredLng = mCurrentLng * FILTERING_FACTOR + mFilteredLng * (1.0 - FILTERING_FACTOR);
			mPositionUpdated = false;
		}
		LatLng p = new LatLng(mFilteredLat, mFilteredLng);
		return p;
	}

	public IFFloorPlan getCurrentFloorplan() {
		return mCurrentFloorPlan;
	}

	/**
	 * Return list of beacons on current floor
	 * 
	 * @return List of Ibeacon objects
	 */
	public List<IFBeacon> getBeaconsFromCurrentFloor() {
		return mFloorbeaconList;
	}

	/**
	 * The database is read only when the strongest transmitter's floor changes. Floor listeners
	 * then get the place ID, floor ID, label and a tile URL template ending in {z}/{x}/{y}.png.
	 */
	private void calculateFloor(List<IFTransmitter> transmitters) {
		int cFloor = getFloorId(transmitters);
		if (mCurrentFloor != cFloor) {
			mCurrentFloor = cFloor;
			IFDatabaseHandler db = new IFDatabaseHandler(mContext);
			mCurrentFloorPlan = db.getFloorPlan(mCurrentFloor);
			mPlaceId = mCurrentFloorPlan.getPlanId();
			mFloorplanList = db.getFloorplans(mPlaceId);
			mAreaList = db.getAreas(mPlaceId);
			mContentList = db.getContents();
			mFloorLabel = mCurrentFloorPlan.getLabel();
			for (OnFloorChangedListener ln : mFloorListenerList) {
				ln.floorChanged(mPlaceId,mCurrentFloor, mFloorLabel, TILE_URL + mCurrentFloorPlan.getMapId() + TILE_URL_SUFIX);
			}
		}
	}
	
	/**
	 * Return name of specified floor in current location
	 * 
	 * @param floorId ID of floor elevation
	 * @return Name of specified floor as a String
	 */
	public String getFloorLabel(int floorId){
		IFDatabaseHandler db = new IFDatabaseHandler(mContext);
		return db.getFloorLabel(floorId);
	}

	public String getAreaName() {
		return mAreaName;
	}

	/**
	 * Return url template of map tiles for the user's current floor.
	 * 
	 * @return Url to tile source (String)
	 */
	public String getCurrentTileUrl() {
		// Builds the URL from the SDK web address rather than TILE_URL. It needs a floor plan to
		// have been loaded.
		return IfinitySDK.getWebAddress() + "maps/" + mCurrentFloorPlan.getMapId() + TILE_URL_SUFIX;
	}

	
	/**
	 * Return id of user's current floor
	 * 
	 * @return Integer value of floor id
	 */
	public int getCurrentFloor() {
		return mCurrentFloor;
	}

	/**
	 * Every area whose polygon contains the position and which lies on the current floor is
	 * checked. A listener fires only when the area name differs from the current one, so staying
	 * inside an area raises no repeat events. Leaving an area does not reset the name.
	 */
	private void calculateZone(LatLng p) {
		List<IFArea> areaList = this.getAreas();
		for (IFArea a : areaList) {
			ArrayList<IFCoord> coordList = a.getCoords();
			Polygon.Builder polygonBuilder = new Polygon.Builder();
			for (IFCoord c : coordList) {
				// Vertices are built as (lat, lng), the same order as the user point below.
				polygonBuilder.addVertex(new Point(c.mLat, c.mLng));
			}
			Polygon polygon = polygonBuilder.build();
			Point userPosition = new Point(p.latitude, p.longitude);

			if (polygon.contains(userPosition) && mCurrentFloor == a.getFloorId()
					&& !mAreaName.equals(a.getName())) {
				mAreaName = a.getName();
				mAreaId = a.getAreaId();
				if (mContentList != null) {
					// The first content with a matching area ID wins, and no match gives ID 0 and
					// an empty name. An empty content list keeps the previous content.
					for (IFContent c : mContentList) {
						if (c.getAreaID() == a.getAreaId()) {
							mContentId = c.getContentId();
							mContentName = c.getName();
							break;
						} else {
							mContentId = 0;
							mContentName = "";
						}
					}
				}
				for (OnEnterAreaListener ln : mAreaListenerList) {
					ln.areaChanged(mAreaName, a.getAreaId(), mContentId, mContentName);
				}
			}
		}
	}

	/**
	 * Return list of all areas available in current facility
	 * 
	 * @return Collection of Areas
	 */
	public List<IFArea> getAreas(){
		return mAreaList;
	}

	/**
	 * Returns the floor of the transmitter with the strongest RSSI above -101, or -1 if none has a
	 * beacon. A stronger transmitter with no beacon still raises the threshold but keeps the
	 * earlier floor. The RSSI is truncated to int.
	 */
	private int getFloorId(List<IFTransmitter> transmitterList) {
		int floorId = -1;
		int z = -101;
		// Floor of the transmitter with the strongest signal
		for (IFTransmitter i : transmitterList) {
			if (i.getRssi() > z) {
				z = (int) i.getRssi();
				mMaxRssi = z;
				if (i.getBeacon() != null){
					floorId = i.getBeacon().getFloorId();
				}
			}
		}
		return floorId;
	}
	
	/**
	 * Return name of content that user is currently in
	 * 
	 * @return The name of a content (String)
	 */
	public String getContentName(){
		return mContentName;
	}
	
	/**
	 * Return id of content that user is currently in
	 * 
	 * @return The id of a content (integer)
	 */
	public int getContentId(){
		return mContentId;
	}
	
	/**
	 * Return id of floor that user is currently on
	 * 
	 * @return Id of a floor
	 */
	public int getCurrentFloorId(){
		return mCurrentFloor;
	}

	/**
	 * Register event handler for user position changes
	 * 
	 * @param listener Created lister for user's position
	 */
	public void addOnUserPositionChanged(OnUserPositionChangedListener listener) {
		mPositionList.add(listener);
	}

	/**
	 * Register event handler for user area entering event
	 * 
	 * @param listener Created lister for area entering event
	 */
	public void addOnEnterAreaListener(OnEnterAreaListener listener) {
		mAreaListenerList.add(listener);
		// A new listener gets the current state at once. Before any area is entered, that means an
		// empty name and zero IDs.
		listener.areaChanged(mAreaName, mAreaId, mContentId, mContentName);
	}

	/**
	 * Register event handler for user floor changing event
	 * 
	 * @param listener Created lister for floor change 
	 */
	public void addOnFloorChangedListener(OnFloorChangedListener listener) {
		mFloorListenerList.add(listener);
		// The current floor is replayed only once one has been loaded.
		if (mCurrentFloor != -9999) {
			listener.floorChanged(mCurrentFloorPlan.getPlanId(), mCurrentFloorPlan.getFloorId(), mCurrentFloorPlan.getLabel(),
					TILE_URL + mCurrentFloorPlan.getMapId() + TILE_URL_SUFIX);
		}
	}
	
	/**
	 * Unregister event handler for user position changes
	 * 
	 * @param listener Created listener for user position change
	 */
	public void removeOnUserPositionChanged(OnUserPositionChangedListener listener){
		mPositionList.remove(listener);
	}
	
	/**
	 * Unregister event handler for user area entering event
	 * 
	 * @param listener Created listener for area entering event
	 */
	public void removeEnterAreaListener(OnEnterAreaListener listener){
		mAreaListenerList.remove(listener);
	}
	
	/**
	 * Unregister event handler for user floor changing event
	 * 
	 * @param listener Created listener for floor change event
	 */
	public void removeOnFloorChangedListener(OnFloorChangedListener listener){
		mFloorListenerList.remove(listener);
	}
}
