/*
 * Requests a route from the "route" resource between two points, each given by latitude, longitude
 * and floor, plus a transport type, and reports the route nodes it gets back. queryRoute stores
 * the listener, fetches the JSON through JSONGet and always hands the result to parseJson.
 * parseJson rebuilds mNodeList and calls onSuccess or onError. getRoute exposes the list left by
 * the latest parse.
 */
package com.zaldetor.sdk.dataproviders;

import com.zaldetor.sdk.auth.JSONGet;
import com.zaldetor.sdk.generated.IFNode;
import com.zaldetor.sdk.listeners.OnQueryRoute;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides methods that query routes between nodes, parse the JSON
 * received from the API and make a List of route nodes.
 * 
 */
public class RouteDataProvider extends DataProvider {

	/**
	 * Replaced with a fresh list at the start of every parse, even one that fails. If the third
	 * node throws, the list keeps the first two, so getRoute can return a partial route after
	 * onError.
	 */
	private ArrayList<IFNode> mNodeList;
	private OnQueryRoute mListener;

	public void queryRoute(String URL, String access_token, String from_lat,
			String from_lng, String from_floor, String to_lat, String to_lng,
			String to_floor, String transport, OnQueryRoute listener) {

		mListener = listener;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("access_token", access_token));
		params.add(new BasicNameValuePair("from_lat", from_lat));
		params.add(new BasicNameValuePair("from_lng", from_lng));
		params.add(new BasicNameValuePair("from_floor", from_floor));
		params.add(new BasicNameValuePair("to_lat", to_lat));
		params.add(new BasicNameValuePair("to_lng", to_lng));
		params.add(new BasicNameValuePair("to_floor", to_floor));
		params.add(new BasicNameValuePair("transport", transport));

		JSONObject jsonObj = null;
		try {
			jsonObj = JSONGet.getJSONFromUrl(URL, params, "route");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		// No null check here: a failed encoding leaves jsonObj null, and parseJson turns that into
		// onError.
		parseJson(jsonObj);

	}

	/**
	 * Parses the route nodes and reports them to the listener
	 * 
	 * @param jObj
	 *            - JSONObject
	 */
	private void parseJson(JSONObject jObj) {
		try {
			mNodeList = new ArrayList<IFNode>();
			if (jObj != null) {
				JSONArray array = jObj.getJSONArray("nodes");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					IFNode node = parseNode(obj);
					mNodeList.add(node);
				}
				mListener.onSuccess(mNodeList);
			} else {
				// Fixed message sent when no JSON came back at all.
				mListener.onError("\u015acie\u017cka nie istnieje");
			}

		} catch (JSONException e) {
			// Passes on the JSONException's own message text, such as the one for a missing
			// "nodes" key.
			mListener.onError(e.getMessage());

		}
	}

	/**
	 * Returns null before any query has run, and hands out the stored list itself rather than a
	 * copy.
	 */
	public ArrayList<IFNode> getRoute() {

		return mNodeList;

	}

}
