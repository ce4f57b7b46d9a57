/*
 * Drives an indoor map on a Google Maps fragment. After the first GPS fix it centres the camera,
 * optionally loads venue data, then starts the Bluetooth and indoor-position singletons. Their
 * callbacks swap floor tile overlays, redraw beacon markers, move the user marker and report area
 * entries, exits and floor changes to one registered controller listener. Most map changes are
 * posted to a Handler built in the constructor, so they run on that thread's Looper. Navigation
 * asks DataManager for a route, gives its nodes to LocationManager for snapping and distance
 * reporting, and draws it as a polyline. Call startManager before anything that touches the map.
 */
package com.zaldetor.sdk.mapcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.util.Log;

import com.zaldetor.sdk.components.GPSLocationManager;
import com.zaldetor.sdk.components.GeosTileProvider;
import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFNode;
import com.zaldetor.sdk.generated.IFVenue;
import com.zaldetor.sdk.listeners.CompassListener;
import com.zaldetor.sdk.listeners.GPSOfflineCallback;
import com.zaldetor.sdk.listeners.IFIndoorMapControllerListener;
import com.zaldetor.sdk.listeners.LocationGPSListener;
import com.zaldetor.sdk.listeners.OnDistanceListener;
import com.zaldetor.sdk.listeners.OnEnterAreaListener;
import com.zaldetor.sdk.listeners.OnFloorChangedListener;
import com.zaldetor.sdk.listeners.OnQueryRoute;
import com.zaldetor.sdk.listeners.OnQuerySuccess;
import com.zaldetor.sdk.listeners.OnUserPositionChangedListener;
import com.zaldetor.sdk.managers.CompassManager;
import com.zaldetor.sdk.managers.DataManager;
import com.zaldetor.sdk.managers.IfinityBluetoothManager;
import com.zaldetor.sdk.managers.IndoorLocationManager;
import com.zaldetor.sdk.managers.LocationManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ResourceType")
public class IFIndoorMapController implements CompassListener {

    private static String TAG = "IndoorMapController";
    /**
     * Route preference codes passed unchanged to DataManager.routeFromFloorId; the NavigationType
     * annotation below restricts callers to these three values.
     */
    public static final int NAVIGATE_FASTEST = 0;
    public static final int NAVIGATE_STAIRS = 1;
    public static final int NAVIGATE_ELEVATOR = 2;
    /**
     * Serves three jobs: snapping positions onto the route, giving the target direction for
     * compass updates, and emitting distance callbacks during navigation.
     */
    public LocationManager mLocationManager;
    private Context mContext;
    private GoogleMap mGoogleMap;
    private MapFragment mMapFragment;
    /**
     * When true, the first GPS fix loads venue data through getVenues before indoor tracking
     * starts; when false, indoor tracking starts directly.
     */
    private boolean mLoadData;
    private CompassManager mCompassManager;
    private GPSLocationManager mGpsLocationManager;

    private IfinityBluetoothManager mBluetoothManager;
    private IndoorLocationManager mIndoorLocationManager;

    /**
     * Null means no GPS fix since the last start. The first fix that finds it null triggers the
     * camera move and the delayed indoor startup. getVenues later reads it as the query location.
     */
    private LatLng mLastLocation;
    private LatLng mInitialLocation;
    /**
     * Holds only the beacon markers of the floor drawn last; setMarkers removes and clears them
     * all before adding new ones.
     */
    private List<Marker> mMarkersList = new ArrayList<>();
    private TileOverlay mTileOverlay;
    /**
     * Last compass reading cut to whole degrees, used as the camera bearing when following heading
     * and to compute the relative target direction.
     */
    private int mCurrentHeading;
    private Handler mHandler;
    private Polyline mRoutePolyline;

    /**
     * Created on the first indoor position and only moved afterwards, so the first-fix camera jump
     * happens once per controller.
     */
    private Marker mUserMarker;

    private IFIndoorMapControllerListener mIFIndoorMapControllerListener;

    private Bitmap mMarkerIconBeacon;
    private Bitmap mMarkerIconInfoContent;
    private Bitmap mMarkerIconYou;

    private boolean mShouldAddBeaconsToMap = false;
    private boolean mIsHeadingEnabled = false;

    public boolean mTargetNavigationEnabled;
    /**
     * Nodes of the last successful route. Snapping uses them only when there are at least two
     * nodes. Stopping navigation leaves them in place.
     */
    private List<IFNode> mPath = new ArrayList<>();


    /**
     * Creates only the GPS, compass and route helpers here. Bluetooth and indoor managers are
     * fetched later in initIndoor, so fields and getters that rely on them stay null until a GPS
     * fix arrives.
     */
    public IFIndoorMapController(Context context, MapFragment mapFragment, boolean loadData, GPSOfflineCallback offlineCallback) {
        mContext = context;
        mMapFragment = mapFragment;
        mLoadData = loadData;
        mGpsLocationManager = new GPSLocationManager(context, offlineCallback);
        mCompassManager = new CompassManager(mContext);
        mLocationManager = new LocationManager();
        mHandler = new Handler();
    }


    public void setInitialLocation(LatLng location) {
        mInitialLocation = location;
    }

    /**
     * Fetches the map once and keeps it across stop and start. The initial location, if set
     * beforehand, is applied only on that first fetch, at zoom 10.
     */
    public void startManager() {
        if (mGoogleMap == null) {
            mGoogleMap = mMapFragment.getMap();
            if (mInitialLocation != null) {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mInitialLocation, 10f));
            }

        }
        // Each call installs a fresh camera listener that forwards every camera move, including
        // ones this class makes, to the controller listener as didDragMap.
        mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (mIFIndoorMapControllerListener != null)
                    mIFIndoorMapControllerListener.didDragMap(cameraPosition);
            }
        });
        mGpsLocationManager.registerLocationListener(mLocationGPSListener);
        mCompassManager.registerCompassListener(this);
    }

    public void stopManager() {
        // Clearing mLastLocation below makes the next startManager repeat the full startup
        // sequence once a new fix arrives.
        mGpsLocationManager.unregisterLocationListener(mLocationGPSListener);
        // a start still waiting for the first fix is dropped; the next start waits for a fix again
        mHandler.removeCallbacksAndMessages(null);
        mLastLocation = null;
        if (mBluetoothManager != null)
            mBluetoothManager.stopManager();
        if (mIndoorLocationManager != null)
            mIndoorLocationManager.stopManager();
        mCompassManager.unregisterCompassListener(this);
        // Runs last so navigation flags and the route polyline are torn down even after the
        // managers are stopped.
        stopNavigationToArea();
    }

    /**
     * Called once per start, either straight from the delayed first-fix runnable or from the venue
     * query's success callback.
     */
    private void initIndoor() {
        mBluetoothManager = IfinityBluetoothManager.getInstance();
        mBluetoothManager.startManager(mContext);
        mBluetoothManager.addOnFloorChangedListener(mOnFloorChangedListener);

        mIndoorLocationManager = IndoorLocationManager.getInstance();
        mIndoorLocationManager.startManager(mContext);
        mIndoorLocationManager.addOnUserPositionChanged(mOnUserPositionChangedListener);
        mIndoorLocationManager.addOnEnterAreaListener(mAreaListener);
    }

    /**
     * Forwards only the area; the content argument is dropped.
     */
    private OnEnterAreaListener mAreaListener = new OnEnterAreaListener() {
        @Override
        public void areaLeft(IFArea area, IFContent content) {
           if(mIFIndoorMapControllerListener != null)
               mIFIndoorMapControllerListener.didExitArea(area);

        }

        @Override
        public void areaEntered(IFArea area, IFContent content) {
            if(mIFIndoorMapControllerListener != null)
                mIFIndoorMapControllerListener.didEnterArea(area);

        }
    };

    private OnFloorChangedListener mOnFloorChangedListener = new OnFloorChangedListener() {
        // Base map tiles are switched off so only the venue tile overlay is visible.
        private void setFloor(final IFVenue venue, final String tileUrl) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
                    setTilesAndMarkers(mContext, venue.getVenueId(), tileUrl);
                }
            });
        }

        @Override
        public void floorChanged(final IFVenue venue, IFFloorPlan floorplan, final String tileUrl) {
            Log.e(TAG, tileUrl);
            if(mIFIndoorMapControllerListener != null)
                        mIFIndoorMapControllerListener.didEnterFloor(mBluetoothManager.getCurrentFloorplan());
            setFloor(venue, tileUrl);
            setMarkers(floorplan.getFloorId());

        }

    };

    /**
     * Old markers are removed even when beacons are disabled, so turning the flag off clears them
     * at the next floor change.
     */
    private void setMarkers(final int floorId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Marker m : mMarkersList) {
                    m.remove();
                }
                mMarkersList.clear();
                if (mShouldAddBeaconsToMap == true) {
                    DataManager dataManager = DataManager.getInstance();
                    List<IFBeacon> beacons = dataManager.fetchBeaconsForFloor(mContext, floorId);
                    for (IFBeacon b : beacons) {
                        // Keeps only beacons whose floor id matches the requested floor, whatever
                        // the fetch returns.
                        if (b.getFloorId() == floorId) {
                            LatLng p = new LatLng(b.getLatitude(), b.getLongitude());
                            // Without a custom icon the default Maps pin is used.
                            if (mMarkerIconBeacon != null) {
                                MarkerOptions o = new MarkerOptions().position(p).icon(BitmapDescriptorFactory.fromBitmap(mMarkerIconBeacon));
                                mMarkersList.add(mGoogleMap.addMarker(o));
                            } else {
                                MarkerOptions o = new MarkerOptions().position(p);
                                mMarkersList.add(mGoogleMap.addMarker(o));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The estimated error is ignored. The first position places the marker and zooms to the map's
     * maximum while keeping the current tilt.
     */
    private OnUserPositionChangedListener mOnUserPositionChangedListener = new OnUserPositionChangedListener() {
        @Override
        public void positionChanged(final LatLng position, double estimatedError) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mUserMarker == null) {
                        if (mMarkerIconYou != null) {
                            mUserMarker = mGoogleMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(position).icon(BitmapDescriptorFactory.fromBitmap(mMarkerIconYou)));
                        } else {
                            mUserMarker = mGoogleMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(position));
                        }
                        CameraPosition camera = mGoogleMap.getCameraPosition();
                        CameraPosition.Builder builder = new CameraPosition.Builder()
                                .target(position)
                                .tilt(camera.tilt)
                                .zoom(mGoogleMap.getMaxZoomLevel());
                        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                    } else if (mTargetNavigationEnabled && mLocationManager != null) {
                        // During navigation with two or more path nodes the marker jumps to the
                        // snapped point. If snapping returns null the marker stays where it was. A
                        // one-node path uses the raw position.
                        if (mPath.size() > 1) {
                            LatLng fixed = mLocationManager.getFixedPosition(position, mPath);
                            if(fixed != null)
                            mUserMarker.setPosition(fixed);
                        }
                        else mUserMarker.setPosition(position);
                    } else {
                        mUserMarker.setPosition(position);
                    }
                    // In follow-heading mode each update recentres on the raw position (not the
                    // snapped one) at maximum zoom. For example, a heading of 90 sets bearing 90,
                    // so east points up the screen.
                    if(mIsHeadingEnabled)
                    {
                        CameraPosition camera = mGoogleMap.getCameraPosition();
                        CameraPosition.Builder builder = new CameraPosition.Builder()
                                .target(position)
                                .tilt(camera.tilt)
                                .zoom(mGoogleMap.getMaxZoomLevel());
                        if(mIsHeadingEnabled)
                            builder.bearing(mCurrentHeading);
                        else
                            builder.bearing(camera.bearing);
                        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                    }
                }
            });
        }
    };

    /**
     * Keeps at most one overlay by removing the previous one first. Tiles are requested as 256 by
     * 256 pixels from the given URL. Runs on the caller's thread, and reads the Bluetooth
     * manager's floorplan when a listener is set, so indoor startup must have happened.
     */
    public void setTilesAndMarkers(Context context, int venueid, String url) {

        if (mTileOverlay != null) mTileOverlay.remove();

        mTileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions()
                .tileProvider(new GeosTileProvider(256, 256, url)));

        mTileOverlay.setVisible(true);
        if(mIFIndoorMapControllerListener != null)
            mIFIndoorMapControllerListener.didAddFloorPlanInMap(mBluetoothManager.getCurrentFloorplan());

    }

    private LocationGPSListener mLocationGPSListener = new LocationGPSListener() {
        @Override
        public void locationChanged(Location location) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            setActualPosition(latLng);
        }


        // Only a fix that finds mLastLocation null animates to zoom 10 and schedules startup 500
        // ms later. Later fixes just refresh mLastLocation. Because the field is set before the
        // runnable runs, getVenues queries with the newest fix.
        private void setActualPosition(LatLng latLng) {
            if (mLastLocation == null) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10f));
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadData) getVenues();
                        else initIndoor();
                    }
                }, 500);
            }
            mLastLocation = latLng;
        }

    };

    /**
     * On failure the error is only logged and indoor tracking is not started; a stop and restart
     * is needed to try again.
     */
    private void getVenues() {
        DataManager dataManager = DataManager.getInstance();
        dataManager.loadDataForLocationWithSuccess(mContext, mLastLocation, new OnQuerySuccess() {
            @Override
            public void onQuerySuccess() {
                initIndoor();
            }

            @Override
            public void onQueryError(String message, int code) {
                Log.e(TAG, message);
            }
        });
    }

    @Override
    public void onDegreeChanged(float degree) {
        mCurrentHeading = ((int) degree);

        // direction to the target relative to the current compass heading, in [0, 360)
        int direction = mLocationManager.getDirection();
        // Example: target direction 30 and heading 350 give (30 - 350 + 360) % 360 = 40. The added
        // 360 keeps the result non-negative when both inputs lie within 0 to 359.
        int finalDirection = (direction - mCurrentHeading + 360) % 360;

        if(mIFIndoorMapControllerListener != null) {
            mIFIndoorMapControllerListener.didChangeTargetHeading(finalDirection);
        }
    }

    /**
     * Any running navigation is stopped first. The route goes from the current indoor position and
     * floor to the area's centre and floor, so indoor tracking must already be started.
     */
    public void startNavigationToArea(IFArea targetArea, @NavigationType int navigationType) {
        stopNavigationToArea();

        DataManager dataManager = DataManager.getInstance();
        dataManager.routeFromFloorId(mIndoorLocationManager.getCurrentPosition(),
                new LatLng(targetArea.getLatitude(), targetArea.getLongitude()),
                targetArea.getFloorId(), mIndoorLocationManager.getCurrentFloorId(), navigationType,
                new OnQueryRoute() {
                    @Override
                    public void onSuccess(final List<IFNode> nodeList) {
                        // Stored before notifying so position updates that follow can snap to this
                        // route.
                        mPath = nodeList;

                        if(mIFIndoorMapControllerListener != null)
                            mIFIndoorMapControllerListener.nodesInRoute(nodeList);

                        mLocationManager.startNavigation(nodeList);
                        mLocationManager.addOnDistanceChanged(mOnDistanceListener);

                        // The route polyline is computed here; only adding it to the map,
                        // replacing any earlier one, is posted to the handler.
                        final PolylineOptions polylineOptions = mLocationManager.getCurrentRoute(mIndoorLocationManager.getCurrentPosition(), mBluetoothManager.getCurrentFloor());

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mRoutePolyline != null) mRoutePolyline.remove();
                                mRoutePolyline = mGoogleMap.addPolyline(polylineOptions);
                            }
                        });

                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.e("startNavigationToArea", errorMessage);
                    }
                }
        );
        // The flag is set once the request call returns, whether or not the route query succeeds.
        mTargetNavigationEnabled = true;
    }

    /**
     * Relays both distance measures to the controller listener unchanged; nothing is relayed when
     * no listener is set.
     */
    private OnDistanceListener mOnDistanceListener = new OnDistanceListener() {
        @Override
        public void didChangeTargetTotalDistance(double distance) {
            if(mIFIndoorMapControllerListener != null)
                mIFIndoorMapControllerListener.didChangeTargetTotalDistance(distance);
        }

        @Override
        public void didChangeTargetNodeDistance(double distance) {
            if(mIFIndoorMapControllerListener != null)
                mIFIndoorMapControllerListener.didChangeTargetNodeDistance(distance);
        }
    };

    /**
     * Removal is posted, and the runnable reads mRoutePolyline when it runs, so it removes
     * whichever polyline the field holds at that moment.
     */
    public void stopNavigationToArea() {
        mTargetNavigationEnabled = false;
        mLocationManager.removeOnDistanceChanged(mOnDistanceListener);
        if (mRoutePolyline != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRoutePolyline.remove();
                }
            });
        }
    }

    /**
     * Delegates to the indoor manager, which is null before indoor startup.
     */
    public IFArea getCurrentArea() {
        return mIndoorLocationManager.getCurrentArea();
    }

    /**
     * Same dependency as getCurrentArea: valid only after the first GPS fix has started indoor
     * tracking.
     */
    public LatLng getUserCoordinate(){
        return mIndoorLocationManager.getCurrentPosition();
    }

    public int getCurrentHeading() {
        return mCurrentHeading;
    }

    public void setIFIndoorMapControllerListener(IFIndoorMapControllerListener indoorMapControllerListener) {
        mIFIndoorMapControllerListener = indoorMapControllerListener;
    }

    /**
     * Changes only whether position updates are snapped; it neither requests nor clears a route.
     */
    public void setTargetNavigationEnabled(boolean enabled) {
        mTargetNavigationEnabled = enabled;
    }

    public boolean getTargetNavigationEnabled() {
        return mTargetNavigationEnabled;
    }

    public Bitmap getMarkerIconBeacon() {
        return mMarkerIconBeacon;
    }

    public void setMarkerIconBeacon(Bitmap markerIconBeacon) {
        mMarkerIconBeacon = markerIconBeacon;
    }

    public Bitmap getMarkerIconInfoContent() {
        return mMarkerIconInfoContent;
    }

    public void setMarkerIconInfoContent(Bitmap markerIconInfoContent) {
        mMarkerIconInfoContent = markerIconInfoContent;
    }

    public Bitmap getMarkerIconYou() {
        return mMarkerIconYou;
    }

    public void setMarkerIconYou(Bitmap markerIconYou) {
        mMarkerIconYou = markerIconYou;
    }

    public boolean isShouldAddBeaconsToMap() {
        return mShouldAddBeaconsToMap;
    }

    /**
     * Enabling draws beacons at once for the current floor when indoor tracking is running.
     * Disabling leaves existing markers until the next setMarkers run.
     */
    public void setShouldAddBeaconsToMap(boolean shouldAddBeaconsToMap) {
        mShouldAddBeaconsToMap = shouldAddBeaconsToMap;
        if(mShouldAddBeaconsToMap && mIndoorLocationManager != null)
        {
            setMarkers(mIndoorLocationManager.getCurrentFloorId());
        }
    }

    /**
     * Source-only retention: lint checks navigation type arguments, but nothing is kept at
     * runtime.
     */
    @IntDef({NAVIGATE_FASTEST, NAVIGATE_STAIRS, NAVIGATE_ELEVATOR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface NavigationType {}

    public IndoorLocationManager getIndoorLocationManager() {
        return mIndoorLocationManager;
    }

    /**
     * Takes effect at the next indoor position update, which is when the camera is rotated.
     */
    public void setFollowHeading(boolean followHeading) {
        mIsHeadingEnabled = followHeading;
    }
}
