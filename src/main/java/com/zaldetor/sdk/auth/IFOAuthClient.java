/*
 * Obtains OAuth2 tokens from the SDK's web address by posting form parameters to the
 * "oauth2/token" method, using the client-credentials, password or refresh-token grant. Each
 * public method fetches the shared IFOAuthCredential singleton, builds its parameter list, posts
 * it through JSONPost and hands the JSON reply to parseJson. parseJson copies the access token,
 * expiry and refresh token into the credential and queues a system event with device details in
 * IFStatsManager. It saves the tokens only when a Context has been stored. A null or malformed
 * reply surfaces as IFAuthorizationException.
 */
package com.zaldetor.sdk.auth;

import android.content.Context;
import android.os.Build;

import com.zaldetor.sdk.IfinitySDK;
import com.zaldetor.sdk.exceptions.IFAuthorizationException;
import com.zaldetor.sdk.managers.IFStatsManager;
import com.zaldetor.sdk.utils.L;
import com.zaldetor.sdk.utils.TimeGet;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class IFOAuthClient {

	/**
	 * Shared credential singleton, reassigned at the start of every public method because
	 * parseJson writes into it.
	 */
	private IFOAuthCredential mOauthCredential;
	private final static String ACCESS_TOKEN = "access_token";
	private final static String EXPIRES_IN = "expires_in";
	private final static String REFRESH_TOKEN = "refresh_token";
	private final static String SCOPE = "scope";
	private final static String PASSWORD = "password";
	private final static String USERNAME = "username";
	private final static String GRANT_TYPE = "grant_type";
   	private final static String CLIENT_SECRET = "client_secret";
   	private final static String CLIENT_ID = "client_id";
   	private static final String CLIENT_CREDENTIALS = "client_credentials";
	private static final String GRANT_TYPE_PASSWORD = "password";
	private static final String GRANT_TYPE_REFRESH = "refresh_token";
	/**
	 * Token endpoint path passed to every JSONPost request.
	 */
	private static final String METHOD = "oauth2/token";
	/**
	 * Scope value sent only with the password grant.
	 */
	private static final String SCOPE_API_FITTER = "api fitter";
	/**
	 * Set by authenticateUser and refreshToken but never by authenticate; while it is still null,
	 * parseJson updates the credential in memory but does not save it.
	 */
	private Context mContext;

	/**
	 * Method for authenticating with the client credentials
	 * @throws IFAuthorizationException
	 */
	public void authenticate(String clientID, String clientSecret) throws IFAuthorizationException {
		// Client-credentials grant: posts client_id, client_secret and
		// grant_type=client_credentials, with no user and no scope.
		mOauthCredential = IFOAuthCredential.getInstance();
		// Building post params
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(CLIENT_ID, clientID));
		params.add(new BasicNameValuePair(CLIENT_SECRET, clientSecret));
		params.add(new BasicNameValuePair(GRANT_TYPE, CLIENT_CREDENTIALS));

		// getting JSON object from URL
		JSONObject jObj = JSONPost.getJSONFromUrl(IfinitySDK.getWebAddress(), params,  METHOD);

		// A null reply from JSONPost means there is no usable response, so it is reported as a
		// failed authentication.
		if(jObj == null) {
			throw new IFAuthorizationException("Authentication failed");
		}
		
		// try to parse the JSON object into the credential
		try {
			parseJson(jObj);
		} catch (JSONException e) {
			// A reply missing access_token or expires_in raises JSONException, which is logged and
			// wrapped so callers handle only IFAuthorizationException.
			L.e("Authentication failed: "  + e.toString());
			L.d("Reauthenticating user");
			throw new IFAuthorizationException("Authentication failed: "  + e.toString());
		}
	}

	/**
	 * Method for authenticating the user
	 * @throws IFAuthorizationException
	 */
	public void authenticateUser(Context context, String clientID, String clientSecret, final String username, final String password) throws IFAuthorizationException {
		// Stored so parseJson can save the tokens returned for this user.
		mContext = context;
		mOauthCredential = IFOAuthCredential.getInstance();
		// Building post params
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(CLIENT_ID, clientID));
		params.add(new BasicNameValuePair(CLIENT_SECRET, clientSecret));
		params.add(new BasicNameValuePair(GRANT_TYPE, GRANT_TYPE_PASSWORD));
		params.add(new BasicNameValuePair(USERNAME, username));
		params.add(new BasicNameValuePair(PASSWORD, password));
		// Password grant adds username, password and the "api fitter" scope to the client fields.
		params.add(new BasicNameValuePair(SCOPE, SCOPE_API_FITTER));

		// getting JSON object from URL
		JSONObject jObj = JSONPost.getJSONFromUrl(IfinitySDK.getWebAddress(), params, METHOD);

		if(jObj == null) {
			throw new IFAuthorizationException("Authentication failed");
		}

		// try to parse the JSON object into the credential
		try {
			parseJson(jObj);
		} catch (JSONException e) {
			L.e("Authentication failed: "  + e.toString());
			L.d("Reauthenticating user");
			throw new IFAuthorizationException("Authentication failed: "  + e.toString());
		}
	}

	/**
	 * Method for refreshing the token
	 * @param context
	 * @param clientID
	 * @param clientSecret
	 * @throws IFAuthorizationException
	 */
	public void refreshToken(Context context, String clientID, String clientSecret) throws IFAuthorizationException {
		mContext = context;
		mOauthCredential = IFOAuthCredential.getInstance();
		// Building post params
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(CLIENT_ID, clientID));
		params.add(new BasicNameValuePair(CLIENT_SECRET, clientSecret));
		params.add(new BasicNameValuePair(GRANT_TYPE, GRANT_TYPE_REFRESH));

		// A refresh needs a stored refresh token; null or empty means none was received or loaded.
		if(mOauthCredential.getRefreshToken() == null || mOauthCredential.getRefreshToken().equals("")) {
			// Falls back to the client-credentials grant; mContext was already set above, so the
			// new tokens are saved.
			authenticate(clientID, clientSecret);
		} else {
			// The refresh token is appended only on this branch, after the grant fields.
			params.add(new BasicNameValuePair(REFRESH_TOKEN, mOauthCredential.getRefreshToken()));

			// getting JSON object from URL
			JSONObject jObj = JSONPost.getJSONFromUrl(IfinitySDK.getWebAddress(), params, METHOD);

			if(jObj == null) {
				throw new IFAuthorizationException("Authentication failed");
			}

			// try to parse the JSON object into the credential
			try {
				parseJson(jObj);
			} catch (JSONException e) {
				// Includes the raw reply in the log to show which field failed to parse.
				L.e("Authentication failed: "  + e.toString() + " " + jObj.toString());
				L.d("Reauthenticating user");
				throw new IFAuthorizationException("Authentication failed: "  + e.toString());
			}
		}
	}

	/**
	 * Method for parsing returned json to Oauthcredential object
	 * @param jObj
	 * @throws JSONException
	 */
    private void parseJson(JSONObject jObj) throws JSONException {
    	// getString and getInt throw when the key is absent, so a reply without access_token or
    	// expires_in stops here; expires_in seconds become an absolute date, e.g. 3600 gives one
    	// hour from now.
    	mOauthCredential.setAccessToken(jObj.getString(ACCESS_TOKEN));
    	mOauthCredential.setExpirationDate(jObj.getInt(EXPIRES_IN));
    	// The refresh token is optional in the reply; when it is absent it becomes "", which makes
    	// the next refreshToken call re-authenticate.
    	mOauthCredential.setRefreshToken(jObj.optString(REFRESH_TOKEN, ""));
    	// The stats event is queued before saving; a JSONException here also ends as an
    	// authentication failure, though the credential is already updated.
    	IFStatsManager.getInstance().addEventToBuffer(constructJSON());
    	if(mContext != null)
    		mOauthCredential.saveTokens(mContext);
	}
    
    /**
     * Method for constructing start app json message
     * @return
     * @throws JSONException
     */
    private JSONObject constructJSON() throws JSONException {
   		// Builds the event: type "system", the current time, and params with os "Android", the API
   		// level as a string (e.g. 29 becomes "29") and "manufacturer model".
   		JSONObject jObj = new JSONObject();
   		jObj.put("type", "system");
   		jObj.put("datetime",TimeGet.getCurrentTime() );
   		
   		JSONObject jParams = new JSONObject();
   		jParams.put("os", "Android");
   		jParams.put("version", Build.VERSION.SDK_INT+"");
   		jParams.put("device", Build.MANUFACTURER + " " + Build.MODEL);

   		jObj.put("params", jParams);
   		return jObj;
   	}

}
