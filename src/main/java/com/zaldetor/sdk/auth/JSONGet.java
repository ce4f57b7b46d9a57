/*
 * Fetches a backend resource with an HTTP GET and parses the body as a JSON object or array. Both
 * public methods share getOutputString, which builds the query URL, runs the request on a new
 * DefaultHttpClient and reads the whole body into a string. They then parse that string and return
 * null where parsing fails instead of throwing.
 */
package com.zaldetor.sdk.auth;

import com.zaldetor.sdk.utils.L;
import com.zaldetor.sdk.utils.StreamUtils;
import com.zaldetor.sdk.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONGet {
	
	public static JSONArray getJSONArrayFromUrl(String URL, List<NameValuePair> params, String method) throws UnsupportedEncodingException {
		
        String output = getOutputString(URL, params, method);
        
        JSONArray jArray = null;
        try{
            // A body that is not a JSON array leaves jArray null, so callers must check the
            // result.
            jArray=new JSONArray(output);
        }
        catch(JSONException e){        }
        return jArray;
	}
	
	public static JSONObject getJSONFromUrl(String URL, List<NameValuePair> params, String method) throws UnsupportedEncodingException {
		
        String output = getOutputString(URL, params, method);
        
        JSONObject jObj = null;
		try {
			// A JSONException from a malformed body, or a NullPointerException when the request
			// produced no output, leaves the result null.
			jObj = new JSONObject(output);
		} catch (JSONException e) {
		} catch (NullPointerException e) {
		}
		return jObj;
	}
	
	private static String getOutputString(String URL, List<NameValuePair> params, String method) throws UnsupportedEncodingException {
		
        // The method and then each parameter are appended to the base URL through
        // StringUtils.addStrings. Each value is URL-encoded as UTF-8, so "a b&c" is sent as
        // "a+b%26c" and cannot split the query into extra parameters.
        URL = StringUtils.addStrings(URL, method,"?");
        for(NameValuePair nv :params){
        	URL = StringUtils.addStrings(URL, nv.getName(), "="+URLEncoder.encode(nv.getValue(), "UTF-8"), "&");
        }
        L.d("GET " + method);
		HttpClient httpclient = new DefaultHttpClient();
		
		HttpGet httpget = new HttpGet(URL);
		HttpResponse response;
		InputStream is = null;
		try {
			
			response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		String output = null;
		try {

			ByteArrayOutputStream out = StreamUtils.inputStreamToByteArrayOutputStream(is);
			// toString decodes the collected bytes with the platform default charset.
			output = out.toString();
			// The response may carry tokens, so only its size is logged
			L.i("Response length: " + output.length());
			if (is != null) {
				is.close();
			}
		} catch (Exception e) {
			L.e("Error converting result " + e.toString());
			return null;
		}
		return output;
	}

}
