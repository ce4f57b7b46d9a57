package com.zaldetor.sdk.dataproviders;

import com.zaldetor.sdk.auth.JSONGet;
import com.zaldetor.sdk.generated.IFNode;
import com.zaldetor.sdk.utils.L;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a route between two positions and floors and keeps its nodes from the last query.
 * getRoute returns null until the first query.
 */
public class IFRouteDataProvider {

	private static final String NODES = "nodes";
	private static final String NODE_ID = "node_id";
	private static final String LAT = "lat";
	private static final String LNG = "lng";
	private static final String FLOOR_ID = "floor_id";
	private static final String DESCRIPTION = "description";
	
	
	private ArrayList<IFNode> mNodeList;
	
	public IFRouteDataProvider() {
        
    }
	
	/*
	 * @param String URL: server address
	 * @param String access_token: authorization token
	 * @param String from_lat: start latitude
	 * @param String from_lng: start longitude
	 * @param String from_floor: start floor ID
	 * @param String to_lat: end latitude
	 * @param String to_lng: end longitude
	 * @param String to_floor: end floor ID
	 * @param String transport: not sent to the server
	 * 
	 */
	public void queryRoute(String URL, String access_token, String from_lat, String from_lng, String from_floor, 
						   String to_lat, String to_lng, String to_floor, String transport) {
		
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The keys are written inline and must match the server's parameter names.
		params.add(new BasicNameValuePair("access_token", access_token));
		params.add(new BasicNameValuePair("from_lat", from_lat));
		params.add(new BasicNameValuePair("from_lng", from_lng));
		params.add(new BasicNameValuePair("from_floor", from_floor));
		
		params.add(new BasicNameValuePair("to_lat", to_lat));
		params.add(new BasicNameValuePair("to_lng", to_lng));
		params.add(new BasicNameValuePair("to_floor", to_floor));
		

		// getting JSON string from URL
		JSONObject jsonObj = null;
		try {
			jsonObj = JSONGet.getJSONFromUrl(URL, params, "route");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// There is no null check here. A null response is caught inside parseJson as a
		// NullPointerException and leaves an empty list.
		parseJson(jsonObj);
	        
	}
			
	private void parseJson(JSONObject jObj) {
			
		try {
			// The list is replaced before parsing, so a failed parse never leaves nodes from an
			// earlier route.
			mNodeList = new ArrayList<IFNode>();
			JSONArray array = jObj.getJSONArray(NODES);
			// Nodes keep the order in which the server sends them; nothing here sorts them. Every
			// node field is required.
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				IFNode node = new IFNode();
				node.setNodeId(obj.getInt(NODE_ID));
				node.setLat(obj.getDouble(LAT));
				node.setLng(obj.getDouble(LNG));
				node.setFloorId(obj.getInt(FLOOR_ID));
				node.setDescription(obj.getString(DESCRIPTION));
				mNodeList.add(node);
			}
		    
			L.i("parsing nodes finished");

		} catch (JSONException | NullPointerException e) {
		       
			L.e(e.toString());
		}
	}
		   
	/* Get route nodes */
	public ArrayList<IFNode> getRoute() {
			// This returns the held list itself, not a copy.
			return mNodeList;
	}
}
