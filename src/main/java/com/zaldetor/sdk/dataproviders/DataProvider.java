/*
 * Turns JSON objects from the server into new model instances for subclasses such as the beacon
 * data provider. Most parse methods read required keys with get calls, which throw JSONException
 * when a key is missing or has the wrong type, and read optional keys with opt calls that fall
 * back to defaults. Image and icon URLs are built by prefixing relative paths with mDomain, which
 * the constructor reads once from IfinitySDK.getDomain(). parseTimePush and parseSegment hand
 * their nested objects to parseContent and parseNode. Beacons are mapped by Gson reflection rather
 * than key by key.
 */
package com.zaldetor.sdk.dataproviders;

import com.zaldetor.sdk.IfinitySDK;
import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFNode;
import com.zaldetor.sdk.generated.IFPush;
import com.zaldetor.sdk.generated.IFSegment;
import com.zaldetor.sdk.generated.IFTimePush;
import com.zaldetor.sdk.generated.IFVenue;
import com.zaldetor.sdk.utils.StringUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * General Data Provider used for parsing JSONObjects and returning
 * IFModels for end usage.
 */
public class DataProvider {
	/**
	 * Prefix joined to every relative icon and image path; the constructor overwrites it, so later
	 * parsing always uses the domain read at construction.
	 */
	protected  String mDomain = "";

	/**
	 * Shared key names for subclasses; VENUE_PATH is a URL path segment rather than a key, e.g.
	 * queryAddBeacon joins it with venue id 7 to get "venue/7/beacon".
	 */
	protected static final String PUSHES = "pushes";
	protected static final String PUSHID = "push_id";
	protected static final String BEGIN = "beginning";
	protected static final String END = "end";
	protected static final String SEGMENT_TYPE = "segment_type";
	protected static final String DESCRIPTION = "description";
	protected static final String CENTER = "center";
	protected static final String COMPASS = "compass_calibration";
	protected static final String GEO_AREA = "geo_area";
	protected static final String UPDATE_TIME = "update_time";
	protected static final String NODE_ID = "node_id";
	protected static final String VENUES = "venues";
	protected static final String SEARCH = "venue/_search";
	protected static final String ORDER = "order";
	protected static final String OUTDOOR = "outdoor";
	protected static final String COORDS = "coords";
	protected static final String CONTENT_IDS = "content_ids";
	protected static final String CONTENT_ID = "content_id";
	protected static final String CONTENTS = "contents";
	protected static final String CONTENT = "content";
	protected static final String AREAS = "areas";
	protected static final String MINOR = "minor";
	protected static final String LIMIT = "limit";
	protected static final String QUERY = "query";
	protected static final String MAJOR = "major";
	protected static final String BEACONS = "beacons";
	protected static final String FLOOR_Y = "floor_y";
	protected static final String FLOOR_X = "floor_x";
	protected static final String UUID = "uuid";
	protected static final String ACTIVE = "active";
	protected static final String TYPE = "type";
	protected static final String VENUE_PATH = "venue/";
	protected static final String FIELDS = "fields";
	protected static final String VENUE = "venue";
	protected static final String PUBLIC = "public";
	protected static final String DISTANCE = "distance";
	protected static final String LNG = "lng";
	protected static final String LAT = "lat";
	protected static final String ACCESS_TOKEN = "access_token";
	protected static final String IBEACON_ID = "ibeacon_id";
	protected static final String AREA_ID = "area_id";
	protected static final String BEACON_ID = "beacon_id";
	protected static final String USER_ID = "user_id";
	protected static final String NULL = "null";
	protected static final String LABEL = "label";
	protected static final String NAME = "name";
	protected static final String NODES = "nodes";
	protected static final String MAP_ID = "map_id";
	protected static final String FLOOR_ID = "floor_id";
	protected static final String VENUE_ID = "venue_id";
	protected static final String FLOOR = "floor";
	protected static final String FLOORS = "floors";
	protected static final String META = "meta";
	protected static final String EVENT = "event";
	protected static final String NOTIFICATION = "notification";
	protected static final String ICON = "icon";
	protected static final String THUMB = "thumb";
	protected static final String ORIGINAL = "original";
	protected static final String SMALL = "small";
	protected static final String MEDIUM = "medium";
	protected static final String WIDTH = "width";
	protected static final String HEIGHT = "height";
	protected static final String IMAGE = "image";
	protected static final String CONTENT_SHORT = "content_short";
	protected static final String CONTENT_TYPE = "content_type";

	/**
	 * Protected, so providers are created through subclasses; the SDK domain is read here once and
	 * not re-read per parse.
	 */
	protected DataProvider() {
		mDomain = IfinitySDK.getDomain();
	}

	/**
	 * Parses JSONObject for IFBeacon.
	 * @param beacon JSONObject of an beacon
	 * @return {@link com.zaldetor.sdk.generated.IFBeacon}
	 * @throws JSONException
	 */
	protected IFBeacon parseBeacon(final JSONObject beacon) throws JSONException {
		// Gson fills IFBeacon fields by matching JSON names to field names, so renaming a field or
		// key breaks the mapping silently, and unknown keys are ignored.
		Gson g = new Gson();
		IFBeacon b = g.fromJson(beacon.toString(), IFBeacon.class);
		return b;
	}

	/**
	 * Parses JSONObject for IFPush.
	 * @param push JSONObject of an push
	 * @param venueId the id of the venue for the {@link com.zaldetor.sdk.generated.IFTimePush}
	 * @return {@link com.zaldetor.sdk.generated.IFTimePush}
	 * @throws JSONException
	 */
	protected IFTimePush parseTimePush(final JSONObject push, final int venueId) throws JSONException {
		IFTimePush p = new IFTimePush();
		// The venue id comes from the caller, not from the push JSON.
		p.setVenueId(venueId);
		p.setPushId(push.getInt(PUSHID));
		p.setBeginning(push.getLong(BEGIN));
		p.setEnd(push.getLong(END));
		// Content must be parsed first because its id is copied into the push on the next line; a
		// missing content object throws JSONException.
		p.content = parseContent(push.getJSONObject(CONTENT));
		p.setContentId(p.content.getContentId());
		return p;
	}

	/**
	 * Parses JSONObject for IFFloorplan.
	 * @param plan JSONObj with the floorplan data
	 * @return {@link com.zaldetor.sdk.generated.IFFloorPlan}
	 * @throws JSONException
	 */
	protected IFFloorPlan parseFloorplan(final JSONObject plan) throws JSONException {
		IFFloorPlan fp = new IFFloorPlan();
		fp.setPlanId(plan.getInt(VENUE_ID));
		fp.setFloorId(plan.getInt(FLOOR_ID));
		fp.setMapId(plan.getString(MAP_ID));
		fp.setName(plan.getString(NAME));
		fp.setLabel(plan.getString(LABEL));
		// Corner keys are literal strings rather than constants; each corner takes a latitude and
		// longitude pair.
		fp.setNorthEast(plan.getDouble("ne_lat"), plan.getDouble("ne_lng"));
		fp.setNorthWest(plan.getDouble("nw_lat"), plan.getDouble("nw_lng"));
		fp.setSouthEast(plan.getDouble("se_lat"), plan.getDouble("se_lng"));
		fp.setSouthWest(plan.getDouble("sw_lat"), plan.getDouble("sw_lng"));
		// Sets the literal text from NULL, not a Java null, so callers comparing the path to null
		// will not match.
		fp.setPath(NULL);
		return fp;
	}

	/**
	 * Parses JSONObject for IFArea.
	 * @param area JSONObject with the {@link com.zaldetor.sdk.generated.IFArea} data
	 * @return {@link com.zaldetor.sdk.generated.IFArea}
	 * @throws JSONException
	 */
	protected IFArea parseArea(final JSONObject area) throws JSONException {
		IFArea a = new IFArea();
		a.setAreaId(area.getInt(AREA_ID));
		// Type id and description are fixed values and are not read from the JSON.
		a.setATypeId(0);
		a.setFloorId(area.getInt(FLOOR_ID));
		a.setName(area.getString(NAME));
		a.setLatitude(area.getDouble(LAT));
		a.setLongitude(area.getDouble(LNG));
		a.setDescription("");
		a.setActive(area.getBoolean(ACTIVE));
		JSONArray ids = area.getJSONArray(CONTENT_IDS);
		// setContentId is called once per entry in array order; with an empty array it is never
		// called.
		for (int i = 0; i < ids.length(); i++) {
			a.setContentId(ids.getInt(i));
		}
		JSONArray coords = area.getJSONArray(COORDS);
		// Each coordinate passes its own order value from the JSON, not its array position, plus
		// two trailing zeros, to addCoords.
		for (int i = 0; i < coords.length(); i++) {
			JSONObject coord = coords.getJSONObject(i);
			a.addCoords(coord.getDouble(LAT), coord.getDouble(LNG), coord.getInt(ORDER), 0, 0);
		}
		return a;
	}

	/**
	 * Parses JSONObject for IFContent.
	 * @param content JSONObject with the {@link com.zaldetor.sdk.generated.IFContent}
	 * @return {@link com.zaldetor.sdk.generated.IFContent}
	 * @throws JSONException
	 */
	protected IFContent parseContent(final JSONObject content) throws JSONException {
		IFContent c = new IFContent();
		c.setContentId(content.getInt(CONTENT_ID));
		c.setName(content.getString(NAME));
		// Only content_id and name are required; event defaults to 0, active and notification to
		// true, and the text fields to empty strings.
		c.setEventId(content.optInt(EVENT, 0));
		c.setActive(content.optBoolean(ACTIVE, true));
		c.setContentType(content.optString(CONTENT_TYPE, ""));
		c.setContent(content.optString(CONTENT, ""));
		c.setContentShort(content.optString(CONTENT_SHORT, ""));
		c.setNotification(content.optBoolean(NOTIFICATION, true));
		JSONObject icon = content.optJSONObject(ICON);
		if (icon != null) {
			// When an icon object is present, all four sizes and meta width and height become
			// required, and each path is prefixed with mDomain.
			c.setIconThumb(StringUtils.addStrings(mDomain, icon.getString(THUMB)));
			c.setIconOriginal(StringUtils.addStrings(mDomain, icon.getString(ORIGINAL)));
			c.setIconMedium(StringUtils.addStrings(mDomain, icon.getString(MEDIUM)));
			c.setIconSmall(StringUtils.addStrings(mDomain, icon.getString(SMALL)));
			JSONObject meta = icon.getJSONObject(META);
			c.setWidth(meta.getInt(WIDTH));
			c.setHeight(meta.getInt(HEIGHT));
		}
		return c;
	}

	/**
	 * Parses JSONObject for IFVenue.
	 * @param venue JSONObject with the {@link com.zaldetor.sdk.generated.IFVenue}
	 * @return {@link com.zaldetor.sdk.generated.IFVenue}
	 * @throws JSONException
	 */
	protected IFVenue parseVenue(final JSONObject venue) throws JSONException {
		IFVenue v = new IFVenue();
		v.setVenueId(venue.getInt(VENUE_ID));
		// Update time, name, type, user id and outdoor are required; only the compass flag has a
		// default, false.
		v.setUpdateTime(venue.getLong(UPDATE_TIME));
		v.setName(venue.getString(NAME));
		v.setType(venue.getString(TYPE));
		v.setUserId(venue.getInt(USER_ID));
		v.setOutdoor(venue.getBoolean(OUTDOOR));
		v.setCompass(venue.optBoolean(COMPASS, false));
		// geo_area and its center are required, and the venue coordinates come only from that
		// center.
		JSONObject area = venue.getJSONObject(GEO_AREA);
		JSONObject coords = area.getJSONObject(CENTER);
		v.setCoords(coords.getDouble(LAT), coords.getDouble(LNG));
		// The image block is optional, but once present every size and both meta dimensions must
		// exist or parsing fails.
		JSONObject image = venue.optJSONObject(IMAGE);
		if (image != null) {
			v.setOriginalImage(StringUtils.addStrings(mDomain, image.getString(ORIGINAL)));
			v.setThumbImage(StringUtils.addStrings(mDomain, image.getString(THUMB)));
			v.setMediumImage(StringUtils.addStrings(mDomain, image.getString(MEDIUM)));
			v.setSmallImage(StringUtils.addStrings(mDomain, image.getString(SMALL)));
			v.setImageHeight(image.getJSONObject(META).getInt(HEIGHT));
			v.setImageWidth(image.getJSONObject(META).getInt(WIDTH));
		}
		// Only the id is taken from the nested content object; its other fields are not parsed
		// here.
		JSONObject content = venue.optJSONObject(CONTENT);
		if (content != null) {
			v.setContentId(content.getInt(CONTENT_ID));
		}
		return v;
	}

	/**
	 * Parses JSONObject for IFNode.
	 * @param node JSONObject with the {@link com.zaldetor.sdk.generated.IFNode}
	 * @return {@link com.zaldetor.sdk.generated.IFNode}
	 * @throws JSONException
	 */
	protected IFNode parseNode(final JSONObject node) throws JSONException {
		IFNode n = new IFNode();
		// Latitude and longitude are the only required keys; id and floor default to 0, name and
		// description to empty strings.
		n.setNodeId(node.optInt(NODE_ID, 0));
		n.setLat(node.getDouble(LAT));
		n.setLng(node.getDouble(LNG));
		n.setName(node.optString(NAME, ""));
		n.setFloorId(node.optInt(FLOOR_ID, 0));
		n.setDescription(node.optString(DESCRIPTION, ""));
		return n;
	}

	/**
	 * Parses JSONObject for IFPush.
	 * @param push the {@link org.json.JSONObject} of the {@link com.zaldetor.sdk.generated.IFPush}
	 * @return {@link com.zaldetor.sdk.generated.IFPush}
	 * @throws JSONException
	 */
	protected IFPush parsePushJson(final JSONObject push) throws JSONException {
		IFPush e = new IFPush();
		// Keys here are literal strings; the push id is read from notification_id, and all seven
		// fields are required.
		e.setPushId(push.getInt("notification_id"));
		e.setName(push.getString("name"));
		e.setIcon(push.getString("iconUrl"));
		e.setInfo(push.getString("info"));
		e.setUrl(push.getString("url"));
		e.setBackgroundUrl(push.getString("backgroundUrl"));
		e.setContent(push.getString("content"));
		// Every push built by this method gets the same fixed type value.
		e.setType(2);
		return e;
	}

	/**
	 * Parses JSONObject for IFSegment.
	 * @param segment JSONObject with the {@link com.zaldetor.sdk.generated.IFSegment}
	 * @return {@link com.zaldetor.sdk.generated.IFSegment}
	 * @throws JSONException
	 */
	protected IFSegment parseSegment(final JSONObject segment) throws JSONException {
		IFSegment seg = new IFSegment();
		seg.setSegmentType(segment.getInt(SEGMENT_TYPE));
		// optInt without a default gives 0 when venue_id is missing.
		seg.setVenueId(segment.optInt(VENUE_ID));
		List<IFNode> nodes = new ArrayList<IFNode>();
		JSONArray nodesArray = segment.getJSONArray(NODES);
		for (int i = 0; i < nodesArray.length(); i++) {
			// Nodes keep array order; one malformed node throws and aborts the whole segment, so
			// no partial node list is ever set.
			nodes.add(parseNode(nodesArray.getJSONObject(i)));
		}
		seg.setNodeList(nodes);
		return seg;
	}
}
