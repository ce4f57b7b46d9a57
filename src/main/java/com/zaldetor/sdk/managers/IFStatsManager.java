package com.zaldetor.sdk.managers;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the buffering of event data for the
 * zaldetor sdk.
 */
public class IFStatsManager {
	private static IFStatsManager mSharedInstance;
	private JSONArray mBuffer = new JSONArray();
	private static final int BUFFER_SIZE_LIMIT = 50;
	
	/**
	 * Builds the request parameters from the buffer in the
	 * background and then clears the buffer.
	 */
	class AsyncStats extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... ignored) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("access_token", "token"));
			// The buffer is serialized as one JSON array string, so the batch is sent as a single
			// parameter value.
			params.add(new BasicNameValuePair("json", mBuffer.toString()));
			// A fresh array starts the next batch after the current events have been copied into
			// the parameters.
			mBuffer = new JSONArray();
			return null;
		}
	}
	
	/**
	 * Gets the single IFStatsManager instance
	 * 
	 * @return IFStatsManager
	 */
	public static IFStatsManager getInstance()
	{
		// The instance is created on the first call.
		if (mSharedInstance == null) {

			mSharedInstance = new IFStatsManager();
		}

		return mSharedInstance;
	}
	
	private IFStatsManager()
	{
		
	}

	/**
	 * Adds an event to the buffer and sends it if the 
	 * buffer limit is reached.
	 *  
	 * @param jObj JSONObject
	 */
	public void addEventToBuffer(JSONObject jObj){
		mBuffer.put(jObj);
		
		// Each add at or above 50 events starts a new send.
		if(mBuffer.length() >= BUFFER_SIZE_LIMIT){
			sendData();
		}
	}
	
	private void sendData(){
		new AsyncStats().execute();
	}
	
}
