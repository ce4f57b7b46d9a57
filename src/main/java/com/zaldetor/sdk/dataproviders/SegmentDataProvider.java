package com.zaldetor.sdk.dataproviders;

import com.zaldetor.sdk.auth.JSONGet;
import com.zaldetor.sdk.generated.IFSegment;
import com.zaldetor.sdk.listeners.OnQuerySegments;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SegmentDataProvider extends DataProvider {
	private ArrayList<IFSegment> mSegmentList;
	private OnQuerySegments mListener;

	/**
	 * Method that queries route segments basing on given parameters
	 * 
	 * @param URL
	 *            - API URL
	 * @param access_token
	 *            - user access token
	 * @param from_lat
	 *            - geographical latitude of start point
	 * @param from_lng
	 *            - geographical longitude of start point
	 * @param from_floor
	 *            - floor id where start point is located
	 * @param to_lat
	 *            - geographical latitude of target point
	 * @param to_lng
	 *            - geographical longitude of target point
	 * @param to_floor
	 *            - floor id where target point is located
	 * @param to_venue
	 *            - venue id of target point
	 * @param transport
	 *            - transport type
	 * @param listener
	 *            - Query segment callback
	 */
	public void querySegment(String URL, String access_token, String from_lat,
			String from_lng, String from_floor, String to_lat, String to_lng,
			String to_floor, String to_venue, String transport,
			OnQuerySegments listener) {
		mListener = listener;
		JSONObject jObj = new JSONObject();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", access_token));
		// A value of "0" means none, so that parameter is left out of the request; the same rule
		// applies to to_floor and to_venue. A null value throws NullPointerException before any
		// request is made.
		if (!from_floor.equals("0")) {
			params.add(new BasicNameValuePair("from_floor", from_floor));
		}
		params.add(new BasicNameValuePair("from_lat", from_lat));
		params.add(new BasicNameValuePair("from_lng", from_lng));
		params.add(new BasicNameValuePair("to_lat", to_lat));
		params.add(new BasicNameValuePair("to_lng", to_lng));
		if (!to_floor.equals("0")) {
			params.add(new BasicNameValuePair("to_floor", to_floor));
		}
		if (!to_venue.equals("0")) {
			params.add(new BasicNameValuePair("to_venue", to_venue));
		}
		params.add(new BasicNameValuePair("transport", transport));
		try {
			jObj = JSONGet.getJSONFromUrl(URL, params, "directions");
		} catch (UnsupportedEncodingException e) {
			// Here an encoding failure is reported to the listener and nothing is parsed.
			if (mListener != null) {
				mListener.onSegmentError("parsing json error");
			}
			return;
		}

		parseJson(jObj);
	}

	/**
	 * Method that parses JSON response to IFSegment list
	 * 
	 * @param jObj
	 *            - JSONObject
	 */

	private void parseJson(JSONObject jObj) {
		try {
			// Replaced on every parse; after a JSON error it holds only the segments parsed before
			// the failure.
			mSegmentList = new ArrayList<IFSegment>();
			if (jObj != null) {
				JSONArray array = jObj.getJSONArray("segments");

				for (int i = 0; i < array.length(); i++) {
					IFSegment seg = parseSegment(array.getJSONObject(i));
					mSegmentList.add(seg);
				}
				if (mListener != null) {
					mListener.onSegmentSuccess(mSegmentList);
				}

			} else {
				// A null response means no usable JSON came back, which is reported as no route.
				if (mListener != null) {
					mListener.onSegmentError("no route for this parameters");
				}
			}

		} catch (JSONException ex) {
			// Reached when "segments" is missing or an element is not an object; no partial list
			// is delivered.
			if (mListener != null) {
				mListener.onSegmentError("data not valid");
			}

	}

	}
}
