/*
 * Fetches floor plans near a position from the api/floorplan endpoint and keeps them as an
 * IFFloorPlan list. queryFloorplans sends token, latitude, longitude and radius, logs the reply
 * and passes it with the URL and Android Context to parseJson, which rebuilds the list that
 * getFloorplans returns. getFloorplans returns null before any query has run.
 */
package com.zaldetor.sdk.dataproviders;

import android.content.Context;

import com.zaldetor.sdk.auth.JSONGet;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.utils.L;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IFFloorplanDataProvider {

	private static final String FLOORPLANS = "floorplans";
	private static final String PLACE_ID = "place_id";
	private static final String FLOOR_ID = "floor_id";
	private static final String MAP_ID = "map_id";
	private static final String NAME = "name";
	private static final String LABEL = "label";
	private static final String PATH = "path";
	
	private static final String API_FLOORPLAN = "api/floorplan";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String LAT = "lat";
	private static final String LNG = "lng";
	private static final String DISTANCE = "distance";
	
	
	
	/**
	 * Null until queryFloorplans runs; replaced with a new list on each parse.
	 */
	private ArrayList<IFFloorPlan> mFloorplanList;

	public IFFloorplanDataProvider() {
        
    }
	
	public void queryFloorplans(String URL, String access_token, String lat, String lng, String distance, Context context) {

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		
		params.add(new BasicNameValuePair(ACCESS_TOKEN, access_token));
		params.add(new BasicNameValuePair(LAT, lat));
		params.add(new BasicNameValuePair(LNG, lng));
		params.add(new BasicNameValuePair(DISTANCE, distance));

		// getting JSON string from URL
		JSONObject jsonObj = null;
		try {
			jsonObj = JSONGet.getJSONFromUrl(URL, params, API_FLOORPLAN);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The reply is logged before parsing, including when it is null.
		L.i("floorplans = "+jsonObj);
        parseJson(URL, jsonObj, context);
        
	}
	
	private void parseJson(String URL, JSONObject json, Context context){
		try {
			mFloorplanList = new ArrayList<IFFloorPlan>();
			// A null reply makes this call throw NullPointerException, which the catch below turns
			// into an error log, leaving the list empty.
			JSONArray array = json.getJSONArray(FLOORPLANS);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				IFFloorPlan fp = new IFFloorPlan();
				// The plan id is read from the place_id key; all six fields are required, and the
				// first missing one ends the loop with earlier plans kept.
				fp.setPlanId(obj.getInt(PLACE_ID));
				fp.setFloorId(obj.getInt(FLOOR_ID));
				fp.setMapId(obj.getString(MAP_ID));
				fp.setName(obj.getString(NAME));
				fp.setLabel(obj.getString(LABEL));
				fp.setPath(obj.getString(PATH));
				
				mFloorplanList.add(fp);
				
			}
		
			L.i("parsing floorplans finished");
		} catch (JSONException | NullPointerException e) {
			
			L.e(e.toString());
		}
		
		
		
	}
	
	/**
	 * Get floor plans
	 */
	public ArrayList<IFFloorPlan> getFloorplans() {
		
		
		return mFloorplanList;
	}
	
	
	private void handleFloorplanUpdate() {
	}
}
