/*
 * Holds the current OAuth tokens and their expiration time in one process-wide instance and
 * persists them in the app's private SharedPreferences file, named after the package. saveTokens
 * writes the in-memory values, and hasTokens reads them back into the fields. clearTokens wipes
 * both the file and the token fields, and expired compares the expiration with the current time.
 */
package com.zaldetor.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaldetor.sdk.utils.L;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class OAuthCredential {

	private static final String ACCESS_TOKEN = "access_token";
	private static final String REFRESH_TOKEN = "refresh_token";
	private static final String TOKEN_TYPE = "token_type";
	private static final String EXPIRATION_DATE = "expiration_date";

    /**
     * Created lazily by getInstance; OAuthClient reads and writes tokens through this one object,
     * so a value set through one reference is seen through every other.
     */
    public static OAuthCredential sharedInstance;

    private String mAccessToken = "";
    private String mRefreshToken = "";

	private Context mContext;

	private Date mExpirationDate;
	private String mTokenType;

    public static OAuthCredential getInstance() {
		if(sharedInstance==null) sharedInstance = new OAuthCredential();
        return sharedInstance;
	}

	public void setExpirationDate(int expiresIn) {
		Calendar nowDate = Calendar.getInstance();
		L.d("Token aquired at: " + nowDate.getTime().toString());
		nowDate.add(Calendar.SECOND, expiresIn);
		mExpirationDate = nowDate.getTime();
        L.d("Token expiration date set to: " + mExpirationDate.toString());
    }

	public void saveTokens(Context context) {
		L.d("saving tokens");
		mContext = context;

		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(),
                Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(ACCESS_TOKEN, mAccessToken);
		editor.putString(REFRESH_TOKEN, mRefreshToken);
		editor.putString(TOKEN_TYPE, mTokenType);
		// The date is stored as Date.toString(), which hasTokens parses back with the matching
		// English pattern. Changing either format breaks the round trip.
		editor.putString(EXPIRATION_DATE, mExpirationDate.toString());
		editor.apply();
    }

	public void clearTokens(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		// commit writes synchronously, unlike the apply used in saveTokens.
		editor.commit();
		mAccessToken = "";
		mRefreshToken = "";
		mTokenType = "";
	}



	public boolean hasTokens(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        mAccessToken = prefs.getString(ACCESS_TOKEN, "");
        mRefreshToken = prefs.getString(REFRESH_TOKEN, "");
        L.d("token "+(mRefreshToken.equals("") ? "empty" : "present"));
        mTokenType = prefs.getString(TOKEN_TYPE, "");
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy",
                Locale.ENGLISH);

        try {
            // If no date is stored, parsing the empty default fails and mExpirationDate keeps its
            // previous value. On a fresh instance that value is null, so expired() then reports
            // true.
            mExpirationDate = format.parse(prefs.getString(EXPIRATION_DATE, ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Returns true only when both tokens are non-empty. The fields are loaded as a side effect
        // even when it returns false.
        if (mAccessToken.equals("") || mRefreshToken.equals("")) return false;
        return true;

    }

    public void setAccessToken(String accessToken) {
        this.mAccessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.mRefreshToken = refreshToken;
    }
    
    public String getRefreshToken() {
    	return mRefreshToken;
    }


	public void setTokenType(String tokenType) {
		this.mTokenType = tokenType;
	}

	public Date getExpirationDate() {
		return mExpirationDate;
	}

	public String getAccessToken() {
		return this.mAccessToken;
	}

	public boolean expired() {
		Calendar nowDate = Calendar.getInstance();
		if (mExpirationDate == null) return true;
		if (mExpirationDate.before(nowDate.getTime())) return true;
		return false;
	}

}
