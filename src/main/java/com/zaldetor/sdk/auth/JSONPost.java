/*
 * Sends form-encoded POST requests to the backend and parses the reply as a JSON object or array.
 * The URL is the base address with the method name appended, and the parameters go in the body as
 * a UTF-8 UrlEncodedFormEntity. Both parsing methods return null, rather than throwing, when the
 * reply is missing or is not valid JSON.
 */
package com.zaldetor.sdk.auth;

import com.zaldetor.sdk.utils.L;
import com.zaldetor.sdk.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONPost {

	public static JSONArray getJSONArrayFromUrl(String URL,List<NameValuePair> params, String method) {

		String output = getOutputString(URL, params, method);

		JSONArray jArray = null;
		try {
			// A NullPointerException here means getOutputString returned no body, and it is logged
			// apart from a parse error.
			jArray = new JSONArray(output);
		} catch (JSONException e) {
			L.e("Error parsing data " + e.toString());
		} catch (NullPointerException e) {
			L.e("No response");
		}
		return jArray;
	}

	public static JSONObject getJSONFromUrl(String URL, List<NameValuePair> params, String method) {

		String output = getOutputString(URL, params, method);

		JSONObject jObj = null;
		try {
			jObj = new JSONObject(output);
		} catch (JSONException e) {
			L.e("Error parsing data " + e.toString());
		} catch (NullPointerException e) {
			L.e("No response");
		}
		return jObj;
	}

	public static boolean sentStats(JSONObject json){
		
		return false;
	}

	public static String getOutputString(String URL, List<NameValuePair> params, String method){

		// This is plain concatenation, so the base must end with "/", as the value from
		// IfinitySDK.getWebAddress does. With METHOD from OAuthClient the result ends in
		// ".../api/v1/oauth2/token".
		URL =URL + method;

		InputStream is = null;
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(URL);
			
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String output = null;
		// Request errors above are only printed, so this step runs even when is is still null. Any
		// exception while reading leaves output null.
		try {
			ByteArrayOutputStream out =  StreamUtils. inputStreamToByteArrayOutputStream(is);
			output =  out.toString();
			// The response may carry tokens, so only its size is logged
			L.i("Response length: " + output.length());
			
		} catch (Exception e) {
			L.e("Error converting result " + e.toString());
		}
		return output;
	}	

}
