/*
 * Loads venue data and passes it to listeners. queryVenues and queryVenuesSearch fetch a list of
 * venues, from "venue" and "venue/_search", and share parseVenuesJson, which reports through
 * mVenueListener. queryVenueById fetches one venue's resource, and parseVenueByIdJson gathers its
 * floor plans, beacons, areas, contents and time pushes for mVenueIdListener. Each query stores
 * its listener before fetching, so the latest call decides where results go. Errors always carry
 * code 0.
 */
package com.zaldetor.sdk.dataproviders;

import com.zaldetor.sdk.IfinitySDK;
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

public class VenueDataProvider extends DataProvider {
	/**
	 * Shared by both list queries; whichever ran last owns it.
	 */
	private OnQueryVenues mVenueListener;
	private OnQueryVenueByID mVenueIdListener;

	public VenueDataProvider() {

		// The SDK domain is read once, when the provider is built, into the inherited mDomain
		// field.
		mDomain = IfinitySDK.getDomain();
	}

	/**
	 * Method that parses JSON from the API server into a List of IFVenue
	 * 
	 * @param URL
	 *            - API URL
	 * @param accessToken
	 *            - user access token
	 * @param lat
	 *            - geographical latitude
	 * @param lng
	 *            - geographical longitude
	 * @param distance
	 *            - distance which will be included in search
	 * @param isPublic
	 *            - not sent, "public" is always 1
	 * @param listener
	 *            - Query venues callback
	 */
	public void queryVenues(String URL, String accessToken, String lat,
			String lng, String distance, String isPublic,
			OnQueryVenues listener) {

		mVenueListener = listener;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("access_token", accessToken));
		params.add(new BasicNameValuePair("lat", lat));
		params.add(new BasicNameValuePair("lng", lng));
		params.add(new BasicNameValuePair("distance", distance));
		params.add(new BasicNameValuePair("public", "1"));
		JSONObject jsonObj = null;

		try {

			jsonObj = JSONGet
					.getJSONFromUrl(URL, params, "venue");

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		// Null here also covers the encoding failure above, which is only printed, so the listener
		// still gets onError.
		if (jsonObj == null) {
			if (mVenueListener != null) {
				mVenueListener.onError(0, "Error, invalid JSON response");
			}
		} else {
			parseVenuesJson(jsonObj);
		}

	}

	/**
	 * Works like queryVenues, but sends a search text and a result limit instead of a distance,
	 * and uses the "venue/_search" resource. isPublic is ignored here as well, and "public" is
	 * always sent as "1". Results go through the same parseVenuesJson path.
	 */
	public void queryVenuesSearch(String URL, String accessToken, String query,
			String lat, String lng, String limit, String isPublic,
			OnQueryVenues listener) {

		mVenueListener = listener;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("access_token", accessToken));
		params.add(new BasicNameValuePair("query", query));
		params.add(new BasicNameValuePair("lat", lat));
		params.add(new BasicNameValuePair("lng", lng));
		params.add(new BasicNameValuePair("limit", limit));
		params.add(new BasicNameValuePair("public", "1"));
		JSONObject jsonObj = null;

		try {

			jsonObj = JSONGet.getJSONFromUrl(URL, params, "venue/_search");

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		if (jsonObj == null) {
			if (mVenueListener != null) {
				mVenueListener.onError(0, "Error, invalid JSON response");
			}
		} else {
			parseVenuesJson(jsonObj);
		}

	}

	/**
	 * Method that parses JSON from API and passes the venue's floors,
	 * beacons, areas, contents and pushes to the callback
	 * 
	 * @param URL
	 *            - API URL
	 * @param accessToken
	 *            - user access token
	 * @param venueId
	 *            - id of venue
	 * @param fields
	 *            - fields to request
	 * @param listener
	 *            - Query venue by id callback
	 */
	public void queryVenueById(String URL, String accessToken, int venueId,
			String fields, OnQueryVenueByID listener) {
		mVenueIdListener = listener;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", accessToken));
		params.add(new BasicNameValuePair("fields", fields));
		JSONObject jsonObj = null;

		try {
			// The resource name is built from "venue/" and venueId, so each venue has its own
			// resource.
			jsonObj = JSONGet.getJSONFromUrl(URL, params,
					StringUtils.addStrings("venue/", venueId));

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		if (jsonObj == null) {
			if (mVenueIdListener != null) {
				mVenueIdListener.onError(0, "Error, invalid JSON response");
			}
		} else {
			// venueId is passed on so that every parsed time push is linked to the requested
			// venue.
			parseVenueByIdJson(jsonObj, venueId);
		}

	}

	private List<IFFloorPlan> parseFloorplans(JSONArray floorArray)
			throws JSONException {
		List<IFFloorPlan> floorList = new ArrayList<IFFloorPlan>();
		for (int i = 0; i < floorArray.length(); i++) {
			JSONObject obj = floorArray.getJSONObject(i);
			IFFloorPlan fp = parseFloorplan(obj);
			floorList.add(fp);
		}
		return floorList;
	}

	private List<IFBeacon> parseBeacons(JSONArray beaconArray)
			throws JSONException {
		List<IFBeacon> beaconList = new ArrayList<IFBeacon>();
		for (int i = 0; i < beaconArray.length(); i++) {
			JSONObject obj = beaconArray.getJSONObject(i);
			// Beacons whose name comes back as the text "null" are skipped, which is how getString
			// returns a JSON null. For example, three beacons with a null name on the middle one
			// give a list of two. A beacon with no "name" key throws and fails the whole venue
			// parse.
			if (!"null".equals(obj.getString("name"))) {
				IFBeacon beacon = parseBeacon(obj);
				beaconList.add(beacon);
			}
		}
		return beaconList;
	}

	private List<IFTimePush> parsePushes(JSONArray content, int venueId)
			throws JSONException {
		List<IFTimePush> pushList = new ArrayList<IFTimePush>();
		// A null array means the section was absent; the result is then an empty list instead of
		// an error.
		if (content != null) {
			for (int i = 0; i < content.length(); i++) {
				JSONObject obj = content.getJSONObject(i);
				IFTimePush c = parseTimePush(obj, venueId);
				pushList.add(c);
			}
			return pushList;
		} else {
			return pushList;
		}
	}

	private List<IFContent> parseContents(JSONArray content)
			throws JSONException {
		List<IFContent> contentList = new ArrayList<IFContent>();
		if (content != null) {
			for (int i = 0; i < content.length(); i++) {
				JSONObject obj = content.getJSONObject(i);
				IFContent c = parseContent(obj);
				contentList.add(c);
			}
			return contentList;
		} else {
			return contentList;
		}
	}

	/**
	 * Unlike contents and pushes, the array must be present: the caller gets it with getJSONArray,
	 * which throws if it is missing.
	 */
	private List<IFArea> parseAreas(JSONArray array) throws JSONException {
		List<IFArea> areaList = new ArrayList<IFArea>();

		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			IFArea area = parseArea(obj);
			areaList.add(area);
		}
		return areaList;
	}

	/**
	 * parseJson from API and passes floors, beacons, areas, contents and
	 * pushes to the callback
	 * 
	 * @param json
	 *            - JSONObject
	 */
	private void parseVenueByIdJson(JSONObject json, int venueId) {

		List<IFFloorPlan> floorList = new ArrayList<IFFloorPlan>();
		List<IFBeacon> beaconList = new ArrayList<IFBeacon>();
		List<IFContent> contentList = new ArrayList<IFContent>();
		List<IFArea> areaList = new ArrayList<IFArea>();
		List<IFTimePush> timePushList = new ArrayList<IFTimePush>();
		// Records which section was being parsed, so a failure reads like "Error parsing values
		// from JSON file beacons" followed by the exception text. A failure in any section
		// discards all sections parsed so far.
		String error = "";
		try {
			error = "floor";
			JSONArray floorArray = json.getJSONArray("floors");
			floorList = parseFloorplans(floorArray);
			error = "beacons";
			JSONArray beaconArray = json.getJSONArray("beacons");
			beaconList = parseBeacons(beaconArray);
			error = "areas";
			JSONArray array = json.getJSONArray("areas");
			areaList = parseAreas(array);
			error = "contents";
			// optJSONArray returns null when "contents" is missing or is not an array, so this
			// section and "pushes" are optional, while floors, beacons and areas are required.
			JSONArray content = json.optJSONArray("contents");
			contentList = parseContents(content);
			error = "pushes";
			JSONArray pushes = json.optJSONArray("pushes");
			timePushList = parsePushes(pushes, venueId);
			if (mVenueIdListener != null) {
				// The venue itself is passed as null; only its parts are delivered.
				mVenueIdListener.onSuccess(null, floorList, beaconList,
						areaList, contentList, timePushList);
			}
		} catch (JSONException e) {
			if (mVenueIdListener != null) {
				mVenueIdListener.onError(0,
						"Error parsing values from JSON file " + error + " "
								+ e.getMessage());
			}
		}
	}

	/**
	 * parseJSONObject into ArrayList of IFVenue
	 * 
	 * @param json
	 *            - JSONObject
	 */
	private void parseVenuesJson(JSONObject json) {
		// Gathers the contents of only those venues that have one, in venue order. Each item is
		// the same object that is also attached to its venue's content field.
		List<IFVenue> venueList = new ArrayList<IFVenue>();
		List<IFContent> contentList = new ArrayList<IFContent>();
		try {
			JSONArray array = json.getJSONArray("venues");
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);

				IFVenue venue = parseVenue(obj);

				// A content id of 0 means the venue has no content. Any other id requires a
				// "content" object, and without one the whole list fails. For example, venues with
				// ids 0 and 5 give two venues but one content.
				if (venue.getContentId() != 0) {
					JSONObject content = obj.getJSONObject("content");
					IFContent c = parseContent(content);
					contentList.add(c);

					venue.content = c;
				}
				venueList.add(venue);

			}
			if (mVenueListener != null) {
				mVenueListener.onSuccess(venueList, contentList);
			}

		} catch (JSONException e) {
			// One bad venue fails the whole list, so the listener gets either every venue or none.
			if (mVenueListener != null) {
				mVenueListener.onError(0,
						"Error parsing values from JSON file " + e.getMessage());
			}
		}

	}
}
