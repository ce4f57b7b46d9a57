package com.zaldetor.sdk;

/**
 * SDK Configurations settings
 *
 */
public final class IfinitySDK {

	//Settings for allowing developer to set SDK into a mode used only for debugging
	public static boolean DEV_MODE=false;
    /**
     * Must end with "/", since getWebAddress() appends "api/v1/" directly. DEV_MODE overrides this
     * value in both getters.
     */
    private static String DEFAULT = "https://backend.example/";

	/**
	 * Methods allows user to set SDK into a mode used during development.
	 * 
	 */
	public static void setTestModeOn() {

		DEV_MODE=true;
	}
	
	//Constant for domain name and web service address
	/**
	 * Methods returns web servise address used for communication with backend
	 * @return web servise address
	 */
	public final static String getWebAddress(){

		if(DEV_MODE)
	    	return "http://test.backend.example/api/v1/";
	    else
            return DEFAULT+"api/v1/";
	}

	/**
	 * Methods returns domain of the backend
	 * @return backend domain
	 */
	public final static String getDomain(){

		if(DEV_MODE)
			return "http://test.backend.example/";
		else
			return DEFAULT;
	}

    /**
     * The value should end with "/" for the same reason. It has no effect while DEV_MODE is on.
     */
    public final static void changeDefaultServer(String def){
        DEFAULT = def;
    }
	
	/**
	 * Methods returns version of SDK 
	 * @return string in semantic version format
	 */
	public final static String getVersion(){
		return "0.1.0";
	}

	/**
	 * Methods returns SDK supported server API version
	 * @return running server id
	 */
	public final static int getBackendType(){
		return 3;
	}
}
