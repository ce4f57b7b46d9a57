package com.zaldetor.sdk.managers;

import com.zaldetor.sdk.auth.IFOAuthClient;
import com.zaldetor.sdk.exceptions.IFAuthorizationException;
import com.zaldetor.sdk.listeners.OnAuthenticateUserFinished;

/**
 * Holds the client credentials and passes them to a single IFOAuthClient owned by this instance.
 */
public class IFGeosApiManager {
	private static IFGeosApiManager mGeosManager;
	private IFOAuthClient mOauthClient = new IFOAuthClient();
	private String mClientId;
	private String mClientSecret;

	/**
	 * Singleton
	 * 
	 * @return Shared instance of IFGeosApiManager
	 */
	public static IFGeosApiManager getInstance() {
		// Creates the shared instance on the first call. The check and the assignment are not
		// synchronized.
		if (mGeosManager == null) {
			mGeosManager = new IFGeosApiManager();
		}
		return mGeosManager;
	}
	
	
	private IFGeosApiManager(){
	
	}
	
	/**
	 * Set client id and client secret for Ifinity authorization 
	 * 
	 * @param client_id
	 * @param client_secret
	 */
	public void setClientCredentials(String client_id, String client_secret){
		mClientId = client_id;
		mClientSecret = client_secret;
	}
	
	/**
	 * Authenticate user based on formerly set client_id and client_secret and return result
	 * 
	 * @param listener Result of authentication (success and failure)
	 */
	public void authenticateWithSuccess(OnAuthenticateUserFinished listener) {
		// A null or empty credential is reported through the listener, and the OAuth client is not
		// called. The client ID is checked first, so if both are missing only its message is sent.
		if (mClientId == null || mClientId.length() == 0) {
			listener.onOAuthFailure("Client ID is missing");
			return;
		}
		if (mClientSecret == null || mClientSecret.length() == 0) {
			listener.onOAuthFailure("Client secret is missing");
			return;
		}
		try {
			mOauthClient.authenticate(mClientId, mClientSecret);
			// Success is reported only when authenticate returns normally. Exceptions other than
			// IFAuthorizationException reach the caller.
			listener.onOAuthSuccess();
		} catch (IFAuthorizationException ex) {
			listener.onOAuthFailure(ex.getMessage());
		}
	}
}
