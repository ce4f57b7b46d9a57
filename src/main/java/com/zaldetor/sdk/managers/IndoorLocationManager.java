/*
 * Keeps one shared estimate of the user's indoor position and of the area they are in. It is fed
 * by transmitter-list callbacks from IfinityBluetoothManager once startManager has registered the
 * listener. A callback carrying a new floor id reloads the venue, floor plans, areas and floor
 * beacons from DatabaseHandler. An outdoor venue with a GPS fix of 10 m accuracy or better then
 * uses the GPS coordinates; otherwise the position is a weighted average of beacon coordinates.
 * Each new raw position marks the state dirty, getCurrentPosition folds it once into a smoothed
 * position for listeners, and calculateZone tests that point against the current floor's area
 * polygons to fire enter and leave callbacks.
 */
package com.zaldetor.sdk.managers;

import android.content.Context;
import android.location.Location;

import com.zaldetor.sdk.components.BeaconComparator;
import com.zaldetor.sdk.components.BeaconSquare;
import com.zaldetor.sdk.components.Transmitter;
import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.generated.IFCoord;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFVenue;
import com.zaldetor.sdk.listeners.OnEnterAreaListener;
import com.zaldetor.sdk.listeners.OnFloorChangedListener;
import com.zaldetor.sdk.listeners.OnTransmitterListUpdate;
import com.zaldetor.sdk.listeners.OnUserPositionChangedListener;
import com.google.android.gms.maps.model.LatLng;
import com.sromku.polygon.Point;
import com.sromku.polygon.Polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ejml.data.DenseMatrix64F;
import org.ejml.ops.CommonOps;
import org.json.JSONException;

public class IndoorLocationManager {
    /**
     * True until the first fix seeds the smoothed position, so smoothing starts from that fix
     * rather than from 0,0; clear() sets it back to true.
     */
    private boolean mFirstIteration;
    private boolean mOutdoorVenue;
    private final static String TAG = "Indoor Location";
    private static IndoorLocationManager mSharedInstance;
    private Context mContext;
    private List<IFFloorPlan> mFloorplanList;
    private IFVenue mVenue;
    private int mVenueId;
    private int mContentId = 0;
    private int mMaxRssi = -101;
    private String mAreaName = "";
    /**
     * -9999 means no floor loaded yet, so the first callback with a positive floor id always
     * triggers a load.
     */
    private int mCurrentFloor;
    private String mContentName = "";

    private boolean mOutdoors;
    private List<IFBeacon> mFloorbeaconList = new ArrayList<IFBeacon>();

    private List<IFArea> mAreaList;
    /**
     * Position listeners must not add or remove position listeners from inside positionChanged,
     * because the notify loops iterate this ArrayList directly.
     */
    private List<OnUserPositionChangedListener> mPositionList = new ArrayList<OnUserPositionChangedListener>();
    /**
     * Iteration over a CopyOnWriteArrayList works on a snapshot, so area listeners may add or
     * remove area listeners from inside areaEntered or areaLeft.
     */
    private List<OnEnterAreaListener> mAreaListenerList = new CopyOnWriteArrayList<OnEnterAreaListener>();

    private List<OnFloorChangedListener> mFloorListenerList = new ArrayList<OnFloorChangedListener>();

    /**
     * Error value sent with every positionChanged call; the GPS and weighted-average paths never
     * write it, so they pass whatever it holds, 0 after construction.
     */
    private double mMinMaxEstimatedError;
    /**
     * Raw latest position, in contrast to the smoothed mFilteredLat and mFilteredLng returned to
     * callers.
     */
    private double mCurrentLat;
    private double mCurrentLng;
    private double mFilteredLat;
    private double mFilteredLng;
    /**
     * Each new raw position moves the smoothed one 3% of the way toward it, e.g. smoothed lat 10.0
     * and raw 10.1 give 10.0 * 0.97 + 10.1 * 0.03 = 10.003.
     */
    private final static double FILTERING_FACTOR = 0.03;
    /**
     * Cycles 0 to 99 so a stats event goes out on the first weighted-average update and then on
     * every 100th.
     */
    private int mLocationCounter;
    /**
     * Dirty flag set by each position calculation and cleared by getCurrentPosition after it
     * applies one smoothing step.
     */
    private boolean mPositionUpdated;
    private IFArea mCurrentArea;

    /**
     * Drops venue data and position state and replaces every listener list with an empty one, so
     * previously registered listeners receive nothing more; the Bluetooth listener stays
     * registered, and the -9999 floor forces a reload on the next positive floor id.
     */
    public void clear() {
        mMaxRssi = -101;
        mContentName = "";
        mAreaList = null;
        mFloorplanList = null;
        mFloorbeaconList = new ArrayList<IFBeacon>();
        mPositionList = new ArrayList<OnUserPositionChangedListener>();
        mAreaListenerList = new CopyOnWriteArrayList<OnEnterAreaListener>();
        mFloorListenerList = new ArrayList<OnFloorChangedListener>();
        mFirstIteration = true;
        mCurrentLat = 0;
        mCurrentLng = 0;
        mFilteredLat = 0;
        mFilteredLng = 0;
        mCurrentFloor = -9999;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private IndoorLocationManager() {
        mMinMaxEstimatedError = 0;
        mCurrentFloor = -9999;
        mFilteredLat = 0;
        mFilteredLng = 0;
        mFirstIteration = true;
        mOutdoors = false;
        mCurrentFloor = -9999;
        mOutdoorVenue = false;
        mLocationCounter = 0;
        mCurrentFloor = -9999;

    }

    /**
     * Created lazily on the first call; every later call returns the same object.
     */
    public static IndoorLocationManager getInstance() {
        if (mSharedInstance == null) {
            mSharedInstance = new IndoorLocationManager();
        }
        return mSharedInstance;
    }

    /**
     * The context is kept for the DatabaseHandler instances opened on floor changes and in
     * getFloorLabel, so this must run before either is used.
     */
    public void startManager(Context context) {
        mContext = context;
        IfinityBluetoothManager.getInstance().setOnBeaconListUpdateListener(onUpdate);
    }

    public void stopManager() {
        IfinityBluetoothManager.getInstance().removeOnBeaconListUpdateListener();
    }


    // listener for Bluetooth manager which returns list of current transmitters
    private OnTransmitterListUpdate onUpdate = new OnTransmitterListUpdate() {

        // Runs for every transmitter-list update: first reloads venue data if the floor changed,
        // then chooses GPS or beacon positioning.
        @Override
        public void onListUpdate(float sumDistance, List<Transmitter> beaconList, IFBeacon stickBeacon, boolean outdoors, Location location, int floorId, boolean withinFloor) {
            // for every change in floor get new list of floor plans and areas



            if (mCurrentFloor != floorId && floorId > 0) {
                // Zero or negative floor ids leave the previously loaded floor data in place.
                mCurrentFloor = floorId;
                DatabaseHandler db = new DatabaseHandler(mContext);
                db.openDatabaseForRead();
                // The venue is found through the floor plan's plan id, and all its floor plans and
                // areas are loaded, not just those of this floor.
                IFFloorPlan mCurrentFloorPlan = db.getFloorPlan(mCurrentFloor);
                mVenue = db.getVenue(mCurrentFloorPlan.getPlanId());
                mOutdoorVenue = mVenue.isOutdoor();
                mVenueId = mVenue.getVenueId();
                mFloorplanList = db.getFloorplans(mVenueId);
                mAreaList = db.getAreasForVenue(mVenueId);
                mFloorbeaconList = db.getBeaconsOnFloor(mCurrentFloor);
                db.closeDatabase();
            }


            // Beacons are used for indoor venues, when no GPS fix arrives, and when the fix is
            // coarser than 10 m; e.g. an accuracy of 15 m falls back to beacons.
            if (mOutdoorVenue) {
                if (location != null) {
                    if (location.getAccuracy() <= 10 && mOutdoorVenue) {
                        calculatePositionWithGPS(location, beaconList, floorId, withinFloor);
                    } else {
                        checkBeacons(sumDistance, beaconList, stickBeacon, floorId);
                    }

                } else {
                    checkBeacons(sumDistance, beaconList, stickBeacon, floorId);
                }

            } else {
                checkBeacons(sumDistance, beaconList, stickBeacon, floorId);
            }
        }
    };


    private void checkBeacons(float sumDistance, List<Transmitter> beaconList, IFBeacon stickBeacon, int floor) {
        // An empty list leaves position and area unchanged and notifies no listener.
        if (beaconList.size() >= 1) {
            // tri-lateration algorithm to determine new position
            calculatePositionWithTrilateration(sumDistance, beaconList, floor);
        }
    }

    private void calculatePositionWithGPS(Location location, List<Transmitter> beaconList, int floor, boolean withInFloor) {


        // Seeds the smoothed position with the first fix so the filter does not start from 0,0.
        if (mFirstIteration) {
            mFilteredLat = location.getLatitude();
            mFilteredLng = location.getLongitude();
            mFirstIteration = false;
        }


        mCurrentLat = location.getLatitude();
        mCurrentLng = location.getLongitude();
        mPositionUpdated = true;

        // The first getCurrentPosition call in this loop applies the smoothing step; later calls
        // return the same point because it clears the dirty flag.
        for (OnUserPositionChangedListener l : mPositionList) {
            l.positionChanged(getCurrentPosition(), mMinMaxEstimatedError);
        }

        calculateZone(getCurrentPosition());
    }

    private void calculatePositionWithMINMAX(List<Transmitter> beaconList) {
        sortTransmitters(beaconList);

        // calculation minmax algorith

        int i = 0;
        BeaconSquare result = null;
        for (Transmitter it : beaconList) {
            IFBeacon b = it.getBeacon();

            if (i == 0) {
                result = new BeaconSquare(b.getLatitude(), b.getLongitude(), (double) it.getDistance());
                i++;
            } else {
                BeaconSquare b1 = new BeaconSquare(b.getLatitude(), b.getLongitude(), (double) it.getDistance() * 2);
                result = b1.intersect(result);
            }
        }

        if (result != null) {
            mCurrentLat = result.getCenter().latitude;
            mCurrentLng = result.getCenter().longitude;
            mPositionUpdated = true;


            mMinMaxEstimatedError = result.getRadius();

            calculateZone(getCurrentPosition());

            if (mMinMaxEstimatedError < 2) {

                for (OnUserPositionChangedListener l : mPositionList) {
                    l.positionChanged(getCurrentPosition(), mMinMaxEstimatedError);
                }
            }
        }

    }

    /**
     * Null until the first floor load and again after clear().
     */
    public List<IFFloorPlan> getFloorPlans() {
        return mFloorplanList;
    }

    private void calculatePositionWithMaximumProbability(List<Transmitter> beaconList) {
        sortTransmitters(beaconList); // 1. sort by distances
        if (beaconList.size() > 4)
            trimTransmitters(beaconList); // 2. Take only four first ones

        DenseMatrix64F A = new DenseMatrix64F(beaconList.size() - 1, 2);
        DenseMatrix64F B = new DenseMatrix64F(beaconList.size() - 1, 1);
        DenseMatrix64F W = new DenseMatrix64F(beaconList.size() - 1, beaconList.size() - 1);

        DenseMatrix64F AT = new DenseMatrix64F(2, beaconList.size() - 1);
        DenseMatrix64F AT_W = new DenseMatrix64F(2, beaconList.size() - 1);
        DenseMatrix64F AT_W_A = new DenseMatrix64F(2, 2);
        DenseMatrix64F AT_W_A_INV = new DenseMatrix64F(2, 2);
        DenseMatrix64F AT_W_A_INV_AWT = new DenseMatrix64F(2, beaconList.size() - 1);
        DenseMatrix64F AT_W_A_INV_AWT_W = new DenseMatrix64F(2, beaconList.size() - 1);

        DenseMatrix64F res = new DenseMatrix64F(2, 1);


        populateMatrixA(beaconList, A);
        populateMatrixB(beaconList, B);
        populateMatrixW(beaconList, W);

        CommonOps.transpose(A, AT);
        CommonOps.mult(1.0, AT, W, AT_W);
        CommonOps.mult(1.0, AT_W, A, AT_W_A);
        CommonOps.invert(AT_W_A, AT_W_A_INV);
        CommonOps.mult(1.0, AT_W_A_INV, AT, AT_W_A_INV_AWT);
        CommonOps.mult(1.0, AT_W_A_INV_AWT, W, AT_W_A_INV_AWT_W);
        CommonOps.mult(1.0, AT_W_A_INV_AWT_W, B, res);

        mCurrentLng = res.get(0, 0);
        mCurrentLat = res.get(1, 0);
        mPositionUpdated = true;

        calculateZone(getCurrentPosition());

        for (OnUserPositionChangedListener l : mPositionList) {
            l.positionChanged(getCurrentPosition(), mMinMaxEstimatedError);
        }
    }

    private void populateMatrixW(List<Transmitter> beaconList, DenseMatrix64F W) {
        for (int i = 0; i < beaconList.size() - 1; ++i) {
            double nom = beaconList.get(i).getDistance();
            double value = 1 / Math.pow(nom, 2);

            W.add(i, i, value);
        }
    }

    private void populateMatrixA(List<Transmitter> beaconList, DenseMatrix64F A) {
        int l = beaconList.size();
        // first calculate last pair for bn, dn
        for (int j = 0; j < 2; ++j) {
            Double nValue = 0.0;
            if (j == 0) {
                nValue = beaconList.get(l - 1).getBeacon().getLongitude();
            } else {
                nValue = beaconList.get(l - 1).getBeacon().getLatitude();
            }
            for (int i = 0; i < l - 1; ++i) {
                IFBeacon b = beaconList.get(i).getBeacon();
                double value = 0.0;
                if (j == 0) {
                    value = 2 * (b.getLongitude() - nValue);

                } else {
                    value = 2 * (b.getLatitude() - nValue);

                }
                A.add(i, j, value);

            }
        }
    }

    private void populateMatrixB(List<Transmitter> beaconList, DenseMatrix64F B) {
        double value = 0.0;
        double bnLat, bnLng, dN;
        int l = beaconList.size();
        IFBeacon nBeacon = beaconList.get(l - 1).getBeacon();
        bnLng = nBeacon.getLongitude();
        bnLat = nBeacon.getLatitude();
        dN = beaconList.get(l - 1).getDistance();

        for (int i = 0; i < l - 1; ++i) {
            IFBeacon b = beaconList.get(i).getBeacon();
            value = Math.pow(b.getLongitude(), 2) - Math.pow(bnLng, 2) + Math.pow(b.getLatitude(), 2) - Math.pow(bnLat, 2) + Math.pow(dN, 2) - Math.pow(beaconList.get(i).getDistance(), 2);
            B.add(i, 0, value);

        }
    }

    private void trimTransmitters(List<Transmitter> beaconList) {
        beaconList.subList(4, beaconList.size()).clear();
    }

    private void sortTransmitters(List<Transmitter> beaconList) {
        BeaconComparator comparator = new BeaconComparator();
        Collections.sort(beaconList, comparator);
    }

    // calculate tri-lateration with returned sum distance from all transmitters
    private void calculatePositionWithTrilateration(float sumDistance, List<Transmitter> beaconList, int floor) {
        // Each transmitter with a beacon that has not disappeared adds its coordinates times
        // getDistanceForAlgorithm() / sumDistance; e.g. weights 0.75 and 0.25 at latitudes 10 and
        // 14 give 11.
        float tempCurrentLat = 0;
        float tempCurrentLng = 0;
        float weight;

        for (Transmitter it : beaconList) {
            if (it.getBeacon() != null) {
                if (!it.hasDissapear()) {
                    weight = it.getDistanceForAlgorithm() / sumDistance;
                    tempCurrentLat += it.getBeacon().getLatitude() * weight;
                    tempCurrentLng += it.getBeacon().getLongitude() * weight;
                }
            }
        }

        if (mFirstIteration) {
            mFilteredLat = tempCurrentLat;
            mFilteredLng = tempCurrentLng;
            mFirstIteration = false;
        }

        // Set even when the jump check below keeps the old raw position, so the smoothing still
        // takes a step toward that old position.
        mPositionUpdated = true;
        // accept the new position only if it did not jump too far
        if (mCurrentLat != 0) {

            // A raw latitude of 0 stands for no previous fix; otherwise the new point is taken if
            // either coordinate moved less than 0.0002, and is dropped only when both moved 0.0002
            // or more.
            if (((mCurrentLat - tempCurrentLat) < 0.0002 && (mCurrentLat - tempCurrentLat) > -0.0002)
                    || ((mCurrentLng - tempCurrentLng) < 0.0002 && (mCurrentLng - tempCurrentLng) > -0.0002)) {
                mCurrentLat = tempCurrentLat;
                mCurrentLng = tempCurrentLng;

            }

            // Listeners are notified whether or not the new point was taken.
            for (OnUserPositionChangedListener l : mPositionList) {
                l.positionChanged(getCurrentPosition(), mMinMaxEstimatedError);
            }
        } else {
            mCurrentLat = tempCurrentLat;
            mCurrentLng = tempCurrentLng;

            for (OnUserPositionChangedListener l : mPositionList) {
                l.positionChanged(getCurrentPosition(), mMinMaxEstimatedError);
            }
        }
        // report the user location once every 100 updates
        if (mLocationCounter == 0) {
            try {
                StatsManager.getInstance().addUserLocationEvent(getCurrentPosition(), 0, getCurrentFloorId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mLocationCounter++;
        if (mLocationCounter == 100) {
            mLocationCounter = 0;
        }

        // Zone checks run on the smoothed point, so area changes lag behind the raw position.
        calculateZone(getCurrentPosition());
    }

    // return currentPosition, smoothed once for each new position
    public LatLng getCurrentPosition() {
        // Smoothing happens once per new raw position; repeated calls with no new position return
        // the same point, and any caller of this getter uses up the pending update.
        if (mPositionUpdated) {
            mFilteredLat = (mCurrentLat * FILTERING_FACTOR) + mFilteredLat * (1.0 - FILTERING_FACTOR);
            mFilteredLng = (mCurrentLng * FILTERING_FACTOR) + mFilteredLng * (1.0 - FILTERING_FACTOR);
            mPositionUpdated = false;
        }

        LatLng p = new LatLng(mFilteredLat, mFilteredLng);

        return p;
    }

    // return List of beacons from current floor
    public List<IFBeacon> getBeaconsFromCurrentFloor() {
        // Beacons of the floor loaded last; an empty list until the first load and after clear().
        return mFloorbeaconList;
    }

    /**
     * Opens and closes its own read connection on each call, using the context from startManager.
     */
    public String getFloorLabel(int floor) {
        DatabaseHandler db = new DatabaseHandler(mContext);
        db.openDatabaseForRead();
        String floorLabel = db.getFloorLabel(floor);
        db.closeDatabase();
        return floorLabel;
    }

    // return current Zone name
    public String getAreaName() {
        return mAreaName;
    }

    public IFArea getCurrentArea() {
        return mCurrentArea;
    }

    /**
     * The first area in list order whose polygon contains the point and whose floor matches wins,
     * so overlapping areas resolve by order; with no areas loaded or no match, every call fires
     * areaEntered(null, null) again.
     */
    private void calculateZone(LatLng point) {
        List<IFArea> zones = getAreas();
        boolean isObstacle = true;

        if (zones != null) {
            for (IFArea a : zones) {
                Polygon.Builder builder = new Polygon.Builder();

                ArrayList<IFCoord> v = a.getCoords();

                for (IFCoord p : v) {
                    // Latitude is the x coordinate and longitude the y, matching the position
                    // point built below.
                    builder.addVertex(new Point(p.mLat, p.mLng));
                }
                // Areas with fewer than three vertices are never matched.
                if (v.size() > 2) {
                    Polygon polygon = builder.build();
                    Point position = new Point(point.latitude, point.longitude);

                    if (polygon.contains(position) && mCurrentFloor == a.getFloorId()) {

                        // Areas are compared by name, so staying in the same area fires nothing,
                        // and two areas with the same name count as one.
                        if (!mAreaName.equals(a.getName())) {
                            leaveArea();
                            mAreaName = a.getName();
                            mCurrentArea = a;
                            // With no content attached, the id and name fall back to 0 and the
                            // empty string.
                            if (a.content != null) {
                                mContentId = a.content.getContentId();
                                mContentName = a.content.getName();
                            } else {
                                mContentId = 0;
                                mContentName = "";
                            }
                            for (OnEnterAreaListener listener : mAreaListenerList) {
                                listener.areaEntered(a, a.content);
                            }
                        }
                        isObstacle = false;
                        break;
                    }
                }
            }

        }

        // Reached when no area matched, including when the area list is null.
        if (isObstacle) {
            leaveArea();
            mAreaName = "";
            mCurrentArea = null;
            for (OnEnterAreaListener listener : mAreaListenerList) {
                listener.areaEntered(null, null);
            }
        }
    }

    // tell the area listeners once that the user left the area he was in
    private void leaveArea() {
        // An empty area name means no current area; this must run before mAreaName and
        // mCurrentArea are overwritten so listeners get the area being left.
        if (!mAreaName.equals("")) {
            for (OnEnterAreaListener listener : mAreaListenerList) {
                listener.areaLeft(mCurrentArea, mCurrentArea.content);
            }
        }
    }

    public void resetFloor() {
    }

    // return areas of the current venue
    public List<IFArea> getAreas() {
        // Areas of the whole current venue across all floors, or null before the first floor load
        // and after clear().
        return mAreaList;
    }

    // get current floor id
    private int getFloorId(List<Transmitter> transmitterList) {
        int maxRssi = -101;
        int floorId = -1;

        Iterator<Transmitter> iter = transmitterList.iterator();
        while (iter.hasNext()) {
            Transmitter i = iter.next();
            if (i.getRssi() > maxRssi) {
                maxRssi = (int) i.getRssi();
                mMaxRssi = maxRssi;
                if (i.getBeacon() != null)
                    floorId = i.getBeacon().getFloorId();
            }
        }
        return floorId;
    }

    /**
     * Keeps the last entered area's content name after the user leaves all areas, since leaving
     * does not reset it.
     */
    public String getContentName() {
        return mContentName;
    }

    public int getContentId() {
        return mContentId;
    }

    /**
     * -9999 until a positive floor id has arrived.
     */
    public int getCurrentFloorId() {
        return mCurrentFloor;
    }

    public void addOnUserPositionChanged(OnUserPositionChangedListener listener) {
        mPositionList.add(listener);
    }

    /**
     * A new listener is told at once about the area the user is already in, instead of waiting for
     * the next area change.
     */
    public void addOnEnterAreaListener(OnEnterAreaListener listener) {
        mAreaListenerList.add(listener);

        if (mCurrentArea != null) {
            listener.areaEntered(mCurrentArea, mCurrentArea.content);
        }


    }

    public void removeOnUserPositionChanged(OnUserPositionChangedListener listener) {
        mPositionList.remove(listener);
    }

    public void removeEnterAreaListener(OnEnterAreaListener listener) {
        mAreaListenerList.remove(listener);


    }

}
