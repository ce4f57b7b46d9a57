/*
 * Fetches push notifications for a device and hands them to a listener. queryPush stores the
 * listener in mCallback and sends the tokens, a fixed device type and an update time of "0" to the
 * "notification" resource through JSONGet. parsePushArray then turns the "notifications" array
 * into IFPush objects. A call reports in one of two ways: onPushSuccess with the list, or
 * onPushFailure with "failed" when no JSON came back and "failure" when the JSON is malformed.
 */
package com.zaldetor.sdk.dataproviders;

import android.util.Log;

import com.zaldetor.sdk.auth.JSONGet;
import com.zaldetor.sdk.generated.IFPush;
import com.zaldetor.sdk.listeners.OnQueryPush;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDataProvider extends DataProvider {

	/**
	 * Set by each queryPush call and read later by parsePushArray, so a newer call replaces the
	 * listener that results go to.
	 */
	OnQueryPush mCallback;
	
	/**
	 * Get push notifications basing on given parameters
	 * 
	 * @param URL
	 *            - Api URL address
	 * @param accessToken
	 *            - user access token
	 * @param deviceToken
	 *            - token for device
	 * @param updateTime
	 *            - time (not sent, "0" is always used)
	 * @param listener
	 *            - Query push callback
	 */
	public void queryPush(String URL, String accessToken, String deviceToken,
			String updateTime, OnQueryPush listener) {
		Log.e("TAG", "query push");
		this.mCallback = listener;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("access_token", accessToken));
		params.add(new BasicNameValuePair("device_token", deviceToken));
		params.add(new BasicNameValuePair("device_type", "android"));
		params.add(new BasicNameValuePair("update_time", "0"));
		JSONObject jsonObj = null;
		try {
			jsonObj = JSONGet.getJSONFromUrl(URL, params, "notification");
			Log.e("TAG", "json " + jsonObj);

		} catch (UnsupportedEncodingException e1) {

			e1.printStackTrace();
		}
		// A null response includes the encoding-exception case above, which is only printed, so
		// the caller still hears of it as a failure.
		if (jsonObj == null) {

			if (mCallback != null) {
				mCallback.onPushFailure("failed");
			}

		} else {
			parsePushArray(jsonObj);
		}

	}

	/**
	 * Parse push json
	 * 
	 * @param obj
	 *            - JSONObject
	 */
	private void parsePushArray(JSONObject obj)  {

		List<IFPush> pushList = new ArrayList<IFPush>();
		try {
		// A missing "notifications" key, or one malformed entry, throws and drops the whole list,
		// so no partial result is delivered; an empty array still reports success with an empty
		// list.
		JSONArray array = obj.getJSONArray("notifications");
			for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
				IFPush push = parsePushJson(o);
				pushList.add(push);

			}
			if (mCallback != null) {
				mCallback.onPushSuccess(pushList);
			}
		} catch (JSONException ex) {
			if (mCallback != null) {
				mCallback.onPushFailure("failure");

		}
		}

	}

}
