/*
 * Caches server objects (venues, beacons, areas with their outline coordinates, floorplans,
 * contents, pushes and timed pushes) in a local SQLite database and reads them back as the
 * generated model objects. Every query method works on the one shared handle mDb, so
 * openDatabaseForEdit or openDatabaseForRead must run before any of them, and closeDatabase ends
 * that use. Writers wrap a whole list in one transaction and replace rows that share a primary
 * key. Readers build SQL by joining string pieces, turn each cursor row into an object through the
 * parse helpers, and then attach the IFContent row named by the object's content id through
 * getContent, inside the same transaction. When an exception is caught, the transaction is left
 * unmarked, so endTransaction rolls it back and the method returns whatever it had gathered up to
 * that point.
 */
package com.zaldetor.sdk.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFCoord;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFPush;
import com.zaldetor.sdk.generated.IFTimePush;
import com.zaldetor.sdk.generated.IFVenue;
import com.zaldetor.sdk.utils.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A database implementation for caching IFinity objects
 */
class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Shared connection used by every query and write below; it stays null until one of the open
	 * methods runs, and each call to them replaces it.
	 */
	private SQLiteDatabase mDb;

	/**
	 * When an installed database has a lower version than this, onUpgrade drops every table and
	 * rebuilds the empty schema, so raising this number clears the whole cache on the device.
	 */
	private static final int DATABASE_VERSION = 21;

	/**
	 * SQLiteOpenHelper opens the file lazily, so nothing touches disk here; onCreate or onUpgrade
	 * run later, on the first getWritableDatabase or getReadableDatabase call.
	 */
	protected DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private static final String DATABASE_NAME = "beaconsdb";

	private static final String TABLE_TIMEPUSHES = "push_contents";

	/**
	 * Primary key of the timed push table, so storing a timed push whose id is already present
	 * replaces the older row.
	 */
	private static final String KEY_TIMEPUSH_ID = "push_id";

	private static final String KEY_TIMEPUSH_BEGIN = "time_begin";

	private static final String KEY_TIMEPUSH_END = "time_end";

	private static final String KEY_TIMEPUSH_VENUEID = "venue_id";

	private static final String KEY_TIMEPUSH_CONTENTID = "content_id";

	private static final String TABLE_VENUES = "venues";

	private static final String KEY_VENUE_ID = "venue_id";

	private static final String KEY_VENUE_CONTENTID = "content_id";

	private static final String KEY_VENUE_NAME = "name";

	private static final String KEY_VENUE_COMPASS = "compass";

	/**
	 * Stored as TEXT in the schema but read back through Long.parseLong in parseVenue, so this
	 * column must hold a decimal number.
	 */
	private static final String KEY_VENUE_UPDATETIME = "update_time";

	private static final String KEY_VENUE_TYPE = "type";

	private static final String KEY_VENUE_CENTERLAT = "centerlat";

	private static final String KEY_VENUE_CENTERLNG = "centerlng";

	private static final String KEY_VENUE_ORIGINAL = "original";

	/**
	 * Holds 1 or 0 for the venue's outdoor flag; getOutdoorFloorplans filters on the value 1.
	 */
	private static final String KEY_VENUE_OUTDOOR = "outdoor";

	private static final String KEY_VENUE_MEDIUM = "medium";

	private static final String KEY_VENUE_SMALL = "small";

	private static final String KEY_VENUE_THUMB = "thumb";
	
	private static final String KEY_VENUE_WIDTH = "width";

	private static final String KEY_VENUE_HEIGHT = "height";

	private static final String TABLE_PUSH = "push";

	/**
	 * The push table has no primary key, so this id is not unique there.
	 */
	private static final String KEY_PUSH_PUSHID = "push_id";

	private static final String KEY_PUSH_UPDATETIME = "update_time";

	private static final String KEY_PUSH_NAME = "name";

	private static final String KEY_PUSH_CONTENT = "content";

	private static final String KEY_PUSH_INFO = "info";

	private static final String KEY_PUSH_REMOTEID = "remote_id";

	private static final String KEY_PUSH_CONTENTID = "content_id";

	private static final String KEY_PUSH_VENUEID = "venue_id";

	private static final String KEY_PUSH_AREAID = "area_id";

	private static final String KEY_PUSH_TYPE = "type";

	private static final String KEY_PUSH_BACKROUNDURL = "background_url";

	private static final String KEY_PUSH_BACKROUNDMODE = "background_mode";

	private static final String KEY_PUSH_ICON = "icon";

	private static final String TABLE_BEACONS = "beacons";

	private static final String KEY_BEACON_ID = "beacon_id";

	private static final String KEY_BEACON_USERID = "user_id";

	private static final String KEY_BEACON_AREAID = "area_id";

	private static final String KEY_BEACON_VENUEID = "venue_id";

	private static final String KEY_BEACON_NAME = "name";

	private static final String KEY_BEACON_IBEACONID = "ibeacon_id";

	private static final String KEY_BEACON_UUID = "uuid";

	private static final String KEY_BEACON_FLOORID = "floor_id";

	private static final String KEY_BEACON_ACTIVE = "active";

	private static final String KEY_BEACON_MAJOR = "major";

	private static final String KEY_BEACON_MINOR = "minor";

	private static final String KEY_BEACON_FLOORX = "floor_x";

	private static final String KEY_BEACON_FLOORY = "floor_y";

	private static final String KEY_BEACON_LAT = "lat";

	private static final String KEY_BEACON_LNG = "lng";

	private static final String TABLE_AREAS = "areas";

	private static final String KEY_AREA_ID = "area_id";

	private static final String KEY_AREA_TYPE = "area_type";

	private static final String KEY_AREA_FLOORID = "floor_id";

	private static final String KEY_AREA_NAME = "name";

	private static final String KEY_AREA_DESCRIPTION = "area_description";

	private static final String KEY_AREA_CONTENTID = "content_id";

	private static final String KEY_AREA_LAT = "lat";

	private static final String KEY_AREA_LNG = "lng";

	private static final String KEY_AREA_ACTIVE = "active";

	private static final String TABLE_COORDS = "coords";

	private static final String KEY_COORD_AREAID = "area_id";

	private static final String KEY_COORD_LAT = "lat";

	private static final String KEY_COORD_LNG = "lng";

	/**
	 * Position of a vertex within its area's outline; every coordinate query sorts on it ascending
	 * so the points come back in drawing order.
	 */
	private static final String KEY_COORD_ORDER = "orders";

	private static final String KEY_COORD_FLOORX = "floor_x";

	private static final String KEY_COORD_FLOORY = "floor_y";

	private static final String TABLE_CONTENTS = "contents";

	private static final String KEY_CONTENT_CONTENTID = "content_id";

	private static final String KEY_CONTENT_NAME = "name";
	
	private static final String KEY_CONTENT_THUMBICON = "thumbicon";

	private static final String KEY_CONTENT_EVENTID = "event_id";

	private static final String KEY_CONTENT_WIDTH = "width";
	
	private static final String KEY_CONTENT_HEIGHT = "height";

	private static final String KEY_CONTENT_TYPE = "content_type";

	private static final String KEY_CONTENT_CONTENT = "content";

	private static final String KEY_CONTENT_ACTIVE = "active";

	private static final String KEY_CONTENT_NOTIFICATION = "notification";

	private static final String KEY_CONTENT_ICONORIGINAL = "icon_original";

	private static final String KEY_CONTENT_ICONSMALL = "icon_small";

	private static final String KEY_CONTENT_ICONMEDIUM = "icon_medium";

	private static final String KEY_CONTENT_CONTENTSHORT = "content_short";

	private static final String TABLE_FLOORPLANS = "floorplans";

	private static final String KEY_FLOORPLAN_FLOORID = "floor_id";

	/**
	 * Filled from IFFloorPlan.getPlanId and read back into setPlanId, and also used as the venue
	 * key in the outdoor join and in getFloorplans.
	 */
	private static final String KEY_FLOORPLAN_VENUEID = "venue_id";

	private static final String KEY_FLOORPLAN_MAPID = "map_id";

	private static final String KEY_FLOORPLAN_FILE = "file";

	private static final String KEY_FLOORPLAN_NAME = "name";

	private static final String KEY_FLOORPLAN_LABEL = "label";

	private static final String KEY_FLOORPLAN_FILEWIDTH = "file_width";

	private static final String KEY_FLOORPLAN_FILEHEIGHT = "file_height";

	private static final String KEY_FLOORPLAN_SWLAT = "swlat";

	private static final String KEY_FLOORPLAN_SWLNG = "swlng";

	private static final String KEY_FLOORPLAN_SELAT = "selat";

	private static final String KEY_FLOORPLAN_SELNG = "selng";

	private static final String KEY_FLOORPLAN_NWLAT = "nwlat";

	private static final String KEY_FLOORPLAN_NWLNG = "nwlng";

	private static final String KEY_FLOORPLAN_NELAT = "nelat";

	private static final String KEY_FLOORPLAN_NELNG = "nelng";

	/**
	 * push_id is the primary key, so CONFLICT_REPLACE in addOrUpdateTimepush keeps one row per
	 * timed push; begin and end are INTEGER so getTimepush compares them as numbers.
	 */
	private static final String CREATE_TABLE_TIMEPUSHES = "CREATE TABLE "
			+ TABLE_TIMEPUSHES + " ( " + KEY_TIMEPUSH_ID
			+ " INTEGER PRIMARY KEY, " + KEY_TIMEPUSH_BEGIN + " INTEGER, "
			+ KEY_TIMEPUSH_END + " INTEGER, " + KEY_TIMEPUSH_CONTENTID
			+ " INTEGER, " + KEY_TIMEPUSH_VENUEID + " INTEGER);";

	/**
	 * venue_id is the primary key, which makes CONFLICT_REPLACE in addOrUpdateVenues replace a
	 * venue instead of duplicating it.
	 */
	private static final String CREATE_TABLE_VENUES = "CREATE TABLE "
			+ TABLE_VENUES + " ( " + KEY_VENUE_ID + " INTEGER PRIMARY KEY, "
			+ KEY_VENUE_CONTENTID + " INTEGER, " + KEY_VENUE_TYPE + " TEXT, "
			+ KEY_VENUE_UPDATETIME + " TEXT, " + KEY_VENUE_NAME + " TEXT, "
			+ KEY_VENUE_OUTDOOR + " INTEGER, " + KEY_VENUE_COMPASS
			+ " INTEGER, " + KEY_VENUE_CENTERLAT + " REAL, "
			+ KEY_VENUE_CENTERLNG + " REAL, " + KEY_VENUE_ORIGINAL + " TEXT, "
			+ KEY_VENUE_MEDIUM + " TEXT, "
			+ KEY_VENUE_SMALL + " TEXT, "
			+ KEY_VENUE_THUMB + " TEXT, "
			+ KEY_VENUE_WIDTH + " INTEGER, "
			+ KEY_VENUE_HEIGHT + " INTEGER);";

	/**
	 * beacon_id is the primary key; the active column is declared but addOrUpdateBeacons does not
	 * write it, and the readers set every beacon active regardless.
	 */
	private static final String CREATE_TABLE_BEACONS = "CREATE TABLE "
			+ TABLE_BEACONS + " ( " + KEY_BEACON_ID + " INTEGER PRIMARY KEY, "
			+ KEY_BEACON_AREAID + " INTEGER, " + KEY_BEACON_VENUEID
			+ " INTEGER, " + KEY_BEACON_USERID + " INTEGER, " + KEY_BEACON_NAME
			+ " TEXT, " + KEY_BEACON_IBEACONID + " TEXT, " + KEY_BEACON_UUID
			+ " TEXT, " + KEY_BEACON_FLOORID + " INTEGER, " + KEY_BEACON_ACTIVE
			+ " INTEGER, " + KEY_BEACON_MAJOR + " INTEGER, " + KEY_BEACON_MINOR
			+ " INTEGER, " + KEY_BEACON_FLOORX + " INTEGER, " + KEY_BEACON_FLOORY
			+ " INTEGER, " + KEY_BEACON_LAT + " REAL, " + KEY_BEACON_LNG + " REAL" + " );";

	/**
	 * area_id is the primary key; the outline points of an area are stored separately in the
	 * coords table, joined by area_id.
	 */
	private static final String CREATE_TABLE_AREAS = "CREATE TABLE "
			+ TABLE_AREAS + " ( " + KEY_AREA_ID + " INTEGER PRIMARY KEY, "
			+ KEY_AREA_TYPE + " INTEGER, " + KEY_AREA_FLOORID + " INTEGER, "
			+ KEY_AREA_NAME + " TEXT, " + KEY_AREA_DESCRIPTION + " TEXT, "
			+ KEY_AREA_LAT + " REAL, " + KEY_AREA_LNG + " REAL, "
			+ KEY_AREA_CONTENTID + " INTEGER, " + KEY_AREA_ACTIVE
			+ " INTEGER" + " );";


	/**
	 * content_id is the primary key that getContent and the other content lookups search on.
	 */
	private static final String CREATE_TABLE_CONTENTS = "CREATE TABLE "
			+ TABLE_CONTENTS + " ( " + KEY_CONTENT_CONTENTID
			+ " INTEGER PRIMARY KEY, " + KEY_CONTENT_CONTENTSHORT + " TEXT, " + KEY_CONTENT_NAME
			+ " TEXT, " + KEY_CONTENT_CONTENT + " TEXT, " + KEY_CONTENT_EVENTID
			+ " INTEGER, " + KEY_CONTENT_WIDTH + " INTEGER, "
			+ KEY_CONTENT_HEIGHT + " INTEGER, " + KEY_CONTENT_ACTIVE
			+ " INTEGER, " + KEY_CONTENT_NOTIFICATION + " INTEGER, "
			+ KEY_CONTENT_ICONORIGINAL + " TEXT, " + KEY_CONTENT_ICONSMALL
			+ " TEXT, " + KEY_CONTENT_ICONMEDIUM + " TEXT, "
			+ KEY_CONTENT_TYPE + " TEXT, " + KEY_CONTENT_THUMBICON + " TEXT);";
	
	/**
	 * No primary key: the rows of one area are told apart only by their order value, and
	 * addOrUpdateAreas deletes an area's rows before it inserts new ones so they don't pile up.
	 */
	private static final String CREATE_TABLE_COORDS = "CREATE TABLE "
			+ TABLE_COORDS + " ( " + KEY_COORD_AREAID + " INTEGER, "
			+ KEY_COORD_LAT + " REAL, " + KEY_COORD_LNG + " REAL"
			+ ", " + KEY_COORD_ORDER + " INTEGER, " + KEY_COORD_FLOORX + " INTEGER, "
			+ KEY_COORD_FLOORY + " INTEGER );";
	
	/**
	 * The two trailing lat and lng columns reuse the area column names; addOrUpdateFloorplans does
	 * not fill them and parseFloorplan does not read them, so they stay NULL.
	 */
	private static final String CREATE_TABLE_FLOORPLANS = "CREATE TABLE "
			+ TABLE_FLOORPLANS + " ( " + KEY_FLOORPLAN_FLOORID
			+ " INTEGER PRIMARY KEY, " + KEY_FLOORPLAN_MAPID + " TEXT, "
            + KEY_FLOORPLAN_VENUEID + " INTEGER, " + KEY_FLOORPLAN_FILE + " TEXT, "
			+ KEY_FLOORPLAN_NAME + " TEXT, " + KEY_FLOORPLAN_LABEL
			+ " TEXT, " + KEY_FLOORPLAN_FILEWIDTH + " INTEGER, "
			+ KEY_FLOORPLAN_FILEHEIGHT + " INTEGER, " + KEY_FLOORPLAN_SWLAT
			+ " REAL, " + KEY_FLOORPLAN_SWLNG + " REAL, "
			+ KEY_FLOORPLAN_SELAT + " REAL, " + KEY_FLOORPLAN_SELNG
			+ " REAL, " + KEY_FLOORPLAN_NWLAT + " REAL, "
			+ KEY_FLOORPLAN_NWLNG + " REAL, " + KEY_FLOORPLAN_NELAT
			+ " REAL, " + KEY_FLOORPLAN_NELNG
			+ " REAL, " + KEY_AREA_LAT + " REAL, " + KEY_AREA_LNG + " REAL"
			+ " );";

	/**
	 * No primary key here, so each addPush call adds a row, even for a push id that is already
	 * stored.
	 */
	private static final String CREATE_TABLE_PUSH = "CREATE TABLE " + TABLE_PUSH + " ( "
			+ KEY_PUSH_PUSHID + " INTEGER, " + KEY_PUSH_REMOTEID + " INTEGER, "
			+ KEY_PUSH_CONTENT + " TEXT, " + KEY_PUSH_ICON + " TEXT, "
			+ KEY_PUSH_UPDATETIME + " INTEGER, " + KEY_PUSH_BACKROUNDURL + " TEXT, "
			+ KEY_PUSH_BACKROUNDMODE + " INTEGER, " + KEY_PUSH_NAME + " TEXT, "
			+ KEY_PUSH_TYPE + " TEXT, " + KEY_PUSH_INFO + " TEXT, " + KEY_PUSH_CONTENTID
			+ " INTEGER, " + KEY_PUSH_VENUEID + " INTEGER, " + KEY_PUSH_AREAID + " INTEGER);";


	/**
	 * Must run before any write method, because every write goes through mDb.
	 */
	public void openDatabaseForEdit() {
		mDb = getWritableDatabase();
	}

	/**
	 * Sets the shared handle that the read methods use; a later open call replaces it.
	 */
	public void openDatabaseForRead() {
		mDb = getReadableDatabase();
	}

	/**
	 * After this the other methods hold a closed handle until one of the open methods runs again.
	 */
	public void closeDatabase() {
		mDb.close();
	}

	/**
	 * Returns every floorplan whose venue is flagged outdoor, or an empty list when none match or
	 * the query fails.
	 */
	protected List<IFFloorPlan> getOutdoorFloorplans() {
		List<IFFloorPlan> floorplanList = new ArrayList<IFFloorPlan>();
		mDb.beginTransaction();
		try {
			// The join pairs each floorplan's venue_id with the venue row; only A.* is selected,
			// so parseFloorplan sees floorplan columns only.
			String selectQuery = StringUtils.addStrings("SELECT A.* FROM ", TABLE_FLOORPLANS, " AS A JOIN ", TABLE_VENUES, " AS B ON A.",
					KEY_FLOORPLAN_VENUEID, " = B.", KEY_VENUE_ID, " WHERE B.", KEY_VENUE_OUTDOOR, " = 1");
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						IFFloorPlan fp = parseFloorplan(cursor);
						floorplanList.add(fp);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			// Marking success here only matters for the commit; the method writes nothing, so a
			// rollback would lose no data.
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
		}
		mDb.endTransaction();
		return floorplanList;
	}

	/**
	 * Runs only once, for a new database file; any column added to a CREATE string also needs a
	 * DATABASE_VERSION bump to reach existing installs through onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_VENUES);
		db.execSQL(CREATE_TABLE_BEACONS);
		db.execSQL(CREATE_TABLE_AREAS);
		db.execSQL(CREATE_TABLE_COORDS);
		db.execSQL(CREATE_TABLE_FLOORPLANS);
		db.execSQL(CREATE_TABLE_CONTENTS);
		db.execSQL(CREATE_TABLE_PUSH);
		db.execSQL(CREATE_TABLE_TIMEPUSHES);
	}
	
	/**
	 * Empties all eight tables but keeps the schema; it runs outside a transaction, so if one
	 * delete throws, the tables after it keep their rows and the error is only printed.
	 */
	protected void truncateAllTables() {
		try {
			mDb.delete(TABLE_VENUES, null, null);
			mDb.delete(TABLE_BEACONS, null, null);
			mDb.delete(TABLE_AREAS, null, null);
			mDb.delete(TABLE_FLOORPLANS, null, null);
			mDb.delete(TABLE_CONTENTS, null, null);
			mDb.delete(TABLE_COORDS, null, null);
			mDb.delete(TABLE_PUSH, null, null);
			mDb.delete(TABLE_TIMEPUSHES, null, null);
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Drops the tables instead of migrating them; the cached data has to be fetched again after an
	 * upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// IF EXISTS keeps the drop from failing when an older schema never had this table.
			db.execSQL(StringUtils.addStrings("DROP TABLE IF EXISTS ", TABLE_VENUES));
			db.execSQL(StringUtils.addStrings("DROP TABLE IF EXISTS ", TABLE_BEACONS));
			db.execSQL(StringUtils.addStrings("DROP TABLE IF EXISTS ", TABLE_AREAS));
			db.execSQL(StringUtils.addStrings("DROP TABLE IF EXISTS ", TABLE_FLOORPLANS));
			db.execSQL(StringUtils.addStrings("DROP TABLE IF EXISTS ", TABLE_CONTENTS));
			db.execSQL(StringUtils.addStrings("DROP TABLE IF EXISTS ", TABLE_COORDS));
			db.execSQL(StringUtils.addStrings("DROP TABLE IF EXISTS ", TABLE_PUSH));
			db.execSQL(StringUtils.addStrings("DROP TABLE IF EXISTS ", TABLE_TIMEPUSHES));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Rebuilds the schema even if a drop threw, so onCreate can then fail on a table that is
		// still there.
		onCreate(db);
	}

	/**
	 * Saves the timed pushes in one transaction and then saves their attached contents through
	 * addOrUpdateContents.
	 */
	protected void addOrUpdateTimepush(List<IFTimePush> timepushlist) {
		mDb.beginTransaction();
		List<IFContent> clist = new ArrayList<IFContent>();
		try {
			for (IFTimePush t : timepushlist) {
				// Logs every timed push at error level under the tag TAG.
				Log.e("TAG", "timepush " + t.getPushId() + " " + t.getBeginning() + " " + t.getEnd() + " " + t.getVenueId());
				ContentValues values = new ContentValues();
				values.put(KEY_TIMEPUSH_ID, t.getPushId());
				values.put(KEY_TIMEPUSH_BEGIN, t.getBeginning());
				values.put(KEY_TIMEPUSH_END, t.getEnd());
				// Reads the content straight from the field, so a timed push with no content
				// throws here and the whole batch is rolled back.
				values.put(KEY_TIMEPUSH_CONTENTID, t.content.getContentId());
				values.put(KEY_TIMEPUSH_VENUEID, t.getVenueId());
				mDb.insertWithOnConflict(TABLE_TIMEPUSHES, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
				// Collects each timed push's content so it can be saved after this transaction
				// ends; contents collected before a failure are still saved even when the timed
				// push rows roll back.
				clist.add(t.content);
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("TAG", "timepushes not saved " + e.toString());
		}
		mDb.endTransaction();
		// Runs in its own transaction after endTransaction, so saving contents does not depend on
		// the timed push commit.
		addOrUpdateContents(clist);
	}

	/**
	 * Upserts each venue by venue_id inside one transaction; any exception rolls back the whole
	 * list.
	 */
	protected void addOrUpdateVenues(List<IFVenue> venuelist) {
		mDb.beginTransaction();
		try {
			for (IFVenue v : venuelist) {
				ContentValues values = new ContentValues();
				values.put(KEY_VENUE_ID, v.getVenueId());
				values.put(KEY_VENUE_CONTENTID, v.getContentId());
				values.put(KEY_VENUE_NAME, v.getName());
				values.put(KEY_VENUE_TYPE, v.getType());
				values.put(KEY_VENUE_UPDATETIME, v.getUpdateTime());
				// Booleans are stored as 1 or 0; parseVenue turns only 1 back into true.
				if (v.isOutdoor())
					values.put(KEY_VENUE_OUTDOOR, 1);
				else
					values.put(KEY_VENUE_OUTDOOR, 0);
				if (v.isCompass())
					values.put(KEY_VENUE_COMPASS, 1);
				else
					values.put(KEY_VENUE_COMPASS, 0);
				// getCoords is called once for latitude and once for longitude; a venue without
				// coordinates throws here and the batch rolls back.
				values.put(KEY_VENUE_CENTERLAT, v.getCoords().latitude);
				values.put(KEY_VENUE_CENTERLNG, v.getCoords().longitude);
				values.put(KEY_VENUE_ORIGINAL, v.getOriginalImage());
				values.put(KEY_VENUE_MEDIUM, v.getMediumImage());
				values.put(KEY_VENUE_SMALL, v.getSmallImage());
				values.put(KEY_VENUE_THUMB, v.getThumbImage());
				values.put(KEY_VENUE_WIDTH, v.getImageWidth());
				values.put(KEY_VENUE_HEIGHT, v.getImageHeight());
				mDb.insertWithOnConflict(TABLE_VENUES, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
				
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
		}
		mDb.endTransaction();

	}

	/**
	 * Single insert outside any transaction, with no conflict handling, because the push table has
	 * no key to conflict on.
	 */
	protected void addPush(IFPush push) {
		ContentValues values = new ContentValues();
		values.put(KEY_PUSH_PUSHID, push.getPushId());
		values.put(KEY_PUSH_AREAID, push.getAreaId());
		values.put(KEY_PUSH_REMOTEID, push.getRemoteId());
		values.put(KEY_PUSH_BACKROUNDMODE, push.getBackgroundMode());
		values.put(KEY_PUSH_BACKROUNDURL, push.getBackgroundUrl());
		values.put(KEY_PUSH_CONTENT, push.getContent());
		values.put(KEY_PUSH_CONTENTID, push.getContentId());
		values.put(KEY_PUSH_ICON, push.getIcon());
		values.put(KEY_PUSH_INFO, push.getInfo());
		values.put(KEY_PUSH_NAME, push.getName());
		values.put(KEY_PUSH_TYPE, push.getType());
		values.put(KEY_PUSH_UPDATETIME, push.getUpdateTime());
		values.put(KEY_PUSH_VENUEID, push.getVenueId());
		mDb.insert(TABLE_PUSH, null, values);
	}

	/**
	 * Loads every cached venue and attaches its content, fetching each distinct content id only
	 * once.
	 */
	protected List<IFVenue> getVenues() {
		List<IFVenue> venuelist = new ArrayList<IFVenue>();
		mDb.beginTransaction();
		try {
			String selectQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_VENUES);
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						IFVenue p = parseVenue(cursor);
						venuelist.add(p);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			// Memo from content id to loaded content; indexOfKey tells a stored null apart from a
			// miss, so a content id with no row is also looked up only once. Example: venues with
			// content ids 7, 7 and 9 run two queries, and both venues with id 7 share the same
			// object.
			SparseArray<IFContent> hits = new SparseArray<IFContent>();
			for (IFVenue v : venuelist) {
				int cid = v.getContentId();
				// A content id of 0 is treated as "no content", so v.content stays unset for those
				// venues.
				if (cid != 0) {
					IFContent con = null;
					if (hits.indexOfKey(cid) < 0) {
						con = getContent(cid);
						hits.put(cid, con);
					} else {
						con = hits.get(cid);
					}
					v.content = con;
				}
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
		}
		mDb.endTransaction();
		return venuelist;
	}


	/**
	 * Returns the first timed push of the venue whose window strictly contains now; an empty
	 * IFTimePush comes back when none matches or the query fails.
	 */
	protected IFTimePush getTimepush(long now, int venueid) {

		IFTimePush timepush = new IFTimePush();
		mDb.beginTransaction();
		try {
			// Both bounds are strict: with begin 100 and end 200, now 150 matches but now 100 or
			// now 200 does not.
			String selectQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_TIMEPUSHES, " WHERE ", KEY_TIMEPUSH_BEGIN, 
					" < ", "" + now, " AND ", KEY_TIMEPUSH_END, " > ", "" + now, " AND ", KEY_TIMEPUSH_VENUEID, " = ", "" + venueid);
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					timepush = parseTimePush(cursor);
				}
				cursor.close();
			}
			// Content is loaded only for a positive id, so the empty object returned on no match
			// gets no content lookup.
			if (timepush.getContentId() > 0)
				timepush.content = getContent(timepush.getContentId());
		} catch (Exception e) {
			Log.e("TAG", "tp exception "+e.getMessage());
		}
		// There is no setTransactionSuccessful call in this method, so endTransaction always rolls
		// back; only reads happen here, so nothing is lost.
		mDb.endTransaction();
		return timepush;
	}

	/**
	 * Maps one timed push row to an object; the content is not loaded here, getTimepush and
	 * getTimepushForId attach it afterwards.
	 */
	private IFTimePush parseTimePush(Cursor cursor) {
		IFTimePush tp = new IFTimePush();
		tp.setPushId(cursor.getInt(cursor.getColumnIndex(KEY_TIMEPUSH_ID)));
		tp.setBeginning(cursor.getLong(cursor.getColumnIndex(KEY_TIMEPUSH_BEGIN)));
		tp.setEnd(cursor.getLong(cursor.getColumnIndex(KEY_TIMEPUSH_END)));
		tp.setContentId(cursor.getInt(cursor.getColumnIndex(KEY_TIMEPUSH_CONTENTID)));
		tp.setVenueId(cursor.getInt(cursor.getColumnIndex(KEY_TIMEPUSH_VENUEID)));
		return tp;
	}

	/**
	 * Rebuilds a venue from the current cursor row without its content; the caller attaches that
	 * afterwards.
	 */
	private IFVenue parseVenue(Cursor cursor) {
		IFVenue venue = new IFVenue();
		venue.setVenueId(cursor.getInt(cursor.getColumnIndex(KEY_VENUE_ID)));
		venue.setName(cursor.getString(cursor.getColumnIndex(KEY_VENUE_NAME)));
		venue.setType(cursor.getString(cursor.getColumnIndex(KEY_VENUE_TYPE)));
		venue.setContentId(cursor.getInt(cursor.getColumnIndex(KEY_VENUE_CONTENTID)));
		// A NULL or non-numeric update_time throws here, and the caller's catch then returns only
		// the venues parsed before this row.
		venue.setUpdateTime(Long.parseLong(cursor.getString(cursor.getColumnIndex(KEY_VENUE_UPDATETIME))));
		venue.setCoords(cursor.getDouble(cursor.getColumnIndex(KEY_VENUE_CENTERLAT)), 
				cursor.getDouble(cursor.getColumnIndex(KEY_VENUE_CENTERLNG)));
		
		// Only the stored value 1 means true; 0, NULL (read as 0) or any other number gives false.
		int x = cursor.getInt(cursor.getColumnIndex(KEY_VENUE_OUTDOOR));
		if (x == 1)
			venue.setOutdoor(true);
		else
			venue.setOutdoor(false);
		
		x = cursor.getInt(cursor.getColumnIndex(KEY_VENUE_COMPASS));
		if (x == 1)
			venue.setCompass(true);
		else
			venue.setCompass(false);
		
		venue.setOriginalImage(cursor.getString(cursor.getColumnIndex(KEY_VENUE_ORIGINAL)));		
		venue.setMediumImage(cursor.getString(cursor.getColumnIndex(KEY_VENUE_MEDIUM)));
		venue.setSmallImage(cursor.getString(cursor.getColumnIndex(KEY_VENUE_SMALL)));
		venue.setThumbImage(cursor.getString(cursor.getColumnIndex(KEY_VENUE_THUMB)));
		venue.setImageWidth(cursor.getInt(cursor.getColumnIndex(KEY_VENUE_WIDTH)));
		venue.setImageHeight(cursor.getInt(cursor.getColumnIndex(KEY_VENUE_HEIGHT)));
		
		return venue;
	}

	/**
	 * Maps a floorplan row to an object; plan id comes from the venue_id column, matching how
	 * addOrUpdateFloorplans stores it.
	 */
	private IFFloorPlan parseFloorplan(Cursor cursor) {
		IFFloorPlan floorplan = new IFFloorPlan();
		floorplan.setPlanId(cursor.getInt(cursor.getColumnIndex(KEY_FLOORPLAN_VENUEID)));
		floorplan.setFloorId(cursor.getInt(cursor
				.getColumnIndex(KEY_FLOORPLAN_FLOORID)));
		floorplan.setMapId(cursor.getString(cursor
                .getColumnIndex(KEY_FLOORPLAN_MAPID)));
		floorplan.setFile(cursor.getString(cursor
                .getColumnIndex(KEY_FLOORPLAN_FILE)));
		floorplan.setName(cursor.getString(cursor
                .getColumnIndex(KEY_FLOORPLAN_NAME)));
		floorplan.setLabel(cursor.getString(cursor
                .getColumnIndex(KEY_FLOORPLAN_LABEL)));
		floorplan.setFileWidth(cursor.getInt(cursor
                .getColumnIndex(KEY_FLOORPLAN_FILEWIDTH)));
		floorplan.setFileHeight(cursor.getInt(cursor
                .getColumnIndex(KEY_FLOORPLAN_FILEHEIGHT)));
		// Each corner is rebuilt from its own lat/lng column pair, the same pairs
		// addOrUpdateFloorplans writes.
		floorplan.setNorthEast(cursor.getDouble(cursor
                .getColumnIndex(KEY_FLOORPLAN_NELAT)), cursor.getDouble(cursor
                .getColumnIndex(KEY_FLOORPLAN_NELNG)));
		floorplan.setNorthWest(cursor.getDouble(cursor
                .getColumnIndex(KEY_FLOORPLAN_NWLAT)), cursor.getDouble(cursor
                .getColumnIndex(KEY_FLOORPLAN_NWLNG)));
		floorplan.setSouthEast(cursor.getDouble(cursor
                .getColumnIndex(KEY_FLOORPLAN_SELAT)), cursor.getDouble(cursor
                .getColumnIndex(KEY_FLOORPLAN_SELNG)));
		floorplan.setSouthWest(cursor.getDouble(cursor
                .getColumnIndex(KEY_FLOORPLAN_SWLAT)), cursor.getDouble(cursor
                .getColumnIndex(KEY_FLOORPLAN_SWLNG)));
		return floorplan;
	}


	/**
	 * Maps one contents row to an IFContent.
	 */
	private IFContent parseContent(Cursor cursor) {
		IFContent content = new IFContent();
		content.setContentId(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_CONTENTID)));
		content.setName(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_NAME)));
		content.setContent(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_CONTENT)));
		content.setContentType(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_TYPE)));
		content.setEventId(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_EVENTID)));
		// Any nonzero value is read as true, while writers only ever store 1 or 0.
		int not = cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_NOTIFICATION));
		if (not == 0)
			content.setNotification(false);
		else
			content.setNotification(true);
		content.setWidth(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_WIDTH)));
		content.setHeight(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_HEIGHT)));
		content.setIconOriginal(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_ICONORIGINAL)));
		content.setIconSmall(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_ICONSMALL)));
		content.setIconMedium(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_ICONMEDIUM)));
		content.setIconThumb(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_THUMBICON)));
		content.setContentShort(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_CONTENTSHORT)));
		return content;
	}


	/**
	 * Maps a beacon row to an IFBeacon, including venue id; getAllBeacons builds its beacons
	 * inline and leaves venue id out.
	 */
	private IFBeacon parseBeacon(Cursor cursor) {
		IFBeacon beacon = new IFBeacon();
		beacon.setID(cursor
                .getInt(cursor.getColumnIndex(KEY_BEACON_ID)));
		beacon.setAreaId(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_AREAID)));
		beacon.setUserId(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_USERID)));
		beacon.setIBeaconId(cursor.getString(cursor
                .getColumnIndex(KEY_BEACON_IBEACONID)));
		beacon.setName(cursor.getString(cursor.getColumnIndex(KEY_BEACON_NAME)));
		// Active is set true for every beacon read back; the stored active column is not
		// consulted.
		beacon.setActive(true);
		beacon.setVenueId(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_VENUEID)));
		beacon.setUUID(cursor.getString(cursor.getColumnIndex(KEY_BEACON_UUID)));
		beacon.setFloorId(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_FLOORID)));	
		beacon.setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_BEACON_LAT)));
		beacon.setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_BEACON_LNG)));		
		beacon.setFloorX(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_FLOORX)));
		beacon.setFloorY(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_FLOORY)));	
		beacon.setMajor(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_MAJOR)));
		beacon.setMinor(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_MINOR)));				
		return beacon;
	}

	/**
	 * Maps an area row without its outline points or content; callers add the coordinates and
	 * content afterwards.
	 */
	private IFArea parseArea(Cursor cursor) {
		IFArea area = new IFArea();
		area.setAreaId(cursor.getInt(cursor.getColumnIndex(KEY_AREA_ID)));
		area.setATypeId(cursor.getInt(cursor.getColumnIndex(KEY_AREA_TYPE)));
		area.setFloorId(cursor.getInt(cursor.getColumnIndex(KEY_AREA_FLOORID)));
		area.setName(cursor.getString(cursor.getColumnIndex(KEY_AREA_NAME)));
		area.setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_AREA_LAT)));
		area.setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_AREA_LNG)));
		area.setDescription(cursor.getString(cursor.getColumnIndex(KEY_AREA_DESCRIPTION)));
		area.setContentId(cursor.getInt(cursor.getColumnIndex(KEY_AREA_CONTENTID)));
		// Every area read back is marked active, whatever is stored in the active column.
		area.setActive(true);
		return area;
	}
	
	/**
	 * Looks up the area first, then its content row; an empty IFContent comes back when there is
	 * no match, unlike getContentForVenue, which returns null.
	 */
	protected IFContent getContentForArea(int areaid) {
		IFContent area_content = new IFContent();
		// getArea opens and ends its own transaction before this method starts one, and returns an
		// empty IFArea rather than null when no row matches.
		IFArea area = getArea(areaid);
		if (area != null) {
			mDb.beginTransaction();
			try {
				String selectQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_CONTENTS, " WHERE ", KEY_CONTENT_CONTENTID, 
						" = ", "" + area.getContentId());
				Cursor cursor = mDb.rawQuery(selectQuery, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						area_content = parseContent(cursor);
					}
					cursor.close();
				}
				mDb.setTransactionSuccessful();
			} catch (Exception e) {
			}
			mDb.endTransaction();
		}
		return area_content;
	}
	
	/**
	 * Despite its name this takes a content id directly and returns null when no row has it.
	 */
	protected IFContent getContentForVenue(int contentId) {
		IFContent content = null;
		String selectQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_CONTENTS, " WHERE ", KEY_CONTENT_CONTENTID, 
				" = ", "" + contentId);
		mDb.beginTransaction();
		try {
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					content = parseContent(cursor);
				}
				cursor.close();
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
		}
		mDb.endTransaction();
		return content;
	}
	

	/**
	 * Returns venues whose center lies strictly inside the box given by its two corners, each with
	 * its content attached.
	 */
	protected List<IFVenue> getVenuesWithinBounds(LatLng northeast, LatLng southwest) {
		List<IFVenue> venuelist = new ArrayList<IFVenue>();
		// Strict comparisons on both axes: with NE (10, 20) and SW (0, 5), a venue at (5, 10) is
		// kept, one at (10, 10) is left out. When southwest longitude is greater than northeast
		// longitude, no venue can satisfy both longitude tests.
		String selectQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_VENUES, " WHERE ", KEY_VENUE_CENTERLAT, 
					" < ", "" + northeast.latitude, " AND ", KEY_VENUE_CENTERLAT, " > ", "" + southwest.latitude, " AND ", KEY_VENUE_CENTERLNG, 
						" < ", "" + northeast.longitude, " AND ", KEY_VENUE_CENTERLNG, " > ", "" + southwest.longitude);
		mDb.beginTransaction();
		try {
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						IFVenue venue = parseVenue(cursor);
						venuelist.add(venue);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			// Runs a getContent query for each venue with a nonzero content id, with no memo, so
			// venues sharing a content get separate objects.
			for (IFVenue v : venuelist) {
				if (v.getContentId() != 0)
					v.content = getContent(v.getContentId());
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
		}
		mDb.endTransaction();
		return venuelist;
	}

	/**
	 * Upserts beacons by beacon_id in one transaction; a failure on any beacon rolls back the
	 * whole list.
	 */
	protected void addOrUpdateBeacons(List<IFBeacon> beacons) {
		mDb.beginTransaction();
		try {
			for (IFBeacon b : beacons) {
				ContentValues values = new ContentValues();
				values.put(KEY_BEACON_ID, b.getID());
				values.put(KEY_BEACON_AREAID, b.getAreaId());
				values.put(KEY_BEACON_USERID, b.getUserId());
				values.put(KEY_BEACON_IBEACONID, b.getIBeaconId());
				values.put(KEY_BEACON_NAME, b.getName());
				values.put(KEY_BEACON_UUID, b.getUUID());	
				values.put(KEY_BEACON_FLOORID, b.getFloorId());
				values.put(KEY_BEACON_MAJOR, b.getMajor());
				values.put(KEY_BEACON_MINOR, b.getMinor());
				values.put(KEY_BEACON_FLOORX, b.getFloorX());
				values.put(KEY_BEACON_FLOORY, b.getFloorY());
				values.put(KEY_BEACON_LAT, b.getLatitude());
				values.put(KEY_BEACON_LNG, b.getLongitude());
				values.put(KEY_BEACON_VENUEID, b.getVenueId());
				mDb.insertWithOnConflict(TABLE_BEACONS, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
		}
		mDb.endTransaction();

	}
	/**
	 * Upserts contents by content_id in one transaction; the notification flag is stored as 1 or
	 * 0.
	 */
	protected void addOrUpdateContents(List<IFContent> contentlist) {
		mDb.beginTransaction();
		try {
			for (IFContent c : contentlist) {
				ContentValues values = new ContentValues();
				values.put(KEY_CONTENT_CONTENTID, c.getContentId());
				values.put(KEY_CONTENT_NAME, c.getName());
				values.put(KEY_CONTENT_EVENTID, c.getEventId());
				values.put(KEY_CONTENT_CONTENT, c.getContent());
				values.put(KEY_CONTENT_WIDTH, c.getWidth());
				values.put(KEY_CONTENT_TYPE, c.getContentType());
				values.put(KEY_CONTENT_HEIGHT, c.getHeight());
				if (c.getNotification())
					values.put(KEY_CONTENT_NOTIFICATION, 1);
				else
					values.put(KEY_CONTENT_NOTIFICATION, 0);
				values.put(KEY_CONTENT_THUMBICON, c.getIconThumb());
				values.put(KEY_CONTENT_ICONORIGINAL, c.getIconOriginal());
				values.put(KEY_CONTENT_ICONMEDIUM, c.getIconMedium());
				values.put(KEY_CONTENT_ICONSMALL, c.getIconSmall());
				values.put(KEY_CONTENT_CONTENTSHORT, c.getContentShort());
				mDb.insertWithOnConflict(TABLE_CONTENTS, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
		}
		mDb.endTransaction();

	}

	/**
	 * Replaces each area row and rewrites its whole outline, all inside one transaction, so an
	 * area and its points commit or roll back together with the rest of the list.
	 */
	protected void addOrUpdateAreas(List<IFArea> arealist) {
		mDb.beginTransaction();
		try {
			for (IFArea a : arealist) {
				ContentValues values = new ContentValues();
				values.put(KEY_AREA_ID, a.getAreaId());
				values.put(KEY_AREA_TYPE, a.getATypeId());
				values.put(KEY_AREA_FLOORID, a.getFloorId());
				values.put(KEY_AREA_NAME, a.getName());
				values.put(KEY_AREA_CONTENTID, a.getContentId());
				values.put(KEY_AREA_DESCRIPTION, a.getDescription());
				values.put(KEY_AREA_LAT, a.getLatitude());
				values.put(KEY_AREA_LNG, a.getLongitude());
				values.put(KEY_AREA_ACTIVE, a.ifActive());
				mDb.insertWithOnConflict(TABLE_AREAS, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
				
				// A null coordinate list throws during the loop below, and the catch then rolls
				// back every area in the batch.
				List<IFCoord> coordlist = a.getCoords();
				
				// Old coords of the area are replaced by the new ones
				mDb.execSQL(StringUtils.addStrings("DELETE FROM ", TABLE_COORDS, " WHERE ", KEY_COORD_AREAID, 
						" = ", a.getAreaId()));
				// Each point keeps its order value so the readers can sort the outline; points are
				// inserted without a key.
				for (IFCoord c : coordlist) {
					ContentValues valuesC = new ContentValues();
					valuesC.put(KEY_COORD_AREAID, a.getAreaId());
					valuesC.put(KEY_COORD_ORDER, c.mOrder);
					valuesC.put(KEY_COORD_FLOORX, c.mFloor_x);
					valuesC.put(KEY_COORD_FLOORY, c.mFloor_y);
					valuesC.put(KEY_COORD_LAT, c.mLat);
					valuesC.put(KEY_COORD_LNG, c.mLng);
					mDb.insert(TABLE_COORDS, null, valuesC);
				}
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
		}
		mDb.endTransaction();

	}

	/**
	 * Upserts floorplans by floor_id; plan id is written into the venue_id column, which the
	 * venue-based queries then use.
	 */
	protected void addOrUpdateFloorplans(List<IFFloorPlan> floorplanlist) {
		mDb.beginTransaction();
		try {
			for (IFFloorPlan f : floorplanlist) {
				ContentValues values = new ContentValues();
				values.put(KEY_FLOORPLAN_VENUEID, f.getPlanId());
				values.put(KEY_FLOORPLAN_FLOORID, f.getFloorId());
				values.put(KEY_FLOORPLAN_MAPID, f.getMapId());
                values.put(KEY_FLOORPLAN_FILE, f.getFile());
                values.put(KEY_FLOORPLAN_NAME, f.getName());
				values.put(KEY_FLOORPLAN_LABEL, f.getLabel());
				values.put(KEY_FLOORPLAN_FILEWIDTH, f.getFileWidth());
				values.put(KEY_FLOORPLAN_FILEHEIGHT, f.getFileHeight());
				values.put(KEY_FLOORPLAN_SWLAT, f.getSouthWest().latitude);
				values.put(KEY_FLOORPLAN_SWLNG, f.getSouthWest().longitude);
				values.put(KEY_FLOORPLAN_SELAT, f.getSouthEast().latitude);
				values.put(KEY_FLOORPLAN_SELNG, f.getSouthEast().longitude);
				values.put(KEY_FLOORPLAN_NWLAT, f.getNorthWest().latitude);
				values.put(KEY_FLOORPLAN_NWLNG, f.getNorthWest().longitude);
				values.put(KEY_FLOORPLAN_NELAT, f.getNorthEast().latitude);
				values.put(KEY_FLOORPLAN_NELNG, f.getNorthEast().longitude);
				mDb.insertWithOnConflict(TABLE_FLOORPLANS, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
		}
		mDb.endTransaction();

	}


	/**
	 * Returns all beacons keyed by name; when two rows share a name, the one read later replaces
	 * the earlier in the map.
	 */
	protected HashMap<String, IFBeacon> getAllBeacons() {
		HashMap<String, IFBeacon> beaconlist = new HashMap<String, IFBeacon>();
		String selectQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_BEACONS);
		mDb.beginTransaction();
		try {
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// Built inline rather than through parseBeacon, so venue id is not set on
						// these beacons.
						IFBeacon beacon = new IFBeacon();
						beacon.setID(cursor.getInt(
								cursor.getColumnIndex(KEY_BEACON_ID)));
						beacon.setUserId(cursor.getInt(
								cursor.getColumnIndex(KEY_BEACON_USERID)));
						beacon.setAreaId(cursor.getInt(
								cursor.getColumnIndex(KEY_BEACON_AREAID)));
						beacon.setIBeaconId(cursor.getString(
								cursor.getColumnIndex(KEY_BEACON_IBEACONID)));
						beacon.setName(cursor.getString(
								cursor.getColumnIndex(KEY_BEACON_NAME)));
						beacon.setActive(true);
						beacon.setUUID(cursor.getString(
								cursor.getColumnIndex(KEY_BEACON_UUID)));
						beacon.setFloorId(cursor.getInt(
								cursor.getColumnIndex(KEY_BEACON_FLOORID)));	
						beacon.setLatitude(cursor.getDouble(
								cursor.getColumnIndex(KEY_BEACON_LAT)));
						beacon.setLongitude(cursor.getDouble(
								cursor.getColumnIndex(KEY_BEACON_LNG)));		
						beacon.setFloorX(cursor.getInt(
								cursor.getColumnIndex(KEY_BEACON_FLOORX)));
						beacon.setFloorY(cursor.getInt(
								cursor.getColumnIndex(KEY_BEACON_FLOORY)));	
						beacon.setMajor(cursor.getInt(
								cursor.getColumnIndex(KEY_BEACON_MAJOR)));
						beacon.setMinor(cursor.getInt(
								cursor.getColumnIndex(KEY_BEACON_MINOR)));
						beaconlist.put(beacon.getName(), beacon);
					} while (cursor.moveToNext());
				}
				cursor.close();

				// Marked successful only when a cursor was returned; otherwise endTransaction
				// rolls back, which costs nothing for this read.
				mDb.setTransactionSuccessful();
			}
		} catch (Exception e) {
		}
		mDb.endTransaction();
		return beaconlist;
	}

	/**
	 * Returns the areas on one floor, each with its outline points in ascending order and its
	 * content attached.
	 */
	protected List<IFArea> getAreasForFloor(int floorId) {
		List<IFArea> arealist = new ArrayList<IFArea>();
		String selectQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_AREAS, " WHERE ", KEY_AREA_FLOORID, 
				" = ", "" + floorId);
		mDb.beginTransaction();
		try {
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						IFArea area = parseArea(cursor);
						// A second query per area loads its points; the area id is joined into the
						// SQL as a value.
						String selectCoordsQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_COORDS, " WHERE ", 
								KEY_COORD_AREAID, " = ", area.getAreaId(), " ORDER BY ", KEY_COORD_ORDER, " ASC");
						Cursor cursorCoords = mDb.rawQuery(selectCoordsQuery, null);
						if (cursorCoords != null) {
							if (cursorCoords.moveToFirst()) {
								do {
									area.addCoords(cursorCoords.getDouble(cursorCoords.getColumnIndex(KEY_COORD_LAT)), 
											cursorCoords.getDouble(cursorCoords.getColumnIndex(KEY_COORD_LNG)), 
											cursorCoords.getInt(cursorCoords.getColumnIndex(KEY_COORD_ORDER)), 
											cursorCoords.getInt(cursorCoords.getColumnIndex(KEY_COORD_FLOORX)), 
											cursorCoords.getInt(cursorCoords.getColumnIndex(KEY_COORD_FLOORY)));
								} while (cursorCoords.moveToNext());
							}								
						}
						// The coordinate cursor is closed on every path, including when it has no
						// rows.
						if (cursorCoords != null)
							cursorCoords.close();
						arealist.add(area);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			// Same memo as in getVenues: each distinct nonzero content id is fetched once and
			// shared among the areas that use it.
			SparseArray<IFContent> hits = new SparseArray<IFContent>();
			for (IFArea a : arealist) {
				int cid = a.getContentId();
				if (cid != 0) {
					IFContent con = null;
					if (hits.indexOfKey(cid) < 0) {
						con = getContent(a.getContentId());
						hits.put(cid, con);
					} else {
						con = hits.get(cid);
					}
					a.content = con;
				}
			}

			mDb.setTransactionSuccessful();
		} catch (Exception e) {
		}
		mDb.endTransaction();
		return arealist;
	}
	/**
	 * Returns the areas on every floor of a venue, sorted by name without regard to case, each
	 * with its outline points and content.
	 */
	protected List<IFArea> getAreasForVenue(int venueid) {
		List<IFArea> arealist = new ArrayList<IFArea>();
		// The column list is spelled out so only area columns come back from the join; the join
		// compares floor_id on both sides, which is also the floorplan key column name.
		String selectQuery = StringUtils.addStrings("SELECT A.", KEY_AREA_ID, 
				",A.", KEY_AREA_TYPE, ",A.", KEY_AREA_FLOORID, ",A.", KEY_AREA_NAME, 
				",A.", KEY_AREA_LAT, ",A.", KEY_AREA_LNG, ",A.", KEY_AREA_DESCRIPTION, 
				",A.", KEY_AREA_ACTIVE, ",A.", KEY_AREA_CONTENTID, " ",
				"  FROM ", TABLE_AREAS, " AS A JOIN ", TABLE_FLOORPLANS, " AS B ON A.", KEY_AREA_FLOORID, 
				" = B.", KEY_AREA_FLOORID, " WHERE B.", KEY_FLOORPLAN_VENUEID, " = ", "" + venueid, 
				" ORDER BY A.", KEY_AREA_NAME, " COLLATE NOCASE ASC;");
		mDb.beginTransaction();
		try {
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						IFArea area = parseArea(cursor);
						String selectCoordsQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_COORDS, " WHERE ", 
								KEY_COORD_AREAID, " = ", area.getAreaId(), " ORDER BY ", KEY_COORD_ORDER, " ASC");
						Cursor cursorCoords = mDb.rawQuery(selectCoordsQuery, null);
						if (cursorCoords != null) {
							if (cursorCoords.moveToFirst()) {
								do {
									area.addCoords(cursorCoords.getDouble(cursorCoords.getColumnIndex(KEY_COORD_LAT)), 
											cursorCoords.getDouble(cursorCoords.getColumnIndex(KEY_COORD_LNG)), 
											cursorCoords.getInt(cursorCoords.getColumnIndex(KEY_COORD_ORDER)),
											cursorCoords.getInt(cursorCoords.getColumnIndex(KEY_COORD_FLOORX)), 
											cursorCoords.getInt(cursorCoords.getColumnIndex(KEY_COORD_FLOORY)));
								} while (cursorCoords.moveToNext());
							}								
						}
						if (cursorCoords != null)
							cursorCoords.close();
						arealist.add(area);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			// Memoized content lookup, as in getAreasForFloor.
			SparseArray<IFContent> hits = new SparseArray<IFContent>();
			for (IFArea a : arealist) {
				int cid = a.getContentId();
				if (cid != 0) {
					IFContent con = null;
					if (hits.indexOfKey(cid) < 0) {
						con = getContent(a.getContentId());
						hits.put(cid, con);
					} else {
						con = hits.get(cid);
					}
					a.content = con;
				}
			}

			mDb.setTransactionSuccessful();
		} catch (Exception e) {
		}
		mDb.endTransaction();
		return arealist;
	}

	/**
	 * Runs no transaction of its own, so inside the other readers it takes part in theirs; returns
	 * null when no row has the id.
	 */
	protected IFContent getContent(int contentid) {
		String selectQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_CONTENTS, " WHERE ", KEY_CONTENT_CONTENTID, " = ", "" + contentid);
		Cursor c = mDb.rawQuery(selectQuery, null);
		// The cursor is closed on both branches before returning.
		if (c != null && c.moveToFirst()) {
			IFContent b = parseContent(c);
			c.close();
			return b;
		} else {
			if (c != null)
				c.close();
			return null;
		}
	}


	/**
	 * Returns every content row, or null rather than an empty list when the table is empty or the
	 * query fails.
	 */
	protected List<IFContent> getContents() {		
		String selectQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_CONTENTS);
		mDb.beginTransaction();
		try {
			Cursor c = mDb.rawQuery(selectQuery, null);
			if (c != null && c.moveToFirst()) {
				List<IFContent> contentlist = new ArrayList<IFContent>();
				do {
					IFContent content = parseContent(c);
					contentlist.add(content);
				} while (c.moveToNext());
				c.close();
				// The success path marks and ends the transaction itself before returning, because
				// the return skips the shared endTransaction call below.
				mDb.setTransactionSuccessful();
				mDb.endTransaction();
				return contentlist;
			} else {
				if (c != null)
					c.close();
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) { }
		mDb.endTransaction();
		return null;
	}

	
	/**
	 * Returns the timed push with this id and its content; when no row matches, the empty
	 * IFTimePush still gets a getContent lookup using its own content id.
	 */
	protected IFTimePush getTimepushForId(int id) {
		IFTimePush tp = new IFTimePush();
		// The id is quoted as text; the column's INTEGER affinity turns a numeric string back into
		// a number, so '5' still matches 5.
		String selectQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_TIMEPUSHES, " WHERE ", KEY_TIMEPUSH_ID, " = '", id, "'");
		mDb.beginTransaction();
		try {
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					tp = parseTimePush(cursor);
				}
				cursor.close();
			}
			// Runs whether or not a row was found, and there is no setTransactionSuccessful call,
			// so endTransaction always rolls back this read-only work.
			tp.content = getContent(tp.getContentId());
		} catch (Exception e) {}
		mDb.endTransaction();
		return tp;
	}

	/**
	 * Returns the first area that points to this content id, with its outline and content; an
	 * empty IFArea comes back when none does.
	 */
	protected IFArea getAreaForContent(int id) {
		IFArea area = new IFArea();
		String selectQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_AREAS, " WHERE ", KEY_AREA_CONTENTID, " = '", id, "'");
		mDb.beginTransaction();
		try {
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					area = parseArea(cursor);			
					String selectCoordsQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_COORDS, " WHERE ", 
							KEY_COORD_AREAID, " = ", area.getAreaId(), " ORDER BY ", KEY_COORD_ORDER, " ASC");
					Cursor cursorCoords = mDb.rawQuery(selectCoordsQuery, null);
					if (cursorCoords != null) {
						if (cursorCoords.moveToFirst()) {
							do {
								area.addCoords(cursorCoords.getDouble(cursorCoords.getColumnIndex(KEY_COORD_LAT)), 
										cursorCoords.getDouble(cursorCoords.getColumnIndex(KEY_COORD_LNG)), 
										cursorCoords.getInt(cursorCoords.getColumnIndex(KEY_COORD_ORDER)),
										cursorCoords.getInt(cursorCoords.getColumnIndex(KEY_COORD_FLOORX)),
										cursorCoords.getInt(cursorCoords.getColumnIndex(KEY_COORD_FLOORY)));
							} while (cursorCoords.moveToNext());
						}								
					}
					if (cursorCoords != null)
						cursorCoords.close();
					// Loads the content by the requested id, which equals the area's content id
					// for any row this query returned.
					area.content = getContent(id);
					mDb.setTransactionSuccessful();
				}			
			}
		} catch (Exception e) {}
		mDb.endTransaction();
		return area;
	}

	/**
	 * Returns the area with this id and its content but without outline points; an empty IFArea
	 * comes back when no row matches.
	 */
	protected IFArea getArea(int areaid) {
		IFArea area = new IFArea();
		String selectQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_AREAS, " WHERE ", KEY_AREA_ID, " = '", areaid, "'");
		mDb.beginTransaction();
		try {
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null && cursor.moveToFirst()) {
				area = parseArea(cursor);
				cursor.close();
				area.content = getContent(area.getContentId());
				mDb.setTransactionSuccessful();
			}
		} catch (Exception e) {}
		mDb.endTransaction();
		return area;
	}

	/**
	 * Looks up a beacon by name through a bound argument; LIKE matches ASCII letters without
	 * regard to case and treats % and _ in the name as wildcards. Only the first match is
	 * returned, or an empty IFBeacon when there is none.
	 */
	protected IFBeacon getBeacon(String name) {
		mDb.beginTransaction();
		String selectQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_BEACONS, " WHERE ", KEY_BEACON_NAME, " LIKE ?");
		IFBeacon beacon = new IFBeacon();
		try {
			Cursor cursor = mDb.rawQuery(selectQuery, new String[] { name });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					beacon = parseBeacon(cursor);
				}
			}
			mDb.setTransactionSuccessful();
			cursor.close();
		} catch (Exception e) {
		}
		mDb.endTransaction();
		return beacon;
	}

	/**
	 * Returns the label of the given floor, or the string "0" when the floor is not cached or the
	 * query fails.
	 */
	protected String getFloorLabel(int floor_id) {
		mDb.beginTransaction();
		String selectQuery = StringUtils.addStrings("SELECT ",
                KEY_FLOORPLAN_LABEL, " FROM ", TABLE_FLOORPLANS, " WHERE ",
				KEY_FLOORPLAN_FLOORID, " = ", floor_id);
		String floorLabel = "0";
		try {
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					floorLabel = cursor.getString(0);
				}
				cursor.close();
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) {

		}
		mDb.endTransaction();
		return floorLabel;
	}
	
	/**
	 * Returns the venue id stored for a floor, or 0 when the floor is not cached.
	 */
	protected int getVenueIdForFloor(int floor_id) {
		String selectQuery = StringUtils.addStrings("SELECT ",
                KEY_FLOORPLAN_VENUEID, " FROM ", TABLE_FLOORPLANS, " WHERE ",
				KEY_FLOORPLAN_FLOORID, " = ", floor_id);
		int venueId = 0;
		mDb.beginTransaction();
		try {
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					venueId = cursor.getInt(0);
				}
				cursor.close();
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
		}
		mDb.endTransaction();
		return venueId;
	}

	/**
	 * Returns the floorplan with this floor id, or an empty IFFloorPlan when none is cached.
	 */
	protected IFFloorPlan getFloorPlan(int floor_id) {
		IFFloorPlan fp = new IFFloorPlan();
		String selectQuery = StringUtils.addStrings("SELECT * FROM ",
                TABLE_FLOORPLANS, " WHERE ", KEY_FLOORPLAN_FLOORID, " = ",
				floor_id);
		mDb.beginTransaction();
		try {
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					fp = parseFloorplan(cursor);
				}
				cursor.close();
				mDb.setTransactionSuccessful();
			}
		} catch (Exception e) {
		}
		mDb.endTransaction();
		return fp;
	}

	/**
	 * Returns every floorplan whose venue_id column equals the argument, in the order SQLite
	 * returns them.
	 */
	protected List<IFFloorPlan> getFloorplans(int venue_id) {
		List<IFFloorPlan> floorplanlist = new ArrayList<IFFloorPlan>();
		String selectQuery = StringUtils.addStrings("SELECT * FROM ",
                TABLE_FLOORPLANS, " WHERE ", KEY_FLOORPLAN_VENUEID, " = ",
				venue_id);
		mDb.beginTransaction();
		try {
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						IFFloorPlan fp = parseFloorplan(cursor);
						floorplanlist.add(fp);
					} while (cursor.moveToNext());
				}
				cursor.close();
				mDb.setTransactionSuccessful();
			}
		} catch (Exception e) {
		}
		mDb.endTransaction();
		return floorplanlist;
	}

	/**
	 * Returns the beacons stored for one floor, each built by parseBeacon and so marked active.
	 */
	protected List<IFBeacon> getBeaconsOnFloor(int floorId) {
		List<IFBeacon> beaconlist = new ArrayList<IFBeacon>();
		String selectQuery = StringUtils.addStrings("SELECT * FROM ",
                TABLE_BEACONS, " WHERE ", KEY_BEACON_FLOORID, " = ", floorId);
		mDb.beginTransaction();
		try {
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						IFBeacon beacon = parseBeacon(cursor);
						beaconlist.add(beacon);
					} while (cursor.moveToNext());
				}
				cursor.close();
				mDb.setTransactionSuccessful();
			}
		} catch (Exception e) {
		}
		mDb.endTransaction();
		return beaconlist;
	}
	
	/**
	 * Returns the first venue that uses this content id, with its content; when none does, the
	 * empty venue still gets a content lookup using its own content id.
	 */
	protected IFVenue getVenueForContentId(int contentId) {
		IFVenue venue = new IFVenue();
		String selectQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_VENUES, " WHERE ", KEY_VENUE_CONTENTID, 
				" = ", contentId);
		mDb.beginTransaction();
		try {
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					venue = parseVenue(cursor);
				}
				cursor.close();
			}
			venue.content = getContent(venue.getContentId());			
			mDb.setTransactionSuccessful();
		} catch (Exception e) {}
		mDb.endTransaction();
		return venue;
	}
	
	/**
	 * Returns the venue with this id and its content, or an empty IFVenue, after a content lookup
	 * on its own content id, when the venue is not cached.
	 */
	protected IFVenue getVenue(int venueId) {
		IFVenue venue = new IFVenue();
		String selectQuery = StringUtils.addStrings("SELECT * FROM ", TABLE_VENUES, " WHERE ", KEY_VENUE_ID, " = ", venueId);
		mDb.beginTransaction();
		try {
			Cursor cursor = mDb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					venue = parseVenue(cursor);
				}
				cursor.close();
			}
			venue.content = getContent(venue.getContentId());
			mDb.setTransactionSuccessful();
		} catch (Exception e) {}
		mDb.endTransaction();
		return venue;
	}
}
