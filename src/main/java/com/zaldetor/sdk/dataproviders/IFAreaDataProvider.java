/*
 * Fetches areas near a position from the server's api/area endpoint and turns the reply into
 * IFArea and IFContent lists held on the instance. queryAreas sends the token, latitude, longitude
 * and radius as request parameters, logs the reply and hands it to parseJson, which rebuilds both
 * lists; getAreas and getContents then return them. Calls must go in that order: before any query
 * both getters return null, and each query replaces the lists that later getter calls see.
 */
package com.zaldetor.sdk.dataproviders;

import com.zaldetor.sdk.auth.JSONGet;
import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.utils.L;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IFAreaDataProvider{
	
	private static final String ACCESS_TOKEN = "access_token";
	private static final String LAT = "lat";
	private static final String LNG = "lng";
	private static final String DISTANCE = "distance";
	private static final String API_AREA = "api/area";
	private static final String AREAS = "areas";
	
	private static final String CONTENTS = "contents";
	private static final String AREA_ID = "area_id";
	private static final String CONTENT_ID = "content_id";
	private static final String NAME = "name";
	
	private static final String ATYPE_ID = "atype_id";
	private static final String FLOOR_ID ="floor_id";
	private static final String DESCRIPTION ="description";
	private static final String ACTIVE ="active";
	private static final String COORDS ="coords";
	private static final String ORDER = "order";
	private static final String FLOOR_X = "floor_x";
	private static final String FLOOR_Y = "floor_y";
	
	
	
	
	/**
	 * Null until the first query; replaced with a fresh list at the start of every parse, so a
	 * caller holding an earlier reference keeps the earlier results.
	 */
	private ArrayList<IFArea> mAreaList;
	private ArrayList<IFContent> mContentList;

	
	public IFAreaDataProvider() {
    }
	
	
	/**
	 * Get areas closest to client
	 * @param URL set server address
	 * @param access_token authorization token
	 * @param lat current user latitude
	 * @param lng current user longitude
	 * @param distance search radius
	 * 
	 */
	public void queryAreas(String URL, String access_token, String lat, String lng, String distance){

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair(ACCESS_TOKEN, access_token));
		params.add(new BasicNameValuePair(LAT, lat));
		params.add(new BasicNameValuePair(LNG, lng));
		params.add(new BasicNameValuePair(DISTANCE, distance));

		// getting areas JSON string from URL
		JSONObject jsonObj = null;
		try {
			jsonObj = JSONGet.getJSONFromUrl(URL, params, API_AREA);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// When jsonObj is null (the encoding error path, or a null result from JSONGet), the null
		// is logged and passed on, and parseJson's NullPointerException handler absorbs it,
		// leaving both lists empty.
		L.i("areas = "+jsonObj);

		parseJson(jsonObj);
		
	}
	
	private void parseJson(JSONObject json) {
		try {
			mAreaList = new ArrayList<IFArea>();
			mContentList = new ArrayList<IFContent>();
			
			// The areas key is required while contents is optional: optJSONArray yields null when
			// it is absent, so the content loop is skipped and the content list stays empty.
			JSONArray array = json.getJSONArray(AREAS);	
			JSONArray content = json.optJSONArray(CONTENTS);
			
			if (content != null) {
				for (int i = 0; i < content.length(); i++) {
					JSONObject obj = content.getJSONObject(i);
					IFContent c = new IFContent();
					c.setAreaID(obj.getInt(AREA_ID));
					c.setContentId(obj.getInt(CONTENT_ID));
					c.setName(obj.getString(NAME));
					
					mContentList.add(c);
				}
			}
			// Contents are read before areas, so a malformed content entry aborts the parse with
			// the content list partly filled and the area list empty.
			for (int i = 0; i < array.length(); i++) {
				
				JSONObject obj = array.getJSONObject(i);
				IFArea area = new IFArea();
				area.setAreaId(obj.getInt(AREA_ID));
				// optInt falls back to 0 when atype_id is missing or not numeric, while every
				// other area field uses a get call that throws and ends the whole parse, keeping
				// areas already added.
				area.setATypeId(obj.optInt(ATYPE_ID));
				area.setFloorId(obj.getInt(FLOOR_ID));		
				area.setName(obj.getString(NAME));
				area.setLatitude(obj.getDouble(LAT));
				area.setLongitude(obj.getDouble(LNG));
				area.setDescription(obj.getString(DESCRIPTION));
				area.setActive(obj.getBoolean(ACTIVE));
				JSONArray coords = obj.getJSONArray(COORDS);
				for (int j = 0; j < coords.length(); j++) {
					JSONObject coord = coords.getJSONObject(j);
					
					area.addCoords(coord.getDouble(LAT), coord.getDouble(LNG), 
							   coord.getInt(ORDER), coord.getInt(FLOOR_X), coord.getInt(FLOOR_Y));
				}
				mAreaList.add(area);
			}
		
			L.i("parsing areas finished");

		} catch (JSONException | NullPointerException e) {
		
			L.e(e.toString());
		}
	}
	
	/**
	 * Get areas
	 */
	public ArrayList<IFArea> getAreas() {
		return mAreaList;
	}
	/**
	 * Get contents
	 */
	public ArrayList<IFContent> getContents() {
		return mContentList;
	}
}
