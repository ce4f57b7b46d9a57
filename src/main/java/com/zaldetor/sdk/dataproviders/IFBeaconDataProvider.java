/*
 * Fetches beacons near a position from the api/beacon endpoint and keeps them as an IFBeacon list
 * on the instance. queryBeacons sends token, latitude, longitude and radius, logs the reply and
 * passes it to parseJson, which rebuilds the list that getBeacons returns. getBeacons returns null
 * until a query has run, and each query replaces the list.
 */
package com.zaldetor.sdk.dataproviders;

import com.zaldetor.sdk.auth.JSONGet;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.utils.L;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IFBeaconDataProvider {

	
	private static final String NAME = "name";
	private static final String USER_ID = "user_id";
	private static final String BEACON_ID = "beacon_id";
	private static final String UUID = "uuid";
	private static final String ACTIVE = "active";
	private static final String IBEACON_ID = "ibeacon_id";
	private static final String LAT = "lat";
	private static final String LNG = "lng";
	private static final String FLOOR_ID = "floor_id";
	private static final String FLOOR_X = "floor_x";
	private static final String FLOOR_Y = "floor_y";
	private static final String AREA_ID = "area_id";
	private static final String MAJOR = "major";
	private static final String MINOR = "minor";
	private static final String BEACONS = "beacons";
	private static final String API_BEACON = "api/beacon";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String DISTANCE = "distance";
	
	/**
	 * Null until the first query runs; replaced by a new list on every parse.
	 */
	private ArrayList<IFBeacon> mBeaconList;
	

	public IFBeaconDataProvider() {
        
    }
	
	/**
	 * Parse failures do not reach the caller through the throws clause: parseJson catches them
	 * itself, so they show only as an error log line and a partly filled or empty list.
	 */
	public void queryBeacons(String URL, String access_token, String lat, String lng, String distance) throws JSONException {
		
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		
		params.add(new BasicNameValuePair(ACCESS_TOKEN, access_token));
		params.add(new BasicNameValuePair(LAT, lat));
		params.add(new BasicNameValuePair(LNG, lng));
		params.add(new BasicNameValuePair(DISTANCE, distance));

		// getting JSON string from URL
		JSONObject jsonObj = null;
		try {
			jsonObj = JSONGet.getJSONFromUrl(URL, params, API_BEACON);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		L.i("beacons = "+jsonObj);
        parseJson(jsonObj);
        
        
	}
	
	private void parseJson(JSONObject json){
		try {
			mBeaconList = new ArrayList<IFBeacon>();
			JSONArray array = json.getJSONArray(BEACONS);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				// Entries whose name reads as the text "null" are skipped entirely and are not
				// treated as errors.
				if(!"null".equals(obj.getString(NAME))){
					IFBeacon beacon = new IFBeacon();
					beacon.setUserId(obj.getInt(USER_ID));
					beacon.setID(obj.getInt(BEACON_ID));
					// area_id, major and minor default to 0 through optInt when absent; any other
					// missing or mistyped field throws and stops the parse, keeping beacons
					// already added.
					beacon.setAreaId(obj.optInt(AREA_ID));
					beacon.setName(obj.getString(NAME));
					beacon.setIBeaconId(obj.getString(IBEACON_ID));
					beacon.setActive(obj.getBoolean(ACTIVE));
					beacon.setUUID(obj.getString(UUID));
					beacon.setFloorId(obj.getInt(FLOOR_ID));
					beacon.setLatitude(obj.getDouble(LAT));
					beacon.setLongitude(obj.getDouble(LNG));
					beacon.setFloorX(obj.getInt(FLOOR_X));
					beacon.setFloorY(obj.getInt(FLOOR_Y));
					beacon.setMajor(obj.optInt(MAJOR));
					beacon.setMinor(obj.optInt(MINOR));
					
					mBeaconList.add(beacon);
					L.i("beacon added "+ beacon.getName());
					
				}
			}
		
			L.i("parsing beacons finished");
		} catch (JSONException | NullPointerException e) {
			
			// Catches the NullPointerException raised when the request yielded no JSON object, as
			// well as any JSONException from a missing or mistyped field.
			L.e(e.toString());
		}
		
		
		
	}
	
	/**
	 * Get beacons
	 */
	public ArrayList<IFBeacon> getBeacons() {
		
		
		return mBeaconList;
	}
	
	
	
private void handleBeaconsUpdate() {
	}

}
