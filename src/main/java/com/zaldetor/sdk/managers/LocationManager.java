/*
 * Turns a raw position into a point snapped onto a route of IFNode points and derives from it the
 * next node, the bearing and distances to it, a reroute flag, arrival and the floor the route goes
 * to next. It also passes compass headings on to a listener. startNavigation must store the nodes
 * first. Then getFixedPosition or getCurrentRoute runs snapToRoute, which sets mFixedMarker and
 * mNextNode. Later steps read those two fields, so they depend on snapToRoute running first.
 * setCompassType must come before setOnHeadingChangedListener, because the compass source is
 * chosen from mCompassType when the listener is set.
 */
package com.zaldetor.sdk.managers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import com.zaldetor.sdk.components.GyroHelper;
import com.zaldetor.sdk.generated.IFNode;
import com.zaldetor.sdk.listeners.OnDistanceListener;
import com.zaldetor.sdk.listeners.OnHeadingChangedListner;
import com.zaldetor.sdk.listeners.OnQueryRoute;
import com.zaldetor.sdk.listeners.OnTargetReachListener;
import com.zaldetor.sdk.listeners.OnUserPositionChangedListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LocationManager implements SensorEventListener {

    /**
     * Multiplier that converts nanosecond sensor timestamps to seconds.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;
    private final float[] deltaRotationVector = new float[4];
    private float timestamp;
    private static final double EPSILON = 0.00001;
    /**
     * Single shared instance, so route, listeners and snap state are common to all callers.
     */
    private static LocationManager mSharedInstance;
    static GyroHelper gyro;
    /**
     * Fractions along the nearest segment set by snapToRoute: mFTo runs from 0 at vertex n-1 to 1
     * at vertex n, and mFFrom measures from the other end.
     */
    private double mFTo = 0, mFFrom = 0;
    private PolylineOptions mPolylineOptions;
    private List<IFNode> mNodeList;
    /**
     * 0 selects the platform orientation sensor; any other value starts GyroHelper instead.
     */
    private int mCompassType;
    private int mDirection;
    /**
     * Integer-truncated copy of mDistanceToNextNode, in metres.
     */
    private int mDistanceBetween;
    private int mDistance;
    private int mStartBearing;
    private SensorManager mSensorManager;
    /**
     * Last snapped position; stays null until snapToRoute runs on a route with at least two nodes.
     */
    private LatLng mFixedMarker;
    private double mTotalDistance;
    private double mDistanceToNextNode;
    /**
     * -1 when the route has no later floor after the current one; left unchanged when the current
     * floor is not on the route.
     */
    private int mNextFloorId;
    private boolean mReroute = false;
    private List<OnUserPositionChangedListener> mPositionListenerList = new ArrayList<>();
    private OnTargetReachListener mTargetReach;
    private OnQueryRoute mListener;
    private Sensor mRotation;
    private Sensor mMagnetometer;
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    /**
     * Together with mCompassHist and mCompassHistSum, forms a sliding window of angles in radians
     * with running sine and cosine sums for averageAngle.
     */
    private int mHistoryMaxLength = 20;
    private OnHeadingChangedListner mHeadingListener;
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];
    private float mCurrentDegree = 0f;
    private LinkedList<Float> mCompassHist = new LinkedList<>();
    private float[] mCompassHistSum = new float[]{0.0f, 0.0f};
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private List<OnDistanceListener> mDistanceListenerList = new ArrayList<>();
    private boolean mNavigatingFinished = false;
    /**
     * After a snap, this is the end vertex of the nearest segment, so it lies between 1 and
     * size-1.
     */
    private int mNextNode = 0;
    float[] mGravity;
    float[] mGeomagnetic;


    /**
     * Created lazily on first call; later calls return the same object.
     */
    public static LocationManager getInstance() {
        if (mSharedInstance == null) {
            mSharedInstance = new LocationManager();
        }
        return mSharedInstance;
    }

    public double getDistanceToNextNode() {
        return mDistanceToNextNode;
    }

    /**
     * Keeps the caller's list itself; mNextNode, mFixedMarker and the flags keep whatever values
     * an earlier route left.
     */
    public void startNavigation(List<IFNode> nodes) {
        mNodeList = nodes;
    }

    public boolean ifNavigatingFinished() {
        return mNavigatingFinished;
    }

    public void setStartBearing(int bearing) {
        mStartBearing = bearing;
    }

    /**
     * Sets mReroute when the raw position is 4 m or more from its snapped point; leaves the flag
     * unchanged if either point is null.
     */
    private void distanceFromRoute(LatLng currentPos, LatLng routePos) {
        float[] distance = new float[2];
        if (currentPos != null && routePos != null) {
            Location.distanceBetween(currentPos.latitude, currentPos.longitude, routePos.latitude, routePos.longitude, distance);
            if (distance[0] >= 4) {
                mReroute = true;
            } else {
                mReroute = false;
            }

        }
    }

    /**
     * Reads the description of the current mNextNode and adds a fixed prefix to it; an empty
     * description gives an empty string.
     */
    public String getNodeDescription() {
        if (!mNodeList.get(mNextNode).getDescription().equals("")) {
            return "Uwaga, " + mNodeList.get(mNextNode).getDescription();
        }
        return "";

    }

    public PolylineOptions getCurrentRoute(LatLng currentPos, int currentFloor) {
        mPolylineOptions = new PolylineOptions();
        int nextNode;
        int size = mNodeList.size();
        if (mNodeList != null) {
            snapToRoute(currentPos, mNodeList);

        }

        if (currentPos != null && mFixedMarker != null) {
            distanceFromRoute(currentPos, mFixedMarker);

        }

        // isWithinRadius returns false under 3 m, so navigation counts as finished once the
        // snapped point is within 3 m of the last node, and the target listener fires on every
        // such call.
        if (!isWithinRadius(mFixedMarker, new LatLng(mNodeList.get(size - 1).getLat(), mNodeList.get(size - 1).getLng()))) {
            mNavigatingFinished = true;
            if (mTargetReach != null) {
                mTargetReach.onTargetReach();
            }

        } else {
            mNavigatingFinished = false;
        }

        // Targets the following node once the snapped point is within 3 m of mNextNode, unless it
        // is the last one. Example: with 5 nodes, mNextNode 2 and the point 1.5 m from node 2,
        // nextNode becomes 3.
        if (mNextNode < size) {
            if (!isWithinRadius(mFixedMarker, new LatLng(mNodeList.get(mNextNode).getLat(), mNodeList.get(mNextNode).getLng()))) {
                if (mNextNode != size - 1) {
                    nextNode = mNextNode + 1;
                } else {
                    nextNode = mNextNode;
                }

            } else {
                nextNode = mNextNode;
            }
        } else {
            nextNode = mNextNode;
        }
        // Adds nodes 0 to size-2 that lie on currentFloor, and adds the last node when node size-2
        // is on that floor. The bearing is computed once, at i == 0, so a one-node route leaves it
        // unchanged.
        for (int i = 0; i < size - 1; i++) {
            if (i == 0) {
                getDirectionAndDistance(mFixedMarker, new LatLng(mNodeList.get(nextNode).getLat(), mNodeList.get(nextNode).getLng()));
                if (mNodeList.get(i).getFloorId() == currentFloor) {
                    mPolylineOptions.add(new LatLng(mNodeList.get(i).getLat(), mNodeList.get(i).getLng()));
                }
            } else {
                if (mNodeList.get(i).getFloorId() == currentFloor) {
                    mPolylineOptions.add(new LatLng(mNodeList.get(i).getLat(), mNodeList.get(i).getLng()));
                }
            }

            if (i == size - 2) {
                if (mNodeList.get(i).getFloorId() == currentFloor) {
                    mPolylineOptions.add(new LatLng(mNodeList.get(i + 1).getLat(), mNodeList.get(i + 1).getLng()));
                }
            }

        }

        // Finds the first floor that differs after the first node on currentFloor. Example: floors
        // [1,1,2,3] on floor 1 give 2, and on floor 3 they give -1.
        boolean floorCheck = false;
        for (int i = 0; i < size; i++) {
            IFNode n = mNodeList.get(i);
            if (n.getFloorId() == currentFloor) {
                floorCheck = true;
                mNextFloorId = -1;
            }
            if (floorCheck) {
                if (n.getFloorId() != currentFloor) {
                    mNextFloorId = n.getFloorId();
                    break;
                }
            }
        }


        // Line width 5 pixels, drawn above overlays with a lower z-index.
        mPolylineOptions.width(5).zIndex(6);
        return mPolylineOptions;
    }

    public int getNextFloorId() {
        return mNextFloorId;
    }

    public boolean ifReroute() {
        return mReroute;
    }

    /**
     * Returns true when the points are 3 m or more apart, and false when they are closer or when
     * either point is null.
     */
    private boolean isWithinRadius(LatLng currentPos, LatLng to) {

        float[] distance = new float[2];
        if (currentPos != null && to != null) {
            Location.distanceBetween(currentPos.latitude, currentPos.longitude, to.latitude, to.longitude, distance);

            if (distance[0] < 3) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats latitude and longitude as flat x and y and finds the segment closest to pXy. With
     * fewer than two nodes, nothing changes and no listener is called.
     */
    private void snapToRoute(LatLng pXy, List<IFNode> aXys) {
        int n;
        float minDist = 0;
        int i = 0;

        if (aXys.size() > 1) {
            for (n = 1; n < aXys.size(); n++) {
                double dist;


                // A segment with equal latitudes is the line lat = const, so its distance is just
                // the latitude difference.
                if (aXys.get(n).getLat() != aXys.get(n-1).getLat()) {

                    // distance from the line lng = a * lat + b through the segment
                    double a = (aXys.get(n).getLng() - aXys.get(n - 1).getLng()) / (aXys.get(n).getLat() - aXys.get(n - 1).getLat());
                    double b = aXys.get(n).getLng() - a * (aXys.get(n).getLat());
                    dist = Math.abs(a * pXy.latitude + b - pXy.longitude) / Math.sqrt(a * a + 1);
                } else {
                    dist = Math.abs((pXy.latitude - (aXys.get(n).getLat())));
                }


                // rl2 is the squared segment length, and ln2 and lnm12 are the squared distances
                // to its two ends. calcrl2 adds the squared lengths of the two legs along the
                // segment. Those legs sum to the segment length when the foot lies inside, and the
                // sum of their squares then stays at or below rl2.
                double rl2 = Math.pow((aXys.get(n).getLng() - aXys.get(n - 1).getLng()), 2) + Math.pow((aXys.get(n).getLat() - aXys.get(n - 1).getLat()), 2);
                double ln2 = Math.pow((aXys.get(n).getLng() - pXy.longitude), 2) + Math.pow((aXys.get(n).getLat() - pXy.latitude), 2);
                double lnm12 = Math.pow((aXys.get(n - 1).getLng() - pXy.longitude), 2) + Math.pow((aXys.get(n - 1).getLat() - pXy.latitude), 2);
                double calcrl2 = ln2 - Math.pow(dist, 2) + lnm12 - Math.pow(dist, 2);

                // if the point we found was outside the boundaries...
                if (calcrl2 > rl2) {
                    // set distance as the shortest distance to the endpoints
                    dist = Math.sqrt(Math.min(ln2, lnm12));
                }


                // n == 1 seeds minDist. The strict > keeps the earlier segment on ties.
                if (n == 1 || minDist > dist) {
                    if (calcrl2 > rl2) {
                        // point lies outside of the segment
                        if (lnm12 < ln2) {
                            // closest to previous vertex
                            mFTo = 0;
                            mFFrom = 1;
                        } else {
                            // closest to next vertex
                            mFFrom = 0;
                            mFTo = 1;
                        }
                    } else {
                        // Example: segment (0,0) to (2,0) in (lat,lng) with the point at (1,1)
                        // gives dist 1, rl2 4, ln2 and lnm12 both 2 and calcrl2 2, so mFTo is 1/2
                        // = 0.5.
                        mFTo = Math.sqrt(lnm12 - Math.pow(dist, 2)) / Math.sqrt(rl2);
                        mFFrom = Math.sqrt(ln2 - Math.pow(dist, 2)) / Math.sqrt(rl2);
                    }

                    minDist = (float) dist;
                    i = n;
                    mNextNode = i;
                }

            }
            // Interpolates from vertex i-1 toward vertex i by mFTo. In the example, x = 0 - (-2 ×
            // 0.5) = 1 and y = 0, which snaps the point to (1,0).
            double dx = aXys.get(i - 1).getLat() - aXys.get(i).getLat();
            double dy = aXys.get(i - 1).getLng() - aXys.get(i).getLng();
            double x = aXys.get(i - 1).getLat() - (dx * mFTo);
            double y = aXys.get(i - 1).getLng() - (dy * mFTo);
            mFixedMarker = new LatLng(x, y);
            // Every position listener gets the snapped point, with 0 as the second argument.
            for (OnUserPositionChangedListener o : mPositionListenerList) {
                o.positionChanged(mFixedMarker, 0);
            }

        }

    }

    public LatLng getFixedPosition() {
        return mFixedMarker;
    }

    public double getTotalDistance() {
        return mTotalDistance;
    }

    /**
     * nodes is only null-checked; the route actually used is mNodeList. If any input is null, the
     * raw position comes back unchanged and no state is updated.
     */
    public LatLng getFixedPosition(LatLng currentPos, List<IFNode> nodes) {
        int nextNode;
        if (nodes != null && mNodeList != null && currentPos != null) {

            snapToRoute(currentPos, mNodeList);

            if (currentPos != null && mFixedMarker != null) {
                distanceFromRoute(currentPos, mFixedMarker);

            }
            if (!isWithinRadius(mFixedMarker, new LatLng(mNodeList.get(mNodeList.size() - 1).getLat(), mNodeList.get(mNodeList.size() - 1).getLng()))) {
                mNavigatingFinished = true;
                if (mTargetReach != null) {
                    mTargetReach.onTargetReach();
                }

            } else {
                mNavigatingFinished = false;
            }

            if (!isWithinRadius(mFixedMarker, new LatLng(mNodeList.get(mNextNode).getLat(), mNodeList.get(mNextNode).getLng()))) {

                if (mNextNode != mNodeList.size() - 1) {

                    nextNode = mNextNode + 1;
                } else {
                    nextNode = mNextNode;
                }

            } else {
                nextNode = mNextNode;
            }

            getDirectionAndDistance(mFixedMarker, new LatLng(mNodeList.get(nextNode).getLat(), mNodeList.get(nextNode).getLng()));
            // Runs after the bearing step so that both use the same nextNode.
            getTotalDistance(mFixedMarker, nextNode);
            return mFixedMarker;

        }
        return currentPos;
    }

    /**
     * Adds straight-line legs from the snapped point to nextNode and then node to node. Example:
     * 10 m to node 3 plus 20 m from node 3 to node 4 gives 30.
     */
    private void getTotalDistance(LatLng fixedPos, int nextNode) {
        mTotalDistance = 0;
        Location start = new Location("start");
        start.setLongitude(fixedPos.longitude);
        start.setLatitude(fixedPos.latitude);

        for (int i = nextNode; i < mNodeList.size(); i++) {
            final LatLng to = new LatLng(mNodeList.get(i).getLat(), mNodeList.get(i).getLng());
            Location nextNodeLoc = new Location("nextnode");
            nextNodeLoc.setLatitude(to.latitude);
            nextNodeLoc.setLongitude(to.longitude);
            mTotalDistance += start.distanceTo(nextNodeLoc);
            start.setLatitude(to.latitude);
            start.setLongitude(to.longitude);
        }
        for (OnDistanceListener listener : mDistanceListenerList) {
            listener.didChangeTargetTotalDistance(mTotalDistance);
        }
    }

    /**
     * bearingTo gives degrees from -180 to 180, truncated here to an int; distanceTo gives metres.
     * Listeners receive the truncated distance.
     */
    private void getDirectionAndDistance(LatLng currentPos, LatLng to) {
        Location start = new Location("start");
        start.setLatitude(currentPos.latitude);
        start.setLongitude(currentPos.longitude);
        Location nextNode = new Location("nextnode");
        nextNode.setLatitude(to.latitude);
        nextNode.setLongitude(to.longitude);
        mDirection = (int) start.bearingTo(nextNode);
        mDistanceToNextNode = start.distanceTo(nextNode);
        mDistanceBetween = (int) mDistanceToNextNode;
        for (OnDistanceListener listener : mDistanceListenerList) {
            listener.didChangeTargetNodeDistance(mDistanceBetween);
        }

    }

    public int getDirection() {
        return mDirection;
    }

    public int getDistance() {
        return mDistanceBetween;
    }

    /**
     * Reads mCompassType, so setCompassType must be called first. Type 0 registers this object for
     * orientation events at UI rate and always returns true; other types return the result of
     * GyroHelper.start.
     */
    private boolean setCompass(Context ctx) {
        mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        if(mCompassType == 0) {
            mRotation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            mSensorManager.registerListener(this, mRotation, SensorManager.SENSOR_DELAY_UI);
            return true;
        } else {
            gyro = new GyroHelper();
            return gyro.start(ctx, mStartBearing, mHeadingListener);
        }

    }

    public void addOnUserPositionChanged(OnUserPositionChangedListener listener) {
        mPositionListenerList.add(listener);
    }

    public void removeOnUserPositionChanged(OnUserPositionChangedListener listener) {
        mPositionListenerList.remove(listener);
    }

    public void setOnTargetReachListener(OnTargetReachListener listener) {
        mTargetReach = listener;
    }

    public void removeOnTargetReachListener() {
        mTargetReach = null;
    }

    public void addOnDistanceChanged(OnDistanceListener listener) {
        mDistanceListenerList.add(listener);
    }

    public void removeOnDistanceChanged(OnDistanceListener listener) {
        mDistanceListenerList.remove(listener);
    }

    public boolean setOnHeadingChangedListener(OnHeadingChangedListner listener, Context ctx) {
        mHeadingListener = listener;
        return setCompass(ctx);

    }


    /**
     * The source to stop is chosen from the current mCompassType, so changing the type after
     * setting the listener stops the other source.
     */
    public void removeOnHeadingChangedListener() {
        mHeadingListener = null;
        unregisterCompass();
    }

    private void unregisterCompass() {
        if ( mCompassType == 0){
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this);
            }
        } else {
            if(gyro != null) {
                gyro.stopGyro();
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(mCompassType == 0) {
            // Normalizes the azimuth to 0..359 degrees after truncation. Example: -10.7 becomes
            // 349.3, which is cast to 349, and 349 % 360 is 349.
            int azimut = (int) (event.values[0] + 360) % 360;
            if (mHeadingListener != null) {
                mHeadingListener.onHeadingChanged(azimut);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Circular mean of the history, so 350° and 10° average to 0 rather than 180. The caller must
     * append the newest angle, in radians, to mCompassHist first; once the size exceeds
     * mHistoryMaxLength, the oldest angle is dropped from both the list and the sums. An empty
     * history makes getLast throw. The result lies between -π and π.
     */
    private float averageAngle() {
        int totalTerms = mCompassHist.size();
        if (totalTerms > mHistoryMaxLength) {
            // We've maxed out, must remove one element as we add one
            float firstTerm = mCompassHist.removeFirst();
            mCompassHistSum[0] -= Math.sin(firstTerm);
            mCompassHistSum[1] -= Math.cos(firstTerm);
            totalTerms--;
        }

        // Get newest value
        float lastTerm = mCompassHist.getLast();

        // Add to sum
        mCompassHistSum[0] += Math.sin(lastTerm);
        mCompassHistSum[1] += Math.cos(lastTerm);

        float last = (float) Math.atan2((mCompassHistSum[0] / totalTerms),
                (mCompassHistSum[1] / totalTerms));

        return last;
    }

    /**
     * Only takes effect on the next setOnHeadingChangedListener or removeOnHeadingChangedListener
     * call.
     */
    public void setCompassType(int compassType) {
        mCompassType = compassType;
    }
}
