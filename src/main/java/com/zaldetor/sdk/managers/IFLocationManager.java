package com.zaldetor.sdk.managers;

import android.location.Location;

import com.zaldetor.sdk.generated.IFNode;
import com.zaldetor.sdk.listeners.OnQueryRoute;
import com.zaldetor.sdk.listeners.OnTargetReachListener;
import com.zaldetor.sdk.listeners.OnUserPositionChangedListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton that snaps positions onto a node route and tracks the next node, the bearing and
 * distance to it, and arrival at the last node.
 */
public class IFLocationManager {
	private static IFLocationManager mSharedInstance;
	private double mFTo = 0.0;
	private double mFFrom = 0.0;
	private PolylineOptions mPolylineOptions;
	private int mDirection;
	private int mDistanceBetween;
	private List<IFNode> mNodeList;
	private int mNextNode = 0;
	private LatLng mFixedMarker;
	private double mDistanceToNextNode;
	private boolean mNavigatingFinished = false;
	private boolean mReroute = false;
	private List<OnUserPositionChangedListener> mPositionListenerList = new ArrayList<OnUserPositionChangedListener>();
	private OnTargetReachListener mTargetReach;
	private OnQueryRoute mListener;

	/**
	 * Singleton
	 * 
	 * @return Shared instance of IFLocationManager
	 */
	public static IFLocationManager getInstance() {
		if (mSharedInstance == null) {
			mSharedInstance = new IFLocationManager();
		}
		return mSharedInstance;
	}
	
	/**
	 * Return distance to next node on route
	 * 
	 * @return Double value of distance in meters
	 */
	public double getDistanceToNextNode() {
		return mDistanceToNextNode;
	}
	
	/**
	 * Set a specified list of nodes to track user position on (for example to implement own query of route to destination). 
	 * 
	 * @param nodes Collection of nodes that the user is tracking on his way to destination point
	 */
	public void startNavigation(List<IFNode> nodes) {
		// Stores the caller's list itself, not a copy. The next node and the snapped marker are
		// not reset.
		mNodeList = nodes;
	}
	
	/**
	 * Query for specified route according with used params and set it to navigate through
	 * 
	 * @param params Required parameters for route query. Given in String form
	 * @param _listener Listener for result of query: onSuccess and onError
	 */
	public void queryRoute(HashMap<String, String> params, OnQueryRoute _listener) {
		// The route is fetched through IFDataManager and read back from getNodes. A null or
		// one-node result is reported as an error, but a one-node list still replaces the route.
		// Without a listener, the result is stored silently.
		mListener = _listener;
		IFDataManager dataManager = IFDataManager.getInstance();
		dataManager.queryRoute(params);
		mNodeList = dataManager.getNodes();
		if (mNodeList == null) {
			if (mListener != null)
				mListener.onError("Path too short!");
			return;
		}
		if (mListener != null) {
			if (mNodeList.size() > 1)
				mListener.onSuccess(mNodeList);
			else
				mListener.onError("Path too short!");
		}
	}
	
	/**
	 * Return if user has completed navigation on given route
	 * 
	 * @return Boolean is finished navigation or not
	 */
	public boolean ifNavigatingFinished() {
		return mNavigatingFinished;
	}
	
	private void distanceFromRoute(LatLng currentPos, LatLng routePos) {
		float[] distance = new float[2];
		Location.distanceBetween(currentPos.latitude, currentPos.longitude, routePos.latitude, routePos.longitude,
				distance);
		// The position counts as off the route when the raw and snapped positions are 4 meters or
		// more apart.
		if (distance[0] >= 4) {
			mReroute = true;
		} else {
			mReroute = false;
		}
	}
	
	/**
	 * Return description of the next navigation point (node) on the route
	 * 
	 * @return String formatted description of a node
	 */
	public String getNodeDescription() {
		// A description equal to the text "null" means there is none.
		if (!mNodeList.get(mNextNode).getDescription().equals("null")) {
			return "Uwaga, " + mNodeList.get(mNextNode).getDescription();
		} else {
			return "";
		}
	}
	
	/**
	 * Return options to draw currently used route aka PolylineOptions for current floor only. Automatically calculates user position in case of small errors in positioning.
	 * 
	 * @param currentPos Current position of a user in form of a LatLng object
	 * @param floorId Elevation of floor that user is currently on
	 * @return Polyline Options object showing route on the current floor.
	 */
	public PolylineOptions getCurrentRoute(LatLng currentPos, int floorId) {
		// Needs a route of at least two nodes. Snapping comes first because arrival, the next node
		// and the polyline all use mFixedMarker and mNextNode. The target listener fires on every
		// call made within 1 m of the last node.
		mPolylineOptions = new PolylineOptions();
		snapToRoute(currentPos, mNodeList);
		distanceFromRoute(currentPos, mFixedMarker);
		if (!isWithinRadius(mFixedMarker,
				new LatLng(mNodeList.get(mNodeList.size() - 1).getLat(), mNodeList.get(mNodeList.size() - 1).getLng()))) {
			mNavigatingFinished = true;
			if (mTargetReach != null)
				mTargetReach.onTargetReach();
		} else {
			mNavigatingFinished = false;
		}

		int realNextNode;
		// When the snapped point is within 1 m of the next node, the bearing aims at the following
		// node, except at the last node.
		if (!isWithinRadius(mFixedMarker,
				new LatLng(mNodeList.get(mNextNode).getLat(), mNodeList.get(mNextNode).getLng()))) {
			if (mNextNode != mNodeList.size() - 1){
				realNextNode = mNextNode + 1;
			}else{
				realNextNode = mNextNode;
			}
		} else {
			realNextNode = mNextNode;
		}
		// The polyline holds the nodes on floorId, plus the last node when the second-to-last is
		// on floorId. For example, with floors 1,1,2, floor 1 draws nodes 0, 1 and 2. The bearing
		// and distance are computed once, on the first pass.
		for (int i = 0; i < mNodeList.size() - 1; i++) {
				if (i == 0) {
					this.getDirectionAndDistance(mFixedMarker,
							new LatLng(mNodeList.get(realNextNode).getLat(), mNodeList.get(realNextNode).getLng()));
					if(mNodeList.get(i).getFloorId() == floorId)
						mPolylineOptions.add(new LatLng(mNodeList.get(i).getLat(), mNodeList.get(i).getLng()));
				}else if(mNodeList.get(i).getFloorId() == floorId){
					mPolylineOptions.add(new LatLng(mNodeList.get(i).getLat(), mNodeList.get(i).getLng()));
				}
				if (i == mNodeList.size() - 2 && mNodeList.get(i).getFloorId() == floorId) {
					mPolylineOptions.add(new LatLng(mNodeList.get(i + 1).getLat(), mNodeList.get(i + 1).getLng()));
				}
		}
		mPolylineOptions.width(5).zIndex(6);
		return mPolylineOptions;
	}

	public boolean ifReroute() {
		return false;
	}

	/**
	 * Returns false when the points are closer than 1 meter
	 */
	private boolean isWithinRadius(LatLng currentPos, LatLng to) {
		float[] distance = new float[2];

		Location.distanceBetween(currentPos.latitude, currentPos.longitude, to.latitude, to.longitude, distance);
		if (distance[0] < 1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * snap a point to a route; there's distances from line and from line edge
	 * points
	 **/

	private void snapToRoute(LatLng pXy, List<IFNode> aXys) {
		// Gets the lowest of the distances to the nodes.
		float minDist = 0;
		int iNextNode = 0;
		if (aXys.size() > 1) {
			for (int n = 1; n < aXys.size(); n++) {
				double dDistance;
				// Segments with equal latitudes use the latitude difference as the distance.
				if (aXys.get(n).getLat() != aXys.get(n - 1).getLat()) {
					// Distance to the segment's line y = m * x + b
					double m = (aXys.get(n).getLng() - aXys.get(n - 1).getLng())
							/ (aXys.get(n).getLat() - aXys.get(n - 1).getLat());
					double b = aXys.get(n).getLng() - m * aXys.get(n).getLat();
					dDistance = Math.abs(m * pXy.latitude + b - pXy.longitude) / Math.sqrt(m * m + 1.0);
				} else {
					dDistance = Math.abs(pXy.latitude - aXys.get(n).getLat());
				}
				// route segment mag2
				double rl2 = Math.pow(aXys.get(n).getLng() - aXys.get(n - 1).getLng(), 2.0)
						+ Math.pow(aXys.get(n).getLat() - aXys.get(n - 1).getLat(), 2.0);
				// mag2 distance to node B
				double ln2 = Math.pow(aXys.get(n).getLng() - pXy.longitude, 2.0)
						+ Math.pow(aXys.get(n).getLat() - pXy.latitude, 2.0);
				// mag2 distance to node A
				double lnm12 = Math.pow(aXys.get(n - 1).getLng() - pXy.longitude, 2.0)
						+ Math.pow(aXys.get(n - 1).getLat() - pXy.latitude, 2.0);
				double dDistance2 = Math.pow(dDistance, 2.0);
				// Inside the segment, the two along-segment squares sum to at most its squared
				// length. A larger sum means the projection falls beyond an end.
				double calcrl2 = ln2 - dDistance2 + lnm12 - dDistance2;
				// Projection falls outside the segment: use the nearer end point
				if (calcrl2 > rl2) {
					dDistance = Math.sqrt(Math.min(ln2, lnm12));
				}
				if (n == 1 || minDist > dDistance) {
					if (calcrl2 > rl2) {
						if (lnm12 < ln2) {
							mFTo = 0.0;
							mFFrom = 1.0;
						} else {
							mFFrom = 0.0;
							mFTo = 1.0;
						}
					} else {
						// For example, A=(0,0), B=(2,0), p=(1,1) gives distance 1, rl2 4, ln2 =
						// lnm12 = 2 and mFTo 0.5.
						mFTo = Math.sqrt(lnm12 - dDistance2) / Math.sqrt(rl2);
						mFFrom = Math.sqrt(ln2 - dDistance2) / Math.sqrt(rl2);
					}
					minDist = (float) dDistance;
					iNextNode = n;
					this.mNextNode = iNextNode;
				}
			}

			double deltaLat = aXys.get(iNextNode - 1).getLat() - aXys.get(iNextNode).getLat();
			double deltaLng = aXys.get(iNextNode - 1).getLng() - aXys.get(iNextNode).getLng();

			// The snapped point is the start node plus mFTo of the segment, and 0 or 1 clamps it
			// to an end. In the example it is (1,0).
			double fixedLat = aXys.get(iNextNode - 1).getLat() - deltaLat * mFTo;
			double fixedLng = aXys.get(iNextNode - 1).getLng() - deltaLng * mFTo;

			mFixedMarker = new LatLng(fixedLat, fixedLng);
			// Listeners get the snapped point on every snap.
			for (OnUserPositionChangedListener o : mPositionListenerList) {
				o.positionChanged(mFixedMarker);
			}
		}
	}

	/**
	 * Return the last position snapped to the route
	 **/
	public LatLng getFixedPosition() {
		return mFixedMarker;
	}
	
	/**
	 * Return valid fixed position of a user on the current route
	 * 
	 * @param currentPos Current position of a user in form of a LatLng object
	 * @param nodes Not used; the route set by startNavigation or queryRoute is used
	 * @return Returned position of a user on a route as a LatLng object
	 */
	public LatLng getFixedPosition(LatLng currentPos, List<IFNode> nodes) {
		// Same steps as getCurrentRoute, without building a polyline.
		snapToRoute(currentPos, mNodeList);
		distanceFromRoute(currentPos, mFixedMarker);
		if (!isWithinRadius(mFixedMarker,
				new LatLng(mNodeList.get(mNodeList.size() - 1).getLat(), mNodeList.get(mNodeList.size() - 1).getLng()))) {
			mNavigatingFinished = true;
			if (mTargetReach != null)
				mTargetReach.onTargetReach();
		} else {
			mNavigatingFinished = false;
		}

		int realNextNode;
		if (!isWithinRadius(mFixedMarker,
				new LatLng(mNodeList.get(mNextNode).getLat(), mNodeList.get(mNextNode).getLng()))) {
			if (mNextNode != mNodeList.size() - 1)
				realNextNode = mNextNode + 1;
			else
				realNextNode = mNextNode;
		} else {
			realNextNode = mNextNode;
		}

		this.getDirectionAndDistance(mFixedMarker, new LatLng(mNodeList.get(realNextNode).getLat(),
				mNodeList.get(realNextNode).getLng()));
		return mFixedMarker;
	}
	
	private void getDirectionAndDistance(LatLng currentPos, LatLng to){
		Location start = new Location("start");
		start.setLatitude(currentPos.latitude);
		start.setLongitude(currentPos.longitude);
	    Location nextNode = new Location("nextnode");
	    nextNode.setLatitude(to.latitude);
	    nextNode.setLongitude(to.longitude);
	    // bearingTo gives degrees east of true north in -180..180, truncated to int. The distance
	    // is in meters, and mDistanceBetween truncates it.
	    mDirection = (int) start.bearingTo(nextNode);
	    mDistanceToNextNode = start.distanceTo(nextNode);
	    mDistanceBetween = (int) mDistanceToNextNode;
	}
	
	/**
	 * Return current direction to the specified node
	 * 
	 * @return Returns direction in degrees
	 */
	public int getDirection(){
		return mDirection;
	}
	
	/**
	 * Return current distance to the next node
	 * 
	 * @return Returns distance in meters
	 */
	public int getDistance(){
		return mDistanceBetween;
	}

	/**
	 * Register listener for changes in user position on given route
	 * 
	 * @param listener Created lister for user's position
	 */
	public void addOnUserPositionChanged(OnUserPositionChangedListener listener) {
		mPositionListenerList.add(listener);
	}
	
	/**
	 * Unregister listener for changes in user position on given route
	 * 
	 * @param listener Already created listener for user position
	 */
	public void removeOnUserPositionChanged(OnUserPositionChangedListener listener) {
		mPositionListenerList.remove(listener);
	}

	/**
	 * Listener for event on reaching target of current route
	 * 
	 * @param listener Created lister for event when the user has reached target point
	 */
	public void setOnTargetReachListener(OnTargetReachListener listener) {
		mTargetReach = listener;
	}

	/**
	 * Unregister listener for event on reaching target of current route (when user completed path and reached destination)
	 * 
	 */
	public void removeOnTargetReachListener() {
		mTargetReach = null;
	}

}
