/*
 * Queries venues from the server and reports the parsed results through listener callbacks rather
 * than stored lists. queryVenues asks the venue endpoint for venues near a position and
 * parseVenuesJson turns them into IFVenue objects for OnQueryVenues; queryVenueById fetches one
 * venue's detail and parsePlaceByIdJson builds floor plans, beacons, areas and contents for
 * OnQueryVenueByID. Each query stores its listener in a field before the request, and the parser
 * reports to whatever listener that field holds, so with a null listener results and errors are
 * dropped. A null reply is reported as an error without parsing.
 */
package com.zaldetor.sdk.dataproviders;

import com.zaldetor.sdk.auth.JSONGet;
import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFTimePush;
import com.zaldetor.sdk.generated.IFVenue;
import com.zaldetor.sdk.listeners.OnQueryVenueByID;
import com.zaldetor.sdk.listeners.OnQueryVenues;
import com.zaldetor.sdk.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IFVenueDataProvider{

	private static final String ACCESS_TOKEN = "access_token";
	private static final String LAT = "lat";
	private static final String LNG = "lng";
	private static final String DISTANCE = "distance";
	private static final String PUBLIC = "public";
	private static final String VENUE = "venue";
	private static final String FIELDS = "fields";
	private static final String VENUE_PATH = "venue/";
	
	//JSON TAGS
	private static final String ACTIVE = "active";
	private static final String UUID = "uuid";
	private static final String FLOOR_X = "floor_x";
	private static final String FLOOR_Y = "floor_y";
	
	private static final String MAJOR = "major";
	private static final String MINOR = "minor";
	
	private static final String VENUE_ID = "venue_id";
	private static final String NAME = "name";
	private static final String CENTER = "center";
	
	private static final String FLOOR = "floor";
	private static final String MAP_ID = "map_id";
	private static final String LABEL = "label";
	
	private static final String CONTENT_ID = "content_id";
	private static final String AREA_ID = "area_id";
	
	private static final String CONTENT_IDS = "content_ids";
	private static final String COORDS = "coords";
	private static final String ORDER = "order";
	private static final String NULL ="null";
	
	private static final String USER_ID = "user_id";
	private static final String BEACON_ID = "beacon_id";
	private static final String IBEACON_ID = "ibeacon_id";
	
	private static final String UPDATE_TIME = "update_time";
	private static final String GEO_AREA = "geo_area";
	
	
	private static final String VENUES = "venues";
	private static final String FLOOR_ID = "floor_id";
	private static final String FLOORS = "floors";
	private static final String BEACONS = "beacons";	
	private static final String AREAS = "areas";
	private static final String CONTENTS = "contents";
	
	/**
	 * Overwritten by each queryVenues call; read by parseVenuesJson when reporting.
	 */
	private OnQueryVenues mVenueListener;
	private OnQueryVenueByID mVenueIdListener;
	

	public IFVenueDataProvider() {
        
    }
	
	
	/**
	 * Get venues closest to client
	 * @param URL set server address
	 * @param accessToken authorization token
	 * @param lat current user latitude
	 * @param lng current user longitude
	 * @param distance search radius
	 * @param isPublic public flag
	 * @param listener callback
	 * 
	 */
	public void queryVenues(String URL, String accessToken, String lat, String lng, String distance, String isPublic, 
				OnQueryVenues listener) {
		
		mVenueListener = listener;
		
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(ACCESS_TOKEN, accessToken));
		// Concatenating with an empty string turns a null argument into the text "null", so a null
		// lat is sent as the value "null".
		params.add(new BasicNameValuePair(LAT, ""+lat));
		params.add(new BasicNameValuePair(LNG, ""+lng));
		params.add(new BasicNameValuePair(DISTANCE, ""+distance));
		params.add(new BasicNameValuePair(PUBLIC, ""+isPublic));
		

		// getting JSON string from URL
		JSONObject jsonObj = null;
		try {
			jsonObj = JSONGet.getJSONFromUrl(URL, params, VENUE);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
			
		// The reply is checked here rather than in the parser, so parseVenuesJson and
		// parsePlaceByIdJson never see null and catch only JSONException.
		if(jsonObj == null){
			if(mVenueListener!=null)
				mVenueListener.onError(0, "Error, invalid JSON response");
		}
		else
				parseVenuesJson(jsonObj);
	}
		
		/**
	 * Get venue by id
	 * @param URL set server address
	 * @param accessToken authorization token
	 * @param id venue id
	 * @param fields fields what you need
	 * @param listener callback
	 */
	
	public void queryVenueById(String URL, String accessToken, int id, String fields,
			OnQueryVenueByID listener) {
		
		// Stored before the request so the parser can report through it; a later call replaces it.
		mVenueIdListener = listener;
		
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(ACCESS_TOKEN, accessToken));
		params.add(new BasicNameValuePair(FIELDS, fields));

		// getting JSON string from URL
		JSONObject jsonObj = null;
		try {
			jsonObj = JSONGet.getJSONFromUrl(URL, params, StringUtils.addStrings(VENUE_PATH, id));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
			
		if(jsonObj == null){
			if(mVenueIdListener!=null)
				mVenueIdListener.onError(0, "Error, invalid JSON response");
		}
		else
				parsePlaceByIdJson(jsonObj);
			         
	}
		
	private void parsePlaceByIdJson(JSONObject json) {
			
		List<IFFloorPlan> floorList = new ArrayList<IFFloorPlan>();
		List<IFBeacon> beaconList = new ArrayList<IFBeacon>();
		List<IFContent> contentList = new ArrayList<IFContent>();
		List<IFArea> areaList = new ArrayList<IFArea>();
			
		//In case of unexpected json, know where it fails
		String error = "";
			
		try {
			
			//Floors
			JSONArray floorArray = json.getJSONArray(FLOORS);
			error = FLOOR;
			for (int i = 0; i < floorArray.length(); i++) {
				JSONObject obj = floorArray.getJSONObject(i);
				IFFloorPlan fp = new IFFloorPlan();
				// Floor plans here take their plan id from venue_id, and their path is set to the
				// text "null".
				fp.setPlanId(obj.getInt(VENUE_ID));
				fp.setFloorId(obj.getInt(FLOOR_ID));
				fp.setMapId(obj.getString(MAP_ID));
				fp.setName(obj.getString(NAME));
				fp.setLabel(obj.getString(LABEL));
				fp.setPath(NULL);
				floorList.add(fp);
			}
			
			//Beacons
			JSONArray beaconArray = json.getJSONArray(BEACONS);
			error = "beacon";
			for (int i = 0; i < beaconArray.length(); i++) {
				JSONObject obj = beaconArray.getJSONObject(i);
				// Beacons whose name reads as the text "null" are skipped, the same rule the
				// beacon provider applies.
				if(!NULL.equals(obj.getString(NAME))){
					IFBeacon beacon = new IFBeacon();
					beacon.setUserId(obj.getInt(USER_ID));
					beacon.setID(obj.getInt(BEACON_ID));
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
						
					beaconList.add(beacon);
				}	
			}				
		
			//Areas
			error = AREAS;
				
			JSONArray array = json.getJSONArray(AREAS);	
			// contents is optional; when present its entries are added first, and then every area
			// adds one nameless IFContent per id in its content_ids, so the same area and content
			// pair can appear twice in the list.
			JSONArray content = json.optJSONArray(CONTENTS);
			
			//Contents
			if (content != null) {
				for (int i = 0; i < content.length(); i++) {
					JSONObject obj = content.getJSONObject(i);
					IFContent c = new IFContent();
					c.setAreaID(obj.getInt(AREA_ID));
					c.setContentId(obj.getInt(CONTENT_ID));
					c.setName(obj.getString(NAME));
						
					contentList.add(c);
				}
			}
						
			for (int i = 0; i < array.length(); i++) {
					
				JSONObject obj = array.getJSONObject(i);
				IFArea area = new IFArea();
				area.setAreaId(obj.getInt(AREA_ID));
				// Type id, description and coordinate floor positions are not read from this
				// reply; they are filled with 0, empty text and 0.
				area.setATypeId(0);
				area.setFloorId(obj.getInt(FLOOR_ID));		
				area.setName(obj.getString(NAME));
				area.setLatitude(obj.getDouble(LAT));
				area.setLongitude(obj.getDouble(LNG));
				area.setDescription("");
				area.setActive(obj.getBoolean(ACTIVE));
					
				// content_ids is required for every area; an area without it ends the parse with
				// an error labelled areas.
				JSONArray contentIds = obj.getJSONArray(CONTENT_IDS);
				for(int j = 0; j < contentIds.length(); j++){
					IFContent c = new IFContent();
					c.setAreaID(area.getAreaId());
						
					c.setContentId(contentIds.getInt(j));
					area.setContentId(c.getContentId());
						
					c.setName("");
						
					contentList.add(c);
						
				}
				JSONArray coords = obj.getJSONArray(COORDS);
				// The label switches to coords only after the coords array is fetched, and back to
				// areas before the next area, so a missing coords key is reported as areas.
				error = COORDS;
				for (int j = 0; j < coords.length(); j++) {
					JSONObject coord = coords.getJSONObject(j);
						
					area.addCoords(coord.getDouble(LAT), coord.getDouble(LNG), 
						coord.getInt(ORDER), 0, 0);
				}
				error = AREAS;
				areaList.add(area);	
			}
			
			// Success is reported once, after every section parsed; the venue argument is null and
			// the timed push list is empty, and an error anywhere means the listener gets only
			// onError with no partial lists.
			if (mVenueIdListener != null)
				mVenueIdListener.onSuccess(null, floorList, beaconList, areaList, contentList, new ArrayList<IFTimePush>());
			
					
		} catch (JSONException e) {
			if (mVenueIdListener != null)
				mVenueIdListener.onError(0, "Error parsing values from JSON file " + error);
		
		}
		
			
	}
		
	private void parseVenuesJson(JSONObject json){
		List<IFVenue> venueList = new ArrayList<IFVenue>();
		
		try {
			JSONArray array = json.getJSONArray(VENUES);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				IFVenue venue = new IFVenue();
				venue.setVenueId(obj.getInt(VENUE_ID));
				// update_time is read as a long, while ids use getInt; the position comes from the
				// nested geo_area.center object, which must be present for every venue.
				venue.setUpdateTime(obj.getLong(UPDATE_TIME));
				venue.setName(obj.getString(NAME));
				venue.setUserId(obj.getInt(USER_ID));
				
				JSONObject geo = obj.getJSONObject(GEO_AREA).getJSONObject(CENTER);
				
				venue.setCoords(geo.getDouble(LAT), geo.getDouble(LNG));
				
				venueList.add(venue);
			}
		
			// Every venue must parse for the list to be delivered; a single bad entry discards the
			// whole result and sends onError with code 0 instead.
			if (mVenueListener != null)
				mVenueListener.onSuccess(venueList, new ArrayList<IFContent>());
		} catch (JSONException e) {
			if (mVenueListener != null)
				mVenueListener.onError(0, "Error parsing values from JSON file");
		}
	}
	
		
		
}
