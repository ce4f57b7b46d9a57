/*
 * Acts as one shared facade over a remote service, reached through a GeosApiManager, and a local
 * database, reached through DatabaseHandler. getInstance lazily creates the shared instance and
 * the GeosApiManager. On every call it also re-reads the OAuth credential and the web address from
 * the SDK. Authentication, search, notification, data-load and routing calls each start a new
 * Thread, so their listeners run on that worker thread rather than the caller's. A successful
 * location load is kept in memory fields and written to the database. The cache reads open, query
 * and close the database synchronously on the calling thread.
 */
package com.zaldetor.sdk.managers;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zaldetor.sdk.IfinitySDK;
import com.zaldetor.sdk.auth.OAuthClient;
import com.zaldetor.sdk.auth.OAuthCredential;
import com.zaldetor.sdk.exceptions.AuthorizationException;
import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFNode;
import com.zaldetor.sdk.generated.IFTimePush;
import com.zaldetor.sdk.generated.IFVenue;
import com.zaldetor.sdk.listeners.OnAuthenticateUserFinished;
import com.zaldetor.sdk.listeners.OnQueryData;
import com.zaldetor.sdk.listeners.OnQueryPush;
import com.zaldetor.sdk.listeners.OnQueryRoute;
import com.zaldetor.sdk.listeners.OnQuerySegments;
import com.zaldetor.sdk.listeners.OnQuerySuccess;
import com.zaldetor.sdk.listeners.OnQueryVenues;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Primary class for handling interactions with the local SQLite database and cloud service.
 *
 */
public class DataManager {

    /**
     * Created on the first getInstance call and returned on every later one.
     */
    private static DataManager mSharedInstance;
    /**
     * Static and created only inside getInstance together with the shared instance; every network
     * call goes through it, so getInstance must have run before any of them.
     */
    private static GeosApiManager mGeosManager;
    /**
     * Reassigned from OAuthCredential.getInstance() on each getInstance call and at the start of
     * both authenticate methods; token reads and expiry checks go through it.
     */
    private static OAuthCredential mOauthCredential;
    private OAuthClient mOauthClient = new OAuthClient();

    /**
     * Overwritten with IfinitySDK.getWebAddress() on every getInstance call, so the literal holds
     * only until the first one.
     */
    private static String URL = "http://service.example/";
    /**
     * Set by both authenticate methods and read back by queryContent and hourlyTaskClientId to
     * re-authenticate; null until one of those methods has run.
     */
    private String mClientId;
    private String mClientSecret;

    private Timer timer;

    /**
     * Hold the lists from the last successful location load, except mNodeList, which holds the
     * last routeFromFloorId result; each stays null until its load succeeds.
     */
    private List<IFVenue> mVenueList;
    private List<IFFloorPlan> mFloorplanList;
    private List<IFArea> mAreaList;
    private List<IFNode> mNodeList;
    private List<IFContent> mContentList;
    private List<IFBeacon> mBeaconList;

    private static final String TAG = "IFDataManager";

    /**
     * Both branches return the stored token unchanged and no renewal happens here, so a caller
     * that needs a live token has to check isTokenExpired and call refreshToken itself.
     */
    public String getAccessToken() {
        if(mOauthCredential.expired())
        {
            return mOauthCredential.getAccessToken();

        }
        else
        {
            return mOauthCredential.getAccessToken();
        }
    }

    public static DataManager getInstance()
    {
        if (mSharedInstance == null)
        {
            mSharedInstance = new DataManager();
            mGeosManager = new GeosApiManager();
        }

        // Runs on every call, not just the first, so a credential instance or web address changed
        // in the SDK after startup is picked up the next time getInstance is called.
        mOauthCredential = OAuthCredential.getInstance();
        URL = IfinitySDK.getWebAddress();
        return mSharedInstance;
    }

    public void authenticateWithClientID(final String clientId,final String clientSecret, final OnAuthenticateUserFinished listener)
    {
        // The credentials are stored and handed to mGeosManager synchronously, before the worker
        // thread starts, so they are in place even if authentication later fails.
        mClientId = clientId;
        mClientSecret = clientSecret;
        mGeosManager.setClientCredentials(clientId, clientSecret);
        mOauthCredential = OAuthCredential.getInstance();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    mOauthClient.authenticate(clientId, clientSecret);
                    // Success is reported before the statistics event is sent, so the listener
                    // does not wait on it.
                    listener.onOAuthSuccess();

                    // Sends the OS version and device name as a system event after login; a
                    // JSONException here is swallowed, so it can neither reach the listener nor
                    // undo the success already reported.
                    try
                    {
                        String os = getAndroidVersion();
                        String device = getDeviceName();
                        StatsManager.getInstance().addSystemEvent(os, device);
                    }
                    catch (JSONException e)
                    {
                    }
                }
                catch (AuthorizationException ex)
                {
                    // Only AuthorizationException is caught, and the listener receives its
                    // toString text.
                    listener.onOAuthFailure(ex.toString());
                }

            }
        });
        t.start();
    }

    /**
     * Uses the same pattern as authenticateWithClientID with a username and password, but sends no
     * statistics event; the context is passed on to authenticateUser.
     */
    public void authenticateUserWithPassword(final Context context,final String client_id,
              final String client_secret,final String username,final String password,final OnAuthenticateUserFinished listener)
    {
        mClientId = client_id;
        mClientSecret = client_secret;
        mGeosManager.setClientCredentials(client_id, client_secret);
        mOauthCredential = OAuthCredential.getInstance();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    mOauthClient.authenticateUser(context, client_id, client_secret,username,password);
                    listener.onOAuthSuccess();
                }
                catch (AuthorizationException ex)
                {
                    listener.onOAuthFailure(ex.toString());
                }

            }
        });
        t.start();
    }

    /**
     * Does not store client_id or client_secret or pass them to mGeosManager, so later
     * re-authentication still uses the pair from the last authenticate call.
     */
    public void refreshToken(final Context context, final String client_id, final String client_secret,
                                        final OnAuthenticateUserFinished listener) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    mOauthClient.refreshToken(context, client_id, client_secret);
                    listener.onOAuthSuccess();
                }
                catch (AuthorizationException ex)
                {
                    listener.onOAuthFailure(ex.toString());
                }
            }
        });
        t.start();

    }

    public void clearTokens(Context context) {
        mOauthCredential.clearTokens(context);
    }

    /**
     * The context argument is not used; expiry is read from the in-memory credential.
     */
    public boolean isTokenExpired(Context context) {
        return mOauthCredential.expired();
    }

    public boolean hasTokens(Context context) {
        return mOauthCredential.hasTokens(context);
    }

    /**
     * location is dereferenced on the worker thread, so a null value throws there instead of in
     * the caller; results go straight from mGeosManager to the listener.
     */
    public void searchVenuesWithSuccess(final String queryString, final LatLng location, final int limit, final OnQueryVenues listener)
    {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mGeosManager.search(queryString, location.latitude, location.longitude, limit, listener);
            }
        });
        t.start();
    }

    public void loadNotifications(final String deviceToken, final OnQueryPush listener)
    {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mGeosManager.notifications(deviceToken, listener);
            }
        });
        t.start();
    }

    /**
     * Fetches all data for one position, then caches it in memory and in the database from inside
     * the success callback, on the worker thread.
     */
    public void loadDataForLocationWithSuccess(final Context context, final LatLng location, final OnQuerySuccess listener)
    {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mGeosManager.query(new OnQueryData() {

                    @Override
                    public void onSuccess(List<IFVenue> venues, List<IFFloorPlan> floorplans, List<IFBeacon> beacons, List<IFArea> areas, List<IFContent> content, List<IFTimePush> timepush) {
                        // The memory fields are replaced before the database writes start, so
                        // getVenues and the other getters already return the new lists while the
                        // rows are still being written; time-push data is only persisted.
                        mVenueList = venues;
                        mFloorplanList = floorplans;
                        mBeaconList = beacons;
                        mAreaList = areas;
                        mContentList = content;
                        // Writes venues, floor plans, areas, beacons, contents and time pushes in
                        // that order through one handler opened for editing.
                        DatabaseHandler db = new DatabaseHandler(context);
                        db.openDatabaseForEdit();
                        db.addOrUpdateVenues(venues);
                        db.addOrUpdateFloorplans(floorplans);
                        db.addOrUpdateAreas(areas);
                        db.addOrUpdateBeacons(beacons);
                        db.addOrUpdateContents(content);
                        db.addOrUpdateTimepush(timepush);
                        // The listener is notified before closeDatabase, while the edit handle is
                        // still open.
                        if (listener != null)
                        {
                            listener.onQuerySuccess();
                        }

                        db.closeDatabase();
                    }

                    @Override
                    public void onError(String error)
                    {
                        // Errors are always forwarded with code 0.
                        if (listener != null)
                            listener.onQueryError(error, 0);
                    }
                },
                location.latitude, location.longitude);
            }
        });
        t.start();
    }

    /**
     * Like each cache read below, this builds a fresh handler, opens it for reading, queries,
     * closes it and returns, blocking the calling thread for the duration of the query.
     */
    public List<IFBeacon> fetchBeaconsForFloor(Context context, final int floorId)
    {
        DatabaseHandler db = new DatabaseHandler(context);
        db.openDatabaseForRead();
        List<IFBeacon> beacons = db.getBeaconsOnFloor(floorId);
        db.closeDatabase();
        return beacons;
    }

    public List<IFVenue> fetchVenuesFromCacheWithBlock(Context context, LatLngBounds bounds)
    {
        DatabaseHandler db = new DatabaseHandler(context);
        db.openDatabaseForRead();
        // The bounds corners are passed northeast first, then southwest.
        List<IFVenue> venues = db.getVenuesWithinBounds(bounds.northeast, bounds.southwest);
        db.closeDatabase();
        return venues;
    }


    public List<IFVenue> fetchVenuesFromCache(Context context)
    {
        DatabaseHandler db = new DatabaseHandler(context);
        db.openDatabaseForRead();
        List<IFVenue> venues = db.getVenues();
        db.closeDatabase();
        // Calls size() on the result for the log line, so a null list returned by getVenues would
        // throw here.
        Log.e("TAG", "cached venues "+venues.size());
        return venues;
    }

    public List<IFFloorPlan> fetchFloorsFromCacheForVenueId(Context context, int venueId)
    {
        DatabaseHandler db = new DatabaseHandler(context);
        db.openDatabaseForRead();
        List<IFFloorPlan> floors = db.getFloorplans(venueId);
        db.closeDatabase();
        return floors;
    }

    public List<IFArea> fetchAreasFromCacheForVenueId(Context context, int venueId)
    {
        DatabaseHandler db = new DatabaseHandler(context);
        db.openDatabaseForRead();
        List<IFArea> areas = db.getAreasForVenue(venueId);
        db.closeDatabase();
        return areas;
    }

    public List<IFArea> fetchAreasFromCacheForFloorId(Context context, int floorId)
    {
        DatabaseHandler db = new DatabaseHandler(context);
        db.openDatabaseForRead();
        List<IFArea> areas = db.getAreasForFloor(floorId);
        db.closeDatabase();
        return areas;
    }

    /**
     * The signature takes toFloorId before fromFloorId, but mGeosManager receives fromFloorId
     * first; callers must follow the signature order.
     */
    public void routeFromFloorId(final LatLng from, final LatLng to, final int toFloorId,
                                 final int fromFloorId, final int transportType, final OnQueryRoute listener) {
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run() {
                mGeosManager.routeFromFloorId(fromFloorId, toFloorId, from.latitude, from.longitude, to.latitude, to.longitude,
                                              transportType, new OnQueryRoute() {
                    @Override
                    public void onSuccess(List<IFNode> nodeList) {
                        // Keeps the route in mNodeList before forwarding it, so getNodes matches
                        // the last successful route.
                        mNodeList = nodeList;
                        listener.onSuccess(nodeList);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        listener.onError(errorMessage);
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Empties every table but leaves the in-memory lists alone, so getVenues and the other getters
     * keep returning the last loaded data.
     */
    public void clearCache(Context context)
    {
        DatabaseHandler db = new DatabaseHandler(context);
        db.openDatabaseForEdit();
        db.truncateAllTables();
        db.closeDatabase();
    }

    /**
     * Runs synchronously; when the token is expired it re-authenticates over the network on the
     * calling thread, using the stored client id and secret.
     */
    public String queryContent(final int contentId) {
        String access_token = null;
        if(!mOauthCredential.expired())
        {
            access_token = mOauthCredential.getAccessToken();
        }
        else
        {
            // authenticate again with the stored client credentials
            mOauthClient.authenticate(mClientId,mClientSecret);
            access_token = mOauthCredential.getAccessToken();

        }

        // For content id 7 and domain D the result is D + "api/content/html?access_token=" + token
        // + "&id=7"; the path is appended directly, so D must end with a slash.
        return IfinitySDK.getDomain() + "api/content/html?access_token=" + access_token + "&id=" + contentId;

    }

    /**
     * Unlike routeFromFloorId, this passes venueId, hands the listener straight to mGeosManager
     * and does not touch mNodeList.
     */
    public void queryRoute(final LatLng from, final LatLng to, final int toFloorId, final int fromFloorId,
                           final int transportType, final int venueId, final OnQuerySegments listener)
    {
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run() {
                // mGeosManager.directions takes the start floor and coordinates, then the
                // destination floor and venue, then the destination coordinates.
                mGeosManager.directions(fromFloorId, from.latitude, from.longitude, toFloorId, venueId, to.latitude,
                                        to.longitude, transportType, listener);
            }
        });
        t.start();
    }

    /**
     * Returns the list reference from the last load, or null if none has succeeded; the in-memory
     * getters below work the same way.
     */
    public List<IFVenue> getVenues()
    {
        return mVenueList;
    }

    public IFBeacon getBeacon(String beaconId, Context context)
    {
        DatabaseHandler db = new DatabaseHandler(context);
        db.openDatabaseForRead();
        IFBeacon beacon = db.getBeacon(beaconId);
        db.closeDatabase();
        return beacon;
    }

    public String getFloorLabel(int floorId, Context context)
    {
        DatabaseHandler db = new DatabaseHandler(context);
        db.openDatabaseForRead();
        String floorLabel = db.getFloorLabel(floorId);
        db.closeDatabase();
        return floorLabel;
    }

    public IFTimePush getTimepushForId(int contentId, Context context)
    {
        DatabaseHandler db = new DatabaseHandler(context);
        db.openDatabaseForRead();
        IFTimePush tp = db.getTimepushForId(contentId);
        db.closeDatabase();
        return tp;
    }

    public IFArea getAreaForContentId(int contentId, Context context)
    {
        DatabaseHandler db = new DatabaseHandler(context);
        db.openDatabaseForRead();
        IFArea area = db.getAreaForContent(contentId);
        db.closeDatabase();
        return area;
    }

    public List<IFBeacon> getBeacons()
    {
        return mBeaconList;
    }

    public List<IFArea> getAreas()
    {
        return mAreaList;
    }

    public List<IFContent> getContents()
    {
        return mContentList;
    }

    public List<IFFloorPlan> getFloorplans()
    {
        return mFloorplanList;
    }

    public List<IFNode> getNodes()
    {
        return mNodeList;
    }

    /**
     * Looks up the time-push entry for the given timestamp within one venue.
     */
    public IFTimePush getContentForTime(long timestamp, int venueId, Context context)
    {
         DatabaseHandler db = new DatabaseHandler(context);
         db.openDatabaseForRead();
         IFTimePush tp = db.getTimepush(timestamp, venueId);
         db.closeDatabase();
         return tp;
    }

    public IFContent getContentForAreaId(int areaId, Context context)
    {
        DatabaseHandler db = new DatabaseHandler(context);
        db.openDatabaseForRead();
        IFContent content = db.getContentForArea(areaId);
        db.closeDatabase();
        return content;
    }

    /**
     * The contentId argument is passed to db.getContentForVenue unchanged.
     */
    public IFContent getContentForVenue(int contentId, Context context)
    {
        DatabaseHandler db = new DatabaseHandler(context);
        db.openDatabaseForRead();
        IFContent content = db.getContentForVenue(contentId);
        db.closeDatabase();
        return content;
    }

    /**
     * Despite the method name, the argument is used as a venue id and passed to db.getVenue.
     */
    public IFVenue getVenueForBeacon(int venueId, Context context)
    {
        DatabaseHandler db = new DatabaseHandler(context);
        db.openDatabaseForRead();
        IFVenue venue = db.getVenue(venueId);
        db.closeDatabase();
        return venue;
    }

    public IFArea getAreaForId(int areaId, Context context)
    {
        DatabaseHandler db = new DatabaseHandler(context);
        db.openDatabaseForRead();
        IFArea area = db.getArea(areaId);
        db.closeDatabase();
        return area;
    }

    public IFVenue getVenueForContentId(int contentId, Context context)
    {
        DatabaseHandler db = new DatabaseHandler(context);
        db.openDatabaseForRead();
        IFVenue venue = db.getVenueForContentId(contentId);
        db.closeDatabase();
        return venue;
    }

    public List<IFFloorPlan> getOutdoorFloorplans(Context context)
    {
        DatabaseHandler db = new DatabaseHandler(context);
        db.openDatabaseForRead();
        List<IFFloorPlan> outdoor = db.getOutdoorFloorplans();
        db.closeDatabase();
        return outdoor;
    }

    /**
     * For SDK_INT 30 with RELEASE "11" this returns "30 (11)".
     */
    private String getAndroidVersion()
    {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return sdkVersion + " (" + release +")";
    }

    /**
     * With manufacturer "Acme" and model "Acme X1" the result is "Acme X1"; with model "X1" it is
     * "Acme X1". The prefix check is case-sensitive, and one manufacturer string is matched
     * ignoring case and written in upper case.
     */
    private String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
            return "HTC " + model;
        } else {
            return manufacturer + " " + model;
        }
    }

    // Re-authenticates with the stored client credentials.
    TimerTask hourlyTaskClientId = new TimerTask () {
        @Override
        public void run () {
            // Calls the asynchronous method, so each run starts another thread; the empty
            // callbacks mean the outcome shows only in the credential state, and the stored id and
            // secret are null if no authenticate call has run.
            authenticateWithClientID(mClientId, mClientSecret, new OnAuthenticateUserFinished() {
                @Override
                public void onOAuthSuccess() {

                }

                @Override
                public void onOAuthFailure(String error) {

                }
            });
        }
    };

}
