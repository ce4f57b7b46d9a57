/*
 * Obtains OAuth2 tokens from the oauth2/token endpoint and stores them in the shared
 * OAuthCredential. Each public method builds a form parameter list with the client id, the secret
 * and a grant type (client credentials, password or refresh token). It posts the list through
 * JSONPost to IfinitySDK.getWebAddress() and hands the reply to parseJson. A null reply, or one
 * missing the required fields, becomes an AuthorizationException. Tokens are written to storage
 * only when a Context has been recorded on this client.
 */
package com.zaldetor.sdk.auth;

import android.content.Context;
import android.os.Build;

import com.zaldetor.sdk.IfinitySDK;
import com.zaldetor.sdk.exceptions.AuthorizationException;
import com.zaldetor.sdk.utils.L;
import com.zaldetor.sdk.utils.TimeGet;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthClient {

	/**
	 * Set by authenticateUser and refreshToken, and parseJson saves tokens only when it is
	 * non-null. authenticate never sets it, so a client-credentials login is persisted only if an
	 * earlier call on this instance stored a context.
	 */
	private Context mContext;
	private static final String CLIENT_CREDENTIALS = "client_credentials";
	private static final String GRANT_TYPE_PASSWORD = "password";
	private static final String GRANT_TYPE_REFRESH = "refresh_token";
	private static final String METHOD = "oauth2/token";

	private static final String CLIENT_ID = "client_id";
	private static final String CLIENT_SECRET = "client_secret";
	private static final String GRANT_TYPE = "grant_type";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String SCOPE = "scope";
	private static final String SCOPE_API_FITTER = "api fitter";

    private OAuthCredential mOauthCredential;

	private static final String ACCESS_TOKEN = "access_token";
	private static final String REFRESH_TOKEN = "refresh_token";
	private static final String EXPIRES_IN = "expires_in";

    public void authenticate(String clientId, String clientSecret) throws AuthorizationException {
		mOauthCredential = OAuthCredential.getInstance();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(CLIENT_ID, clientId));
		params.add(new BasicNameValuePair(CLIENT_SECRET, clientSecret));
		params.add(new BasicNameValuePair(GRANT_TYPE, CLIENT_CREDENTIALS));

		JSONObject jObj = JSONPost.getJSONFromUrl(IfinitySDK.getWebAddress(), params, METHOD);
        // JSONPost returns null both for a failed request and for a body that is not a JSON
        // object.
        if (jObj == null) throw new AuthorizationException("Authentication failed");

		try {
			parseJson(jObj);
		} catch (JSONException e) {
			L.e("Authentication failed: " + e.toString());
			L.d("Reauthenticating user");
			throw new AuthorizationException("Authentication failed: "+e.toString());
		}
    }

    public void authenticateUser(Context context, String clientId, String clientSecret, String username,
                                    String password) throws AuthorizationException {
		mContext = context;
		mOauthCredential = OAuthCredential.getInstance();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(CLIENT_ID, clientId));
		params.add(new BasicNameValuePair(CLIENT_SECRET, clientSecret));
		params.add(new BasicNameValuePair(GRANT_TYPE, GRANT_TYPE_PASSWORD));
        params.add(new BasicNameValuePair(USERNAME, username));
        params.add(new BasicNameValuePair(PASSWORD, password));
        // Only the password grant sends the api fitter scope; the other two grants do not.
        params.add(new BasicNameValuePair(SCOPE, SCOPE_API_FITTER));

		JSONObject jObj = JSONPost.getJSONFromUrl(IfinitySDK.getWebAddress(), params, METHOD);
		if (jObj == null) throw new AuthorizationException("Authentication failed");

		try {
			parseJson(jObj);
		} catch (JSONException e) {
			L.e("Authentication failed: " + e.toString());
			L.d("Reauthenticating user");
			throw new AuthorizationException("Authentication failed: "+e.toString());
		}
    }

	public void refreshToken(Context context, String clientId, String clientSecret) throws AuthorizationException {
		mContext = context;

		mOauthCredential = OAuthCredential.getInstance();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(CLIENT_ID, clientId));
		params.add(new BasicNameValuePair(CLIENT_SECRET, clientSecret));
		params.add(new BasicNameValuePair(GRANT_TYPE, GRANT_TYPE_REFRESH));

		// The refresh token comes from the shared credential, so it must have been set by an
		// earlier login or loaded by OAuthCredential.hasTokens.
		String token = mOauthCredential.getRefreshToken();
		if(token!=null&&!token.equals("")) {
			params.add(new BasicNameValuePair(REFRESH_TOKEN, mOauthCredential.getRefreshToken()));
			JSONObject jObj = JSONPost.getJSONFromUrl(IfinitySDK.getWebAddress(), params, METHOD);
			if (jObj == null) throw new AuthorizationException("Authentication failed");

			try {
				parseJson(jObj);
			} catch (JSONException e) {
				L.e("Authentication failed: " + e.toString() + " "+ jObj.toString());
				L.d("Reauthenticating user");
				throw new AuthorizationException("Authentication failed: "+e.toString());
			}
		} else {
			// No refresh token stored, fall back to client credentials
			authenticate(clientId, clientSecret);
		}
	}

	/**
	 * The reply must contain access_token and expires_in, or a JSONException is thrown. A missing
	 * refresh_token is stored as an empty string, which makes the next refreshToken call fall back
	 * to client credentials.
	 */
	private void parseJson(JSONObject obj) throws JSONException {
		mOauthCredential.setAccessToken(obj.getString(ACCESS_TOKEN));
		// expires_in counts seconds from now, so a value of 3600 sets the expiration one hour
		// after this call.
		mOauthCredential.setExpirationDate(obj.getInt(EXPIRES_IN));
        mOauthCredential.setRefreshToken(obj.optString(REFRESH_TOKEN,
                ""));
		if (mContext != null)mOauthCredential.saveTokens(mContext);
    }

	private JSONObject constructJSON() throws JSONException {
		JSONObject jObj = new JSONObject();
		jObj.put("type", "system");
		jObj.put("datetime", TimeGet.getCurrentTime());

		JSONObject jParams = new JSONObject();
		jParams.put("os", "Android");
		jParams.put("version", Build.VERSION.SDK_INT + "");
		jParams.put("device", Build.MANUFACTURER + " " + Build.MODEL);
		jObj.put("params", jParams);
		return jObj;
	}

}
