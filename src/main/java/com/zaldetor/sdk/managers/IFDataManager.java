/*
 * Singleton that authenticates through IFOAuthClient, downloads venues and then each venue's
 * floors, beacons, areas and contents, saves them with IFDatabaseHandler, and keeps the latest
 * results in fields that the getters return. When the shared credential has expired, the query
 * methods re-authenticate with the client id and secret saved by authenticateWithClientID or
 * authenticateUser, so one of those should run first. queryData fetches the venue list, then
 * GetVenuesData starts one thread per venue and reports once every venue has answered.
 */
package com.zaldetor.sdk.managers;

import android.content.Context;
import android.util.Log;

import com.zaldetor.sdk.IfinitySDK;
import com.zaldetor.sdk.auth.IFOAuthClient;
import com.zaldetor.sdk.auth.IFOAuthCredential;
import com.zaldetor.sdk.dataproviders.IFRouteDataProvider;
import com.zaldetor.sdk.dataproviders.IFVenueDataProvider;
import com.zaldetor.sdk.exceptions.IFAuthorizationException;
import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFNode;
import com.zaldetor.sdk.generated.IFVenue;
import com.zaldetor.sdk.listeners.OnAuthenticateUserFinished;
import com.zaldetor.sdk.listeners.OnQueryData;
import com.zaldetor.sdk.listeners.OnQueryVenueByID;
import com.zaldetor.sdk.listeners.OnQueryVenues;
import com.zaldetor.sdk.models.IFDatabaseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads data from the API via REST and saves it in the local database.
 * To avoid blocking UI Thread a callback is called after finishing downloading data.
 * Downloaded content can be later accessed via proper getters eg. getVenues().
 */
public class IFDataManager {
    private static final String TAG = "IFDataManager";

    /**
     * Request base for queryData and queryRoute; getInstance replaces it with
     * IfinitySDK.getWebAddress() on every call.
     */
    private static String URL = "https://api-server.example/";
    private String mClientId;
    private String mClientSecret;

    // List of places
    private List<IFVenue> mVenueList;

    // List of beacons
    private List<IFBeacon> mBeaconList;

    // List of areas
    private List<IFArea> mAreaList;

    // List of floorplans
    private List<IFFloorPlan> mFloorplanList;

    // List of nodes
    private ArrayList<IFNode> mNodeList;

    // List of contents
    private List<IFContent> mContentList;

    // Variable to handle OAuth credentials
    private static IFOAuthCredential mOauthCredential;

    // Variable which does the communication with the server when authenticating user
    private IFOAuthClient mOauthClient = new IFOAuthClient();

    // Shared instance
    private static IFDataManager mSharedInstance;

    /**
     * Returns a Data Manager instance.
     *
     * @return Data Manager instance.
     */
    public static IFDataManager getInstance() {
        // Creates the instance only on the first call; the two assignments below run on every
        // call, re-reading the shared credential and the base address.
        if (mSharedInstance == null)
            mSharedInstance = new IFDataManager();

        mOauthCredential = IFOAuthCredential.getInstance();
        URL = IfinitySDK.getWebAddress();

        return mSharedInstance;
    }

    /**
     * Reports synchronously: onSuccess if authenticate returns, onFailure with the exception's
     * toString (class name plus message) on IFAuthorizationException; other exceptions propagate.
     * The id and secret are stored even when authentication fails, for re-authentication in the
     * query methods.
     */
    public void authenticateWithClientID(String clientId, String clientSercret,final OnAuthenticateUserFinished listener) {
        mClientId = clientId;
        mClientSecret = clientSercret;
        mOauthCredential = IFOAuthCredential.getInstance();
        try {

            mOauthClient.authenticate(clientId, clientSercret);
            listener.onSuccess();

        } catch (IFAuthorizationException ex) {
            listener.onFailure(ex.toString());

        }
    }

    /**
     * Same flow as authenticateWithClientID, with a user's name and password and a Context passed
     * to the OAuth client.
     */
    public void authenticateUser(final Context context,String clientId, String clientSercret, String username, String password, final OnAuthenticateUserFinished listener) {
        mClientId = clientId;
        mClientSecret = clientSercret;
        mOauthCredential = IFOAuthCredential.getInstance();
        try {

            mOauthClient.authenticateUser(context, clientId, clientSercret, username, password);
            listener.onSuccess();

        } catch (IFAuthorizationException ex) {
            listener.onFailure(ex.toString());

        }
    }

    /**
     * Unlike the authenticate methods, this does not store the given id and secret, so later
     * re-authentication keeps using those saved earlier.
     */
    public void refreshToken(final Context context,String clientId, String clientSercret, final OnAuthenticateUserFinished listener) {

        try {

            mOauthClient.refreshToken(context, clientId, clientSercret);
            listener.onSuccess();

        } catch (IFAuthorizationException ex) {
            listener.onFailure(ex.toString());

        }
    }

    public void clearTokens(final Context context) {
        mOauthCredential.clearTokens(context);
    }

    public boolean isTokenExpired(final Context context) {
        return mOauthCredential.expired();
    }

    public boolean hasTokens(final Context context) {
        return mOauthCredential.hasTokens(context);
    }

    /**
     * Builds, but does not fetch, the URL of a content item's HTML, with the token as a query
     * parameter and IfinitySDK.getDomain() as the base; for contentId 42 it ends in
     * api/content/html?access_token=<token>&id=42.
     */
    public String queryContent(int contentId) {

        String access_token;

        // Uses the cached token while it is valid; otherwise re-authenticates with the saved
        // client id and secret and reads the new token from the shared credential. An
        // IFAuthorizationException from authenticate propagates to the caller.
        if(!mOauthCredential.expired())
            access_token = mOauthCredential.getAccessToken();
        else {
            mOauthClient.authenticate(mClientId, mClientSecret);

            access_token = mOauthCredential.getAccessToken();
        }

        String html = IfinitySDK.getDomain() + "api/content/html?access_token=" + access_token + "&id=" + contentId;

        return html;
    }

    /**
     * Returns nothing; the route read from the provider right after queryRoute returns is stored
     * in mNodeList for getNodes.
     */
    protected void queryRoute(HashMap<String, String> params){

        String access_token;

        if(!mOauthCredential.expired())
            access_token = mOauthCredential.getAccessToken();
        else{
            mOauthClient.authenticate(mClientId, mClientSecret);

            access_token = mOauthCredential.getAccessToken();
        }

        IFRouteDataProvider routeProvider = new IFRouteDataProvider();

        // Keys missing from params give null, which is passed to the provider unchanged.
        String from_lat = params.get("from_lat");
        String from_lng = params.get("from_lng");
        String from_floor = params.get("from_floor");
        String to_lat = params.get("to_lat");
        String to_lng = params.get("to_lng");
        String to_floor = params.get("to_floor");
        String transport = params.get("transport");

        routeProvider.queryRoute(URL, access_token, from_lat, from_lng, from_floor, to_lat, to_lng, to_floor, transport);

        mNodeList = routeProvider.getRoute();

    }

    /**
     * Starts downloading data for building a local database from API.
     * The callback is called after the data of every venue has been queried.
     *
     * @param listener callback after finishing downloading data
     */
    public void queryData(HashMap<String, String> params, final Context context, final OnQueryData listener) {

        String access_token;

        // Same token check as queryContent; this token is also used for every per-venue request.
        if(!mOauthCredential.expired())
            access_token = mOauthCredential.getAccessToken();
        else {
            mOauthClient.authenticate(mClientId, mClientSecret);

            access_token = mOauthCredential.getAccessToken();
        }

        String lat = params.get("lat");
        String lng = params.get("lng");
        String distance = params.get("distance");
        String publicx = params.get("public");

        final IFVenueDataProvider pProvider = new IFVenueDataProvider();

        pProvider.queryVenues(URL, access_token, lat, lng, distance, publicx, new OnQueryVenues() {
            @Override
            public void onSuccess(List<IFVenue> _placeList) {

                // Each successful venue query replaces the venue list and restarts the other four
                // lists empty, discarding earlier results before GetVenuesData appends to them.
                mVenueList = _placeList;
                mFloorplanList = new ArrayList<IFFloorPlan>();
                mBeaconList = new ArrayList<IFBeacon>();
                mAreaList = new ArrayList<IFArea>();
                mContentList = new ArrayList<IFContent>();

                IFDatabaseHandler databaseHandler = new IFDatabaseHandler(context);
                databaseHandler.addOrUpdatePlaces(_placeList);

                new GetVenuesData(context, pProvider, access_token, listener);

            }

            @Override
            public void onError(int resultCode, String errorMessage) {
                // On failure no per-venue requests are made, and the fields keep their previous
                // values.
                Log.e(TAG, errorMessage);
                listener.onError(errorMessage);
            }
        });
    }

    /**
     * Runs one round of per-venue downloads: mCount is the number of venues and mCounter the
     * number of finished requests, successful or not.
     */
    private class GetVenuesData {
        private IFVenueDataProvider mDataProvider;
        private int mCount;
        private int mCounter;

        private OnQueryData mListener;
        private String mAccessToken;
        private Context mContext;

        public GetVenuesData(Context context, IFVenueDataProvider provider, String accessToken, final OnQueryData listener) {

            mContext = context;
            mAccessToken = accessToken;
            mListener = listener;

            mDataProvider = provider;

            get();
        }

        /**
         * Synchronized so parallel callbacks increment one at a time; the one that reaches mCount
         * calls onSuccess with the full venue list. With 3 venues of which one fails, the counter
         * goes 1, 2, 3 and onSuccess fires at 3, with the lists holding data from the two that
         * succeeded.
         */
        private synchronized void addCounter() {
            mCounter++;

            if (mCounter == mCount)
                mListener.onSuccess(mVenueList);
        }

        private void  get(){

            // Set before any thread starts, so every addCounter call compares against the final
            // count.
            mCount = mVenueList.size();
            // With no venues nothing would ever call addCounter, so success is reported at once
            // and the loop below does nothing.
            if (mCount == 0)
                mListener.onSuccess(mVenueList);

            for (final IFVenue p : mVenueList) {

                // One thread per venue; their callbacks can finish in any order.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        IFVenueDataProvider dataProvider = new IFVenueDataProvider();
                        // The callback also delivers contents, which are stored alongside the
                        // requested floors, beacons and areas.
                        dataProvider.queryVenueById(URL, mAccessToken, p.getVenueId(), "floors,beacons,areas", new OnQueryVenueByID() {
                            @Override
                            public void onSuccess(IFVenue place, List<IFFloorPlan> _floorList, List<IFBeacon> _beaconList, List<IFArea> _areaList, List<IFContent> _contentList) {

                                IFDatabaseHandler databaseHandler = new IFDatabaseHandler(mContext);
                                databaseHandler.addOrUpdateAreas(_areaList);
                                databaseHandler.addOrUpdateBeacons(_beaconList);
                                databaseHandler.addOrUpdateFloorplans(_floorList);
                                databaseHandler.addOrUpdateContents(_contentList);
                                // Same monitor as addCounter, so appends to these shared
                                // ArrayLists from this round's parallel callbacks do not overlap.
                                synchronized (GetVenuesData.this) {
                                    mFloorplanList.addAll(_floorList);
                                    mBeaconList.addAll(_beaconList);
                                    mAreaList.addAll(_areaList);
                                    mContentList.addAll(_contentList);
                                }

                                // Counted only after merging, so when the last count fires
                                // onSuccess, every successful venue's data is already in the
                                // fields.
                                addCounter();
                            }

                            @Override
                            public void onError(int resultCode, String errorMessage) {
                                Log.e(TAG, errorMessage);
                                // A failed venue still counts, so the listener fires once all
                                // venues have answered; that venue just adds nothing to the lists.
                                addCounter();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Returns a list of downloaded places.
     *
     * @return places list
     */
    public List<IFVenue> getVenues() {
        // Returns the live field, not a copy: null before the first successful queryData, and
        // filled with venues as soon as the venue query succeeds, while details may still be
        // downloading.
        return mVenueList;
    }

    /**
     * Returns a list of downloaded beacons.
     *
     * @return beacons list
     */
    public List<IFBeacon> getBeacons() {
        return mBeaconList;
    }

    /**
     * Returns a list of downloaded areas.
     *
     * @return areas list
     */
    public List<IFArea> getAreas() {
        return mAreaList;
    }

    /**
     * Returns a list of downloaded contents.
     *
     * @return contents list
     */
    public List<IFContent> getContents() {
        return mContentList;
    }

    /**
     * Returns a list of downloaded floor plans.
     *
     * @return floor plans list
     */
    public List<IFFloorPlan> getFloorplans() {
        return mFloorplanList;
    }

    /**
     * Returns a list of downloaded nodes.
     *
     * @return nodes list
     */
    public List<IFNode> getNodes() {return mNodeList; }
}
