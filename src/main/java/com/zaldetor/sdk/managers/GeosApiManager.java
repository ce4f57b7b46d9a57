package com.zaldetor.sdk.managers;

import android.content.Context;
import android.util.Log;

import com.zaldetor.sdk.IfinitySDK;
import com.zaldetor.sdk.auth.OAuthClient;
import com.zaldetor.sdk.auth.OAuthCredential;
import com.zaldetor.sdk.dataproviders.BeaconDataProvider;
import com.zaldetor.sdk.dataproviders.PushDataProvider;
import com.zaldetor.sdk.dataproviders.RouteDataProvider;
import com.zaldetor.sdk.dataproviders.SegmentDataProvider;
import com.zaldetor.sdk.dataproviders.VenueDataProvider;
import com.zaldetor.sdk.exceptions.AuthorizationException;
import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFNode;
import com.zaldetor.sdk.generated.IFTimePush;
import com.zaldetor.sdk.generated.IFVenue;
import com.zaldetor.sdk.listeners.OnAuthenticateUserFinished;
import com.zaldetor.sdk.listeners.OnQueryBeacon;
import com.zaldetor.sdk.listeners.OnQueryData;
import com.zaldetor.sdk.listeners.OnQueryPush;
import com.zaldetor.sdk.listeners.OnQueryRoute;
import com.zaldetor.sdk.listeners.OnQuerySegments;
import com.zaldetor.sdk.listeners.OnQuerySuccess;
import com.zaldetor.sdk.listeners.OnQueryVenueByID;
import com.zaldetor.sdk.listeners.OnQueryVenues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * It is a Manager for synchronize and data base action
 * 
 */
public class GeosApiManager {

	/**
	 * Data manager instance
	 */
	private static GeosApiManager mGeosManager;

	/**
	 * OAuth client library
	 */
	private OAuthClient mOauthClient = new OAuthClient();

	/**
	 * Client id
	 */
	private String mClientId;

	/**
	 * Client secret
	 */
	private String mClientSecret;
	
	/**
	 * Access token
	 */
	protected String mAccessToken;

	/**
	 * Server url
	 */
	private static String URL;

	/**
	 * Default tag for showing logs
	 */
	private static final String TAG = "IFDataManager";

	/**
	 * Instance of Oauth credential
	 */
	private static OAuthCredential mOauthCredential;
	
	/**
	 * Node list
	 */
	private List<IFNode> mNodeList;
	
	/**
	 * List of places
	 */
	private List<IFVenue> mVenueList;
	
	/**
	 * Get GeosApiManager instance
	 * 
	 * @return instance
	 */
	public static GeosApiManager getInstance() {
		// Created on first call and kept for the process; the constructor runs once, so the static
		// URL and credential are read at that moment.
		if (mGeosManager == null) {
			mGeosManager = new GeosApiManager();
		}
		return mGeosManager;
	}

	/**
	 * Manage data
	 * 
	 */
	protected GeosApiManager() {
		// The server address is read once here; later changes to the SDK web address do not reach
		// this manager.
		URL = IfinitySDK.getWebAddress();
		mOauthCredential = OAuthCredential.getInstance();
	}

	/**
	 * Sets client credentials
	 * 
	 * @param clientId
	 * @param clientSecret
	 */
	public void setClientCredentials(String clientId, String clientSecret) {
		mClientId = clientId;
		mClientSecret = clientSecret;
	}

	/**
	 * Authenticate user with success
	 * 
	 * @param listener
	 *            : Listener
	 */
	public void authenticateWithSuccess(final OnAuthenticateUserFinished listener) {
		// A null or empty ID fails before any network call. The ID is checked first, so only its
		// message is reported when both are missing.
		if (mClientId == null || mClientId.length() == 0) {
			listener.onOAuthFailure("Client ID is missing");
			return;
		}

		if (mClientSecret == null || mClientSecret.length() == 0) {
			listener.onOAuthFailure("Client secret is missing");
			return;
		}

		try {
			// The token is read back from the shared credential, not from the client. Success is
			// reported only if authenticate throws nothing.
			mOauthClient.authenticate(mClientId, mClientSecret);
			mAccessToken = mOauthCredential.getAccessToken();
			listener.onOAuthSuccess();
		} catch (AuthorizationException ex) {
			listener.onOAuthFailure(ex.getMessage());
		}
	}

	/**
	 * Refresh access token with success
	 * 
	 * @param callback
	 *            : Callback
	 */
	public void refreshAccessTokenWithSuccess(OnQuerySuccess callback) {
		// An unexpired token is reused without a network call. Otherwise a refresh is forced with
		// the stored client ID and secret.
		if (authenticated()) {
			mAccessToken = mOauthCredential.getAccessToken();
			callback.onQuerySuccess();
		} else {
			forceRefreshAccessTokenWithSuccess(callback);
		}
	}

	/**
	 * Force refresh access token with success
	 * 
	 * @param callback
	 *            : Callback
	 */
	public void forceRefreshAccessTokenWithSuccess(OnQuerySuccess callback) {
		try {
			mOauthClient.refreshToken(null, mClientId, mClientSecret);
			mAccessToken = mOauthCredential.getAccessToken();
			callback.onQuerySuccess();
		} catch (AuthorizationException ex) {
			// Code 0 is passed because only the exception message is reported.
			callback.onQueryError(ex.getMessage(), 0);
		}
	}

	/**
	 * Authenticated
	 * 
	 * @return true if authenticated, otherwise nope
	 */
	public boolean authenticated() {
		return !mOauthCredential.expired();
	}

	/**
	 * Search
	 * 
	 * @param queryString
	 *            : Query string
	 * @param lat
	 *            : Latitude of user position
	 * @param lng
	 *            : Longitude of user position
	 * @param limit
	 *            : Limit of results
	 * @param listener
	 *            : Listener
	 */
	public void search(String queryString, double lat, double lng, int limit, final OnQueryVenues listener) {

		VenueDataProvider pProvider;

		String access_token;

		// The shared credential is fetched again so an expired token is seen here. A new token is
		// used only in this call and not stored in mAccessToken.
		mOauthCredential = OAuthCredential.getInstance();

		if (!mOauthCredential.expired()) {
			access_token = mOauthCredential.getAccessToken();
		} else {
			mOauthClient.authenticate(mClientId, mClientSecret);
			access_token = mOauthCredential.getAccessToken();
		}

		String pLat = String.valueOf(lat);
		String pLng = String.valueOf(lng);
		String pLimit = String.valueOf(limit);
		// This search sends "0" in the flag slot, while query() sends "public".
		String pPublicFlag = "0";

		pProvider = new VenueDataProvider();
		pProvider.queryVenuesSearch(URL, access_token, queryString, pLat, pLng, pLimit, pPublicFlag, listener);
	}

	/**
	 * Query data
	 * 
	 * @param callback
	 *            : Well known callback
	 * @param lat
	 *            : Latitude of user position
	 * @param lng
	 *            : Longitude of user position
	 */
	public void query(final OnQueryData callback, double lat, double lng) {

		VenueDataProvider pProvider;

		String access_token;

		mOauthCredential = OAuthCredential.getInstance();

		if (!mOauthCredential.expired()) {
			access_token = mOauthCredential.getAccessToken();
		} else {
			mOauthClient.authenticate(mClientId, mClientSecret);
			access_token = mOauthCredential.getAccessToken();
		}

		String pLat = String.valueOf(lat);
		String pLng = String.valueOf(lng);
		String pPublicFlag = "public";

		pProvider = new VenueDataProvider();
		// At most "10" venues are requested. Each one is then expanded by GetVenuesData.
		pProvider.queryVenues(URL, access_token, pLat, pLng, "10", pPublicFlag, new OnQueryVenues() {

			@Override
			public void onSuccess(List<IFVenue> venueList, List<IFContent> _contentList) {
				// mVenueList must be set before GetVenuesData is built, because its constructor
				// calls get(), which reads the list size.
				mVenueList = venueList;
				new GetVenuesData(pProvider, access_token, callback,_contentList);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				callback.onError(errorMessage);
			}

		});

	}

	/**
	 * Fetches the details of every venue on its own thread, merges them into shared lists and
	 * calls the listener once, after every venue has answered.
	 */
	private class GetVenuesData {

		private List<IFFloorPlan>		mFloorList		= new ArrayList<IFFloorPlan>();
		private List<IFArea>			mAreaList		= new ArrayList<IFArea>();
		private List<IFBeacon>			mBeaconList		= new ArrayList<IFBeacon>();
		private List<IFContent>			mContentList	= new ArrayList<IFContent>();
		private List<IFTimePush>		mTimePushList	= new ArrayList<IFTimePush>();
		private VenueDataProvider		mDataProvider;
		private int						mCount;
		private int						mCounter;
		private String					mAccessToken;
		private OnQueryData				mListener;

		public GetVenuesData(VenueDataProvider provider, String accessToken, OnQueryData listener,List<IFContent> _contentList) {
			// Contents from the venue list query come first, and each venue's own contents are
			// appended after them.
			mContentList.addAll(_contentList);
			mAccessToken = accessToken;
			mListener = listener;
			mDataProvider = provider;
			get();
		}

		/**
		 * A failed venue still counts, so the listener fires even if some fetches fail; their data
		 * is then simply absent. The counter is reset to 0 after firing.
		 */
		private synchronized void addCounter() {
			mCounter++;
			Log.e("TAG", "add mCount =  " + mCounter + " " + mCount);
			if (mCounter == mCount) {
				mListener.onSuccess(mVenueList, mFloorList, mBeaconList, mAreaList, mContentList, mTimePushList);
				mCounter = 0;
			}

		}

		private void get() {
			// mCount is fixed before any thread starts, so every addCounter call compares against
			// the full venue count.
			mCount = mVenueList.size();

			Log.e("TAG", "mCount =  " + mCount);

			// With no venues, no thread is started and the listener is told at once, with empty
			// detail lists.
			if (mCount != 0) {
				for (final IFVenue p : mVenueList) {
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							VenueDataProvider dataProvider = new VenueDataProvider();
							dataProvider.queryVenueById(URL, mAccessToken, p.getVenueId(), "floors,beacons,areas,contents,pushes",
									new OnQueryVenueByID() {

										@Override
										public void onSuccess(IFVenue place, List<IFFloorPlan> _floorList, List<IFBeacon> _beaconList,
												List<IFArea> _areaList, List<IFContent> _contentList, List<IFTimePush> timePushList) {

											// This uses the same monitor as the synchronized
											// addCounter, so appends cannot interleave with the
											// final onSuccess reading the lists.
											synchronized (GetVenuesData.this) {
												mFloorList.addAll(_floorList);
												mAreaList.addAll(_areaList);
												mBeaconList.addAll(_beaconList);
												mContentList.addAll(_contentList);
												mTimePushList.addAll(timePushList);
											}
											// Called outside the block above; addCounter takes the
											// monitor itself.
											addCounter();
										}

										@Override
										public void onError(int errorCode, String errorMessage) {
											addCounter();
										}

									});
						}
					});
					t.start();
				}
			} else {
				mListener.onSuccess(mVenueList, mFloorList, mBeaconList, mAreaList, mContentList, mTimePushList);
			}
		}

	}

	/**
	 * Create beacon in venue id
	 * 
	 * @param venueId
	 *            : Venue id
	 * @param beacon
	 *            : Instance of IFbeacon
	 * @param callback
	 *            : Callback
	 */
	public void createBeaconInVenueId(final Context context,int venueId, IFBeacon beacon, final OnQuerySuccess callback) {
		BeaconDataProvider addBeacon = new BeaconDataProvider();
		// The reply is cached and then reported by storeBeacon.
		addBeacon.queryAddBeacon(URL, venueId, beaconParams(beacon), storeBeacon(context, callback));
	}

	/**
	 * Update beacon in venue id
	 * 
	 * @param venueId
	 *            : Venue id
	 * @param beacon
	 *            : Instance of IFbeacon, its beacon id names the one to update
	 * @param callback
	 *            : Callback
	 */
	public void updateBeaconInVenueId(final Context context, int venueId, IFBeacon beacon, final OnQuerySuccess callback) {
		BeaconDataProvider updateBeacon = new BeaconDataProvider();
		// The beacon's own ID selects the record to update; the other fields come from
		// beaconParams.
		updateBeacon.queryUpdateBeacon(URL, venueId, beacon.getID(), beaconParams(beacon), storeBeacon(context, callback));
	}

	/**
	 * Parameters that place and name a beacon on the backend
	 */
	private List<NameValuePair> beaconParams(IFBeacon beacon) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// This carries whatever token was last stored in mAccessToken; expiry is not checked here.
		params.add(new BasicNameValuePair("access_token", mAccessToken));
		// "" + value turns each number into its decimal string; a null name becomes the text
		// "null".
		params.add(new BasicNameValuePair("floor_id", "" + beacon.getFloorId()));
		params.add(new BasicNameValuePair("lat", "" + beacon.getLatitude()));
		params.add(new BasicNameValuePair("lng", "" + beacon.getLongitude()));
		params.add(new BasicNameValuePair("name", "" + beacon.getName()));
		return params;
	}

	/**
	 * Keeps the beacon the backend answers in the cache, then tells the callback
	 */
	private OnQueryBeacon storeBeacon(final Context context, final OnQuerySuccess callback) {
		return new OnQueryBeacon() {

			@Override
			public void onBeaconAddSuccess(IFBeacon beacon) {
				// The beacon is written to the local database before the callback runs, so the
				// callback can already read it there.
				DatabaseHandler db = new DatabaseHandler(context);
				// addOrUpdateBeacons takes a list, so the single beacon is wrapped in a
				// one-element list.
				List<IFBeacon>  beaconList = new ArrayList<IFBeacon>(Arrays.asList(beacon));
				db.openDatabaseForEdit();
				db.addOrUpdateBeacons(beaconList);
				db.closeDatabase();
				callback.onQuerySuccess();
			}

			@Override
			public void onBeaconAddError(String errorMessage, int errorCode) {
				callback.onQueryError(errorMessage, errorCode);
			}
		};
	}

	/**
	 * Get list of venues at lat and lng on distance
	 * Result is passed to callback
	 * 
	 * @param lat
	 *            : Latitude
	 * @param lng
	 *            : Longitude
	 * @param distance
	 *            : Distance of venue
	 * @param callback
	 *            : Callback
	 */
	public void venuesAt(double lat, double lng, double distance, final OnQueryVenues callback) {
		VenueDataProvider provider = new VenueDataProvider();
		// The distance goes in the slot that query() fills with "10". mAccessToken is used as it
		// stands, without an expiry check.
		provider.queryVenues(URL, mAccessToken, "" + lat, "" + lng, "" + distance, "0", new OnQueryVenues() {

			@Override
			public void onSuccess(List<IFVenue> result, List<IFContent> _contentList) {
				callback.onSuccess(result, _contentList);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				callback.onError(errorCode, errorMessage);
			}

		});
	}

	/**
	 * Get venue with id
	 * Result is passed to callback
	 * 
	 * @param id
	 *            : Id of venue
	 * @param callback
	 *            : Callback
	 */
	public void venueWithId(int id, final OnQueryVenueByID callback) {
		VenueDataProvider provider = new VenueDataProvider();
		provider.queryVenueById(URL, mAccessToken, id, "floors,areas,beacons,contents,pushes,", new OnQueryVenueByID() {

			@Override
			public void onSuccess(IFVenue place, List<IFFloorPlan> floorList, List<IFBeacon> beaconList, List<IFArea> areaList,
					List<IFContent> contentList, List<IFTimePush> pushList) {
				callback.onSuccess(place, floorList, beaconList, areaList, contentList, pushList);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				callback.onError(errorCode, errorMessage);
			}
		});
	}

	/**
	 * Get route from floor id to floor id
	 * 
	 * @param fromFloorId
	 *            : From floor id
	 * @param toFloorId
	 *            : To floor id
	 * @param fromFloorLatitude
	 *            : From floor latitude
	 * @param fromFloorLongitude
	 *            : From floor longitude
	 * @param toFloorLatitude
	 *            : To floor latitude
	 * @param toFloorLongitude
	 *            : To floor longitude
	 * @param transportationType
	 *            : Transportation type
	 * @param callback
	 *            : Callback
	 */
	public void routeFromFloorId(double fromFloorId, double toFloorId, double fromFloorLatitude, double fromFloorLongitude, double toFloorLatitude,
			double toFloorLongitude, int transportationType, final OnQueryRoute callback) {
		// We have to check the access token - it may be expired
		if (!mOauthCredential.expired()) {
			// The token is stored in mAccessToken, so later calls that read the field directly,
			// such as venuesAt or beacon edits, also get it.
			mAccessToken = mOauthCredential.getAccessToken();
		} else {
			mOauthClient.authenticate(mClientId, mClientSecret);
			mAccessToken = mOauthCredential.getAccessToken();
		}

		RouteDataProvider routeProvider = new RouteDataProvider();
		// The provider takes latitude, longitude and floor for each end, which is not the order of
		// this method's parameters.
		routeProvider.queryRoute(URL, mAccessToken, "" + fromFloorLatitude, "" + fromFloorLongitude, "" + fromFloorId, "" + toFloorLatitude, ""
				+ toFloorLongitude, "" + toFloorId, "" + transportationType, callback);

	}

	/**
	 * Get directions
	 * 
	 * @param fromFloorID
	 *            : From floor ID
	 * @param fromLatitude
	 *            : From latitude
	 * @param fromLongitude
	 *            : From longitude
	 * @param toFloorID
	 *            : To floor ID
	 * @param toVenueID
	 *            : To venue ID
	 * @param toLatitude
	 *            : To latitude
	 * @param toLongitude
	 *            : To longitude
	 * @param easyAccess
	 *            : Easy access
	 * @param listener
	 *            : Listener
	 */
	public void directions(int fromFloorID, double fromLatitude, double fromLongitude, int toFloorID, int toVenueID, double toLatitude,
			double toLongitude, int easyAccess, final OnQuerySegments listener) {

		// We have to check the access token - it may be expired
		if (!mOauthCredential.expired()) {
			mAccessToken = mOauthCredential.getAccessToken();
		} else {
			mOauthClient.authenticate(mClientId, mClientSecret);
			mAccessToken = mOauthCredential.getAccessToken();
		}

		SegmentDataProvider dataProvider = new SegmentDataProvider();

		// The arguments go as latitude, longitude, floor for each end, then venue and easy access,
		// not in this method's parameter order.
		dataProvider.querySegment(URL, mAccessToken, "" + fromLatitude, "" + fromLongitude, "" + fromFloorID, "" + toLatitude, "" + toLongitude,
				"" + toFloorID, "" + toVenueID, "" + easyAccess, listener);
	}

	/**
	 * Get notifications
	 * 
	 * @param deviceToken
	 *            : Device token
	 * @param callback
	 *            : Callback
	 */
	public void notifications(String deviceToken, OnQueryPush callback) {
		// We have to check the access token - it may be expired
		if (!mOauthCredential.expired()) {
			mAccessToken = mOauthCredential.getAccessToken();
		} else {
			mOauthClient.authenticate(mClientId, mClientSecret);
			mAccessToken = mOauthCredential.getAccessToken();
		}

		PushDataProvider pushProvider = new PushDataProvider();
		pushProvider.queryPush(URL, mAccessToken, deviceToken, "0", callback);
	}
}
