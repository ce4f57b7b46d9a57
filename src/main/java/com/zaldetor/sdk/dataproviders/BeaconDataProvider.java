package com.zaldetor.sdk.dataproviders;

import com.zaldetor.sdk.auth.JSONGet;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.listeners.OnQueryBeacon;
import com.zaldetor.sdk.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beacon Data Provider class, used for querying the server
 * for beacons related information
 */
public class BeaconDataProvider extends DataProvider {
	/**
	 * Holds the listener of the most recent call; each call replaces it.
	 */
	private OnQueryBeacon mListener;

	/**
	 * Method that adds a beacon to the server.
	 * @param URL the API URL
	 * @param venueId the venue id under which the beacon will be added
	 * @param params required information for initializing the beacon. see {@link IFBeacon}
	 * for more information
	 * @param listener the listener for returning results
	 */
	public void queryAddBeacon(final String URL, final int venueId, final List<NameValuePair> params, final OnQueryBeacon listener) {
		String method;
		this.mListener = listener;
		JSONObject json = null;
		try {
			// Method path is VENUE_PATH, then the venue id and "/beacon", e.g. venue 12 with
			// "12/beacon".
			method = StringUtils.addStrings(VENUE_PATH, venueId + "/beacon");
			json = JSONGet.getJSONFromUrl(URL, params, method);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (json == null) {
			// Every null response, whatever its cause, is reported with the fixed code 403.
			mListener.onBeaconAddError("empty message", 403);
		} else {
			try {
				IFBeacon beacon =  parseBeacon(json);
				mListener.onBeaconAddSuccess(beacon);
			} catch (JSONException e) {
				listener.onBeaconAddError("cannot parse beacon data", 403);
			}
		}
	}

	/**
	 * Method that updates the information of a beacon.
	 * @param URL the API URL
	 * @param venueId the beacon venue id if changed. Use the default one if no changes done
	 * @param beaconId the id of the beacon. you will get that by parsing all beacons
	 * for certain venue
	 * @param params information for updating the beacon
	 * @param listener the listener for returning results
	 */
	public void queryUpdateBeacon(final String URL, final int venueId, final int beaconId, final List<NameValuePair> params, final OnQueryBeacon listener) {
		// Results are reported through the same add callbacks as queryAddBeacon.
		String method;
		this.mListener = listener;
		JSONObject json = null;
		try {
			// Example: venue 12, beacon 5 gives VENUE_PATH then "12/beacon/5".
			method = StringUtils.addStrings(VENUE_PATH, venueId + "/beacon/" + beaconId);
			json = JSONGet.getJSONFromUrl(URL, params, method);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (json == null) {
			mListener.onBeaconAddError("emptyMessage", 403);
		} else {
			try {
				IFBeacon beacon =  parseBeacon(json);
				mListener.onBeaconAddSuccess(beacon);
			} catch (JSONException e) {
				listener.onBeaconAddError("cannot parse beacon data", 403);
			}
		}
	}

}
