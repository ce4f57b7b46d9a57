package com.zaldetor.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaldetor.sdk.utils.L;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the current tokens and expiry in memory and mirrors them to the shared preferences file
 * named after the app package.
 */
public class IFOAuthCredential {

	private String mAccessToken = "";
	private String mRefreshToken = "";
	private String mTokenType;
	private Date mExpirationDate;
	public static IFOAuthCredential sharedInstance;
	
	//Constants
	private static final String TOKEN_TYPE = "token_type";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String REFRESH_TOKEN = "refresh_token";
	private static final String EXPIRATION_DATE = "expiration_date";
	private Context mContext;
	
	
	/**
	 * Method for obtaining a singleton object of this class
	 * @return
	 */
	public static IFOAuthCredential getInstance() {
		// Created lazily on first use, so every client call shares this one instance.
		if(sharedInstance == null)
			sharedInstance = new IFOAuthCredential();
		
		return sharedInstance;
	}
	
	/**
	 * Method for setting the expiration date of an access token
	 * @param seconds - number of life seconds of the token
	 */
	public void setExpirationDate(int seconds) {
		Calendar nowDate = Calendar.getInstance();//the time now
		L.d("Token aquired at: " + nowDate.getTime().toString());
		// Expiry is counted from the moment of the call: 3600 seconds received now gives an expiry
		// one hour from now.
		nowDate.add(Calendar.SECOND, seconds);
		this.mExpirationDate = nowDate.getTime();
		L.d("Token expiration date set to: " + this.mExpirationDate.toString());
	}

	/**
	 * Method for saving tokens to shared preferences
	 * @param context
	 */
	public void saveTokens(Context context) {
		L.d("saving tokens");
		mContext = context;
		SharedPreferences prefs = 
				mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(ACCESS_TOKEN, mAccessToken);
		editor.putString(REFRESH_TOKEN, mRefreshToken);
		editor.putString(TOKEN_TYPE, mTokenType);
		// Stored as Date.toString(). hasTokens parses it back with the matching English pattern,
		// so both formats must change together.
		editor.putString(EXPIRATION_DATE, mExpirationDate.toString());
		editor.apply();
	}
	
	/**
	 * Method for clearing all tokens when loggin out. This should only be called when the user is logging out or when unsure of the state of the tokens.
	 * @param context
	 */
	public void clearTokens(Context context){
		SharedPreferences prefs =
				context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Clears the whole package-named file, not only the keys written by saveTokens. commit
		// writes synchronously before the fields are reset.
		editor.clear();
		editor.commit();
		mAccessToken = "";
		mRefreshToken = "";
		mTokenType = "";
	}
	
	/**
	 * Method for accessing tokens from shared preferences. Returns true if tokens have been found. It also loads them in the oauth credential
	 * @param context
	 * @return
	 */
	public boolean hasTokens(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		mAccessToken = prefs.getString(ACCESS_TOKEN, "");
		mRefreshToken = prefs.getString(REFRESH_TOKEN, "");
		L.d("token " + (mRefreshToken.equals("") ? "missing" : "loaded"));
		mTokenType = prefs.getString(TOKEN_TYPE, "");
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
		try {
			// A missing or unreadable date leaves mExpirationDate unchanged. On a fresh instance
			// it stays null, and expired() then reports true.
			mExpirationDate = f.parse(prefs.getString(EXPIRATION_DATE, ""));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Both tokens must be non-empty, so an access token alone counts as no tokens. The fields
		// are loaded either way.
		if(mAccessToken.equals("") || mRefreshToken.equals(""))
			return false;
		return true;
	}
	
	/**
	 * Setter of the access token
	 * @param mAccessToken
	 */
	public void setAccessToken(String mAccessToken) {
		this.mAccessToken = mAccessToken;
	}

	/**
	 * Setter of the refresh token
	 * @param mRefreshToken
	 */
	public void setRefreshToken(String mRefreshToken) {
		this.mRefreshToken = mRefreshToken;
	}
	
	/**
	 * Getter of the refresh token
	 * @return
	 */
	public String getRefreshToken() {
		return mRefreshToken;
	}

	/**
	 * Setter of the tokentype
	 * @param tokenType
	 */
	public void setTokenType(String tokenType){
		this.mTokenType = tokenType;
	}
	
	/**
	 * Getter of the expiration date of the token
	 * @return
	 */
	public Date getExpirationDate() {
		return this.mExpirationDate;
	}
	
	/**
	 * Getter of the access token
	 * @return
	 */
	public String getAccessToken() {
		return mAccessToken;
	}
	
	/**
	 * Method for returning if the token is expired or not
	 * @return
	 */
	public boolean expired() {
		Calendar nowDate = Calendar.getInstance();//the time now
		// A null date counts as expired. before is strict, so a token expiring exactly now is not
		// yet expired.
		if(this.mExpirationDate == null)
			return true;
		if(this.mExpirationDate.before(nowDate.getTime()))
			return true;
		return false;
		
	}
	
}
