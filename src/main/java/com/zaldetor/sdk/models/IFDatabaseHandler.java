/*
 * Caches venue data (places, beacons, areas with their outline coordinates, area contents and
 * floor plans) in a local SQLite database, and maps rows back into the SDK model objects. Write
 * methods take lists from callers and upsert each item with replace-on-conflict on the table's
 * primary key, while an area's coordinates are replaced by deleting its rows and inserting new
 * ones. Read methods run a query, copy each cursor row into a fresh model object, and return that
 * object, a list, a map keyed by beacon name, or a default when nothing matches. Each public
 * method opens the database through the helper and closes it before returning, so no connection is
 * held between calls. Rows are linked only by shared ids: floor_id ties areas and beacons to floor
 * plans, and a floor plan's plan_id holds the place id.
 */
package com.zaldetor.sdk.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFCoord;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFVenue;
import com.zaldetor.sdk.utils.L;
import com.zaldetor.sdk.utils.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IFDatabaseHandler extends SQLiteOpenHelper {

	// All Static variables

	// Database Version
	private static final int DATABASE_VERSION = 4;

	// Database Name
	private static final String DATABASE_NAME = "beaconsdb";

	private static final String TABLE_PLACES = "places";


	private static final String KEY_PLACE_ID = "place_id";
	private static final String KEY_PLACE_NAME = "name";
	private static final String KEY_PLACE_UPDATETIME = "update_time";
	private static final String KEY_PLACE_CENTERLAT = "centerlat";
	private static final String KEY_PLACE_CENTERLNG = "centerlng";

	private static final String TABLE_BEACONS = "beacons";

	private static final String KEY_BEACON_ID = "beacon_id";
	private static final String KEY_BEACON_USERID = "user_id";
	private static final String KEY_BEACON_AREAID = "area_id";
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
	 * The coordinate table's column is named orders; getAreas sorts each area's points by it in
	 * ascending order.
	 */
	private static final String KEY_COORD_ORDER = "orders";
	private static final String KEY_COORD_FLOORX = "floor_x";
	private static final String KEY_COORD_FLOORY = "floor_y";

	private static final String TABLE_CONTENTS = "contents";

	private static final String KEY_CONTENT_AREAID = "area_id";
	private static final String KEY_CONTENT_CONTENTID = "content_id";
	private static final String KEY_CONTENT_NAME = "name"; 

	private static final String TABLE_FLOORPLANS = "floorplans";

	private static final String KEY_FLOORPLAN_FLOORID = "floor_id";
	private static final String KEY_FLOORPLAN_PLANID = "plan_id";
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
	 * place_id is the primary key, so addOrUpdatePlaces replaces a place by id. update_time is
	 * TEXT, but getPlaces parses it back with Long.parseLong, so it must hold a decimal integer.
	 */
	private static final String CREATE_TABLE_PLACES = "CREATE TABLE "
			+ TABLE_PLACES + " ( " 
			+ KEY_PLACE_ID + " INTEGER PRIMARY KEY, " 
			+ KEY_PLACE_UPDATETIME + " TEXT, " 
			+ KEY_PLACE_NAME + " TEXT, " 
			+ KEY_PLACE_CENTERLAT + " REAL, "
			+ KEY_PLACE_CENTERLNG + " REAL );";

	/**
	 * beacon_id is the only key, so names are not unique here; getAllBeacons keys its map by name
	 * and getBeacon returns the first name match.
	 */
	private static final String CREATE_TABLE_BEACONS = "CREATE TABLE "
			+ TABLE_BEACONS
			+ " ( "
			+ KEY_BEACON_ID + " INTEGER PRIMARY KEY, "
			+ KEY_BEACON_AREAID + " INTEGER, "
			+ KEY_BEACON_USERID + " INTEGER, "
			+ KEY_BEACON_NAME + " TEXT, " 
			+ KEY_BEACON_IBEACONID + " TEXT, " 
			+ KEY_BEACON_UUID + " TEXT, "
			+ KEY_BEACON_FLOORID + " INTEGER, "
			+ KEY_BEACON_ACTIVE + " INTEGER, "
			+ KEY_BEACON_MAJOR + " INTEGER, "
			+ KEY_BEACON_MINOR + " INTEGER, "
			+ KEY_BEACON_FLOORX + " INTEGER, "
			+ KEY_BEACON_FLOORY + " INTEGER, "
			+ KEY_BEACON_LAT + " REAL, "
			+ KEY_BEACON_LNG + " REAL " 
			+ ");"; 

	private static final String CREATE_TABLE_AREAS = "CREATE TABLE "
			+ TABLE_AREAS
			+ " ( "
			+ KEY_AREA_ID + " INTEGER PRIMARY KEY, "
			+ KEY_AREA_TYPE + " INTEGER, "
			+ KEY_AREA_FLOORID + " INTEGER, "
			+ KEY_AREA_NAME + " TEXT, " 
			+ KEY_AREA_DESCRIPTION + " TEXT, "
			+ KEY_AREA_LAT + " REAL, "
			+ KEY_AREA_LNG + " REAL, "
			+ KEY_AREA_CONTENTID + " INTEGER, "
			+ KEY_AREA_ACTIVE + " INTEGER " 
			+ ");";
	
	/**
	 * area_id is the primary key, so each area holds at most one content row; storing a second
	 * content for area 5 replaces the first rather than adding a row.
	 */
	private static final String CREATE_TABLE_CONTENTS = "CREATE TABLE "
			+ TABLE_CONTENTS + " ( " 
			+ KEY_CONTENT_AREAID + " INTEGER PRIMARY KEY, " 
			+ KEY_CONTENT_CONTENTID + " INTEGER, " 
			+ KEY_CONTENT_NAME + " TEXT " 
			+ ");";

	/**
	 * This table has no key, so an area may have any number of rows here, and plain inserts never
	 * conflict; addOrUpdateAreas avoids duplicate points by deleting an area's rows before
	 * inserting.
	 */
	private static final String CREATE_TABLE_COORDS = "CREATE TABLE "
			+ TABLE_COORDS
			+ " ( "
			+ KEY_COORD_AREAID + " INTEGER, "
			+ KEY_COORD_LAT + " REAL, "
			+ KEY_COORD_LNG + " REAL, "
			+ KEY_COORD_ORDER + " INTEGER, "
			+ KEY_COORD_FLOORX + " INTEGER, "
			+ KEY_COORD_FLOORY + " INTEGER " 
			+ ");";

	/**
	 * floor_id is the primary key, and plan_id stores the place id that getFloorplans, getAreas
	 * and getFloorPlaceId filter or return on.
	 */
	private static final String CREATE_TABLE_FLOORPLANS = "CREATE TABLE "
			+ TABLE_FLOORPLANS
			+ " ( "
			+ KEY_FLOORPLAN_FLOORID + " INTEGER PRIMARY KEY, "
			+ KEY_FLOORPLAN_MAPID + " TEXT, "
			+ KEY_FLOORPLAN_PLANID + " INTEGER, " 
			+ KEY_FLOORPLAN_FILE + " TEXT, " 
			+ KEY_FLOORPLAN_NAME + " TEXT, " 
			+ KEY_FLOORPLAN_LABEL + " TEXT, "
			+ KEY_FLOORPLAN_FILEWIDTH + " INTEGER, "
			+ KEY_FLOORPLAN_FILEHEIGHT + " INTEGER, "
			+ KEY_FLOORPLAN_SWLAT + " REAL, "
			+ KEY_FLOORPLAN_SWLNG + " REAL, "
			+ KEY_FLOORPLAN_SELAT + " REAL, "
			+ KEY_FLOORPLAN_SELNG + " REAL, "
			+ KEY_FLOORPLAN_NWLAT + " REAL, "
			+ KEY_FLOORPLAN_NWLNG + " REAL, "
			+ KEY_FLOORPLAN_NELAT + " REAL, "
			+ KEY_FLOORPLAN_NELNG + " REAL, "
			+ "lat REAL, "
			+ "lng REAL " 
			+ ");";

	/**
	 * Opens nothing yet; the database file is created or upgraded lazily on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public IFDatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Called by the helper only when the database file is new, and from onUpgrade after the drops.
	 * No table declares foreign keys, so the order of these statements does not matter.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		L.d("onCreate");
		db.execSQL(CREATE_TABLE_PLACES);
		db.execSQL(CREATE_TABLE_BEACONS);
		db.execSQL(CREATE_TABLE_AREAS);
		db.execSQL(CREATE_TABLE_COORDS);
		db.execSQL(CREATE_TABLE_FLOORPLANS);
		db.execSQL(CREATE_TABLE_CONTENTS);
		
	}


	/**
	 * Deletes every row but keeps the schema, unlike onUpgrade which drops tables. An exception on
	 * one table is printed and skips the remaining deletes, and the finally block closes the
	 * connection in both cases.
	 */
	public void truncateAllTables(){
		SQLiteDatabase db = this.getWritableDatabase();


		// Try to truncate all the tables
		try {
			db.delete(TABLE_PLACES, null, null);
			db.delete(TABLE_BEACONS, null, null);
			db.delete(TABLE_AREAS, null, null);
			db.delete(TABLE_FLOORPLANS, null, null);
			db.delete(TABLE_CONTENTS, null, null);
			db.delete(TABLE_COORDS, null, null);


		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Drop older table if existed
		try {
			// oldVersion and newVersion are not consulted: every upgrade, from any version, drops
			// all six tables and then rebuilds them empty through onCreate.
			db.execSQL(StringUtils.addStrings("DROP TABLE IF EXISTS ", TABLE_PLACES));
			db.execSQL(StringUtils.addStrings("DROP TABLE IF EXISTS ", TABLE_BEACONS));
			db.execSQL(StringUtils.addStrings("DROP TABLE IF EXISTS ", TABLE_AREAS));
			db.execSQL(StringUtils.addStrings("DROP TABLE IF EXISTS ", TABLE_FLOORPLANS));
			db.execSQL(StringUtils.addStrings("DROP TABLE IF EXISTS ", TABLE_CONTENTS));
			db.execSQL(StringUtils.addStrings("DROP TABLE IF EXISTS ", TABLE_COORDS));

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Create tables again
		onCreate(db);
	}

	/**
	 * Opens a writable connection, writes one row per venue and closes it at the end. An empty
	 * list only opens and closes the database.
	 */
	public void addOrUpdatePlaces(List<IFVenue> placeList) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Add all records from result to local cache, replacing existing rows
		for (IFVenue p: placeList) {    
			ContentValues values = new ContentValues();
			values.put(KEY_PLACE_ID, p.getVenueId());
			values.put(KEY_PLACE_NAME, p.getName());
			values.put(KEY_PLACE_UPDATETIME, p.getUpdateTime());
			LatLng center = p.getCoords();
			// getCoords must return a non-null LatLng, since its latitude and longitude are read
			// directly.
			values.put(KEY_PLACE_CENTERLAT, center.latitude);
			values.put(KEY_PLACE_CENTERLNG, center.longitude);
			// CONFLICT_REPLACE deletes any row with the same place_id and inserts this one, so
			// storing venue 12 twice leaves a single row holding the second values.
			db.insertWithOnConflict(TABLE_PLACES, null, values,     SQLiteDatabase.CONFLICT_REPLACE);

		}

		db.close(); // Closing database connection
	}

	/**
	 * Returns an empty list, never null, when the table is empty or the cursor is null. Rows come
	 * back in whatever order SQLite scans them, as the query has no ORDER BY.
	 */
	public List<IFVenue> getPlaces() {
		SQLiteDatabase db = this.getReadableDatabase();
		List<IFVenue> places = new ArrayList<IFVenue>();

		String selectQuery = (StringUtils.addStrings("SELECT * FROM ", TABLE_PLACES));
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					IFVenue p = new IFVenue();
					p.setVenueId(cursor.getInt(cursor.getColumnIndex(KEY_PLACE_ID)));
					p.setName(cursor.getString(cursor.getColumnIndex(KEY_PLACE_NAME)));
					// update_time is read as text and parsed, so a null or non-numeric value makes
					// Long.parseLong throw and the whole read fails.
					p.setUpdateTime(Long.parseLong(cursor.getString(cursor.getColumnIndex(KEY_PLACE_UPDATETIME))));
					p.setCoords(cursor.getDouble(cursor.getColumnIndex(KEY_PLACE_CENTERLAT)), cursor.getDouble(cursor.getColumnIndex(KEY_PLACE_CENTERLNG)));

					places.add(p);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return places;
	}

	/**
	 * Upserts by beacon_id: a beacon whose name or floor changed on the server keeps one row,
	 * overwritten with the new values.
	 */
	public void addOrUpdateBeacons(List<IFBeacon> beaconList) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Add all records from result to local cache, replacing existing rows
		for (IFBeacon b: beaconList) {    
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
			db.insertWithOnConflict(TABLE_BEACONS, null, values,     SQLiteDatabase.CONFLICT_REPLACE);

		}

		db.close(); // Closing database connection
	}

	/**
	 * Upserts by area_id, the contents table's key, so the content id of an existing area is
	 * overwritten rather than appended.
	 */
	public void addOrUpdateContents(List<IFContent> contentList) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Add all records from result to local cache, replacing existing rows
		for (IFContent c: contentList) {    
			ContentValues values = new ContentValues();
			values.put(KEY_CONTENT_CONTENTID, c.getContentId());
			values.put(KEY_CONTENT_AREAID, c.getAreaID());
			values.put(KEY_CONTENT_NAME, c.getName());
			db.insertWithOnConflict(TABLE_CONTENTS, null, values,     SQLiteDatabase.CONFLICT_REPLACE);
		}

		db.close(); // Closing database connection
	}


	/**
	 * For each area, upserts the area row by area_id and then rebuilds that area's coordinate rows
	 * from getCoords, which must not return null.
	 */
	public void addOrUpdateAreas(List<IFArea> areaList) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Add all records from result to local cache, replacing existing rows
		for (IFArea a: areaList) {    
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
			
			db.insertWithOnConflict(TABLE_AREAS, null, values,     SQLiteDatabase.CONFLICT_REPLACE);

			// Replace the stored coordinates of this area
			List<IFCoord> coordList = a.getCoords();
			// Runs before the inserts so the stored outline matches the new list exactly: an area
			// 7 with three stored points updated with four ends with four rows, not seven. An
			// empty list leaves the area with no points.
			db.execSQL(StringUtils.addStrings("DELETE FROM ", TABLE_COORDS," WHERE ", KEY_COORD_AREAID, " = " , a.getAreaId()));
			
			for(IFCoord c: coordList) {
				ContentValues valuesC = new ContentValues();

				valuesC.put(KEY_COORD_AREAID, a.getAreaId());
				valuesC.put(KEY_COORD_ORDER, c.mOrder);
				valuesC.put(KEY_COORD_FLOORX, c.mFloor_x);
				valuesC.put(KEY_COORD_FLOORY, c.mFloor_y);
				valuesC.put(KEY_COORD_LAT, c.mLat);
				valuesC.put(KEY_COORD_LNG, c.mLng);

				// A plain insert is enough here because the coordinate table has no key that could
				// conflict.
				db.insert(TABLE_COORDS, null, valuesC);

			}

		}

		db.close(); // Closing database connection
	}

	/**
	 * The four corner getters must return non-null points, since their latitude and longitude are
	 * read directly. Rows are upserted by floor_id.
	 */
	public void addOrUpdateFloorplans(List<IFFloorPlan> floorplanList) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Add all records from result to local cache, replacing existing rows
		for (IFFloorPlan f: floorplanList) {    
			ContentValues values = new ContentValues();

			values.put(KEY_FLOORPLAN_PLANID, f.getPlanId());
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

			db.insertWithOnConflict(TABLE_FLOORPLANS, null, values,     SQLiteDatabase.CONFLICT_REPLACE);
		}

		db.close(); // Closing database connection
	}


	// Getting all beacons, keyed by name
	public HashMap<String, IFBeacon> getAllBeacons() {

		// Builds a map from beacon name to beacon across the whole table. Returns null only when
		// the cursor is null; an empty table gives an empty map.
		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = (StringUtils.addStrings("SELECT * FROM ", TABLE_BEACONS));
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor != null) {

			HashMap<String, IFBeacon> beaconList = new HashMap<String, IFBeacon>();

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					IFBeacon b = new IFBeacon();

					b.setID(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_ID)));
					b.setUserId(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_USERID)));
					b.setAreaId(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_AREAID)));
					b.setIBeaconId(cursor.getString(cursor.getColumnIndex(KEY_BEACON_IBEACONID)));
					b.setName(cursor.getString(cursor.getColumnIndex(KEY_BEACON_NAME)));
					// The stored active column is not read, so every beacon returned here is
					// marked active.
					b.setActive(true);
					b.setUUID(cursor.getString(cursor.getColumnIndex(KEY_BEACON_UUID)));
					b.setFloorId(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_FLOORID)));
					b.setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_BEACON_LAT)));
					b.setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_BEACON_LNG)));
					b.setFloorX(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_FLOORX)));
					b.setFloorY(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_FLOORY)));
					b.setMajor(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_MAJOR)));
					b.setMinor(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_MINOR)));


					// Keys are names, so two rows named "A1" leave only the later-read one in the
					// map.
					beaconList.put(b.getName(), b);

				} while (cursor.moveToNext());
			}
			cursor.close();

			db.close();

			return beaconList;

		} else {
			db.close();
			return null;
		}

	}

	// Getting all areas of a place, with their coordinates
	public List<IFArea> getAreas(int place_id) {

		// Returns the areas on floors whose floor plan row has plan_id equal to place_id, sorted
		// by name ignoring case, each filled with its outline points. An area whose floor has no
		// floor plan row is left out by the inner join.
		SQLiteDatabase db = this.getReadableDatabase();



		// Columns are qualified with A. because both tables have a name column; the cursor still
		// reports them under the bare names, so the lookups below find them.
		String selectQuery = (StringUtils.addStrings("SELECT A.",KEY_AREA_ID,
				",A.",KEY_AREA_TYPE,
				",A.",KEY_AREA_FLOORID,
				",A.",KEY_AREA_NAME,
				",A.",KEY_AREA_LAT,
				",A.",KEY_AREA_LNG,
				",A.",KEY_AREA_DESCRIPTION,
				",A.",KEY_AREA_ACTIVE,
				",A.",KEY_AREA_CONTENTID,"  FROM ",
				TABLE_AREAS," AS A JOIN ",TABLE_FLOORPLANS, " AS B ON A.", KEY_AREA_FLOORID," = B.", KEY_FLOORPLAN_FLOORID, " WHERE B.",
				KEY_FLOORPLAN_PLANID, " = " , place_id , " ORDER BY A.",KEY_AREA_NAME," COLLATE NOCASE ASC;"));

		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor != null) {

			List<IFArea> areaList = new ArrayList<IFArea>();


			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					IFArea a = new IFArea();



					a.setAreaId(cursor.getInt(cursor.getColumnIndex(KEY_AREA_ID)));
					a.setATypeId(cursor.getInt(cursor.getColumnIndex(KEY_AREA_TYPE)));
					a.setFloorId(cursor.getInt(cursor.getColumnIndex(KEY_AREA_FLOORID)));
					a.setName(cursor.getString(cursor.getColumnIndex(KEY_AREA_NAME)));
					a.setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_AREA_LAT)));
					a.setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_AREA_LNG)));
					a.setDescription(cursor.getString(cursor.getColumnIndex(KEY_AREA_DESCRIPTION)));
					a.setContentId(cursor.getInt(cursor.getColumnIndex(KEY_AREA_CONTENTID)));
					// Only the stored value 1 reads as active; 0, null (read as 0) or any other
					// number gives false.
					a.setActive(cursor.getInt(cursor.getColumnIndex(KEY_AREA_ACTIVE)) == 1);

					// One extra query per area, run on the same open connection before it is
					// closed below. Points come back ascending by orders, so an area with orders
					// 2, 0, 1 is rebuilt in order 0, 1, 2.
					String selectCoordsQuery =(StringUtils.addStrings("SELECT * FROM ", TABLE_COORDS, " WHERE " , KEY_COORD_AREAID , " = ", a.getAreaId(), " ORDER BY ", KEY_COORD_ORDER, " ASC")); 
					Cursor cursorCoords = db.rawQuery(selectCoordsQuery, null);
					if (cursorCoords != null) {
						// looping through all coordinates and adding to area
						if (cursorCoords.moveToFirst()) {
							do {

								a.addCoords(cursorCoords.getDouble(cursorCoords.getColumnIndex(KEY_COORD_LAT)), cursorCoords.getDouble(cursorCoords.getColumnIndex(KEY_COORD_LNG)),cursorCoords.getInt(cursorCoords.getColumnIndex(KEY_COORD_ORDER)),cursorCoords.getInt(cursorCoords.getColumnIndex(KEY_COORD_FLOORX)),cursorCoords.getInt(cursorCoords.getColumnIndex(KEY_COORD_FLOORY)));

							} while (cursorCoords.moveToNext());

						}
					}
					if (cursorCoords != null) {
						cursorCoords.close();
					}

					// Added after its points, so every returned area already carries its full
					// outline.
					areaList.add(a);

				} while (cursor.moveToNext());
			}
			cursor.close();

			db.close();

			return areaList;
		} else {
			db.close();
			return null;
		}

	}

	// Getting content of an area
	public IFContent getContent(int area_id) {
		// Looks up the single content row keyed by area_id, as the contents table allows at most
		// one per area.
		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = (StringUtils.addStrings("SELECT * FROM ", TABLE_CONTENTS," WHERE ", KEY_CONTENT_AREAID, " = ",area_id));
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// A missing row gives null rather than an empty object; the cursor is still closed on that
		// path.
		if (cursor != null && cursor.moveToFirst()) {
			IFContent c = new IFContent();
			c.setAreaID(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_AREAID)));
			c.setContentId(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_CONTENTID)));
			c.setName(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_NAME)));
			
			cursor.close();
			db.close();
			
			return c;
		} else {
			if(cursor != null) {
				cursor.close();
			}
			db.close();
			return null;
		}
	}

	// Getting all contents
	public List<IFContent> getContents() {
		// Unlike getPlaces and getFloorplans, this returns null, not an empty list, when the table
		// has no rows, so callers must check for null.
		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = (StringUtils.addStrings("SELECT * FROM ", TABLE_CONTENTS));
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			ArrayList<IFContent> content = new ArrayList<IFContent>();

			do {
				IFContent c = new IFContent();
				c.setAreaID(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_AREAID)));
				c.setContentId(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_CONTENTID)));
				c.setName(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_NAME)));
				content.add(c);
			} while (cursor.moveToNext());
			
			cursor.close();
			db.close();
			
			return content;
		} else {
			if(cursor != null) {
				cursor.close();
			}
			db.close();
			return null;
		}
	}

	/**
	 * Finds a beacon by name and returns the first matching row, or null when none matches.
	 */
	public IFBeacon getBeacon(String name) {

		SQLiteDatabase db = this.getReadableDatabase();

		// LIKE in SQLite ignores ASCII case and treats % and _ in the bound name as wildcards, so
		// "a1" matches a row named "A1".
		String selectQuery = (StringUtils.addStrings("SELECT * FROM ", TABLE_BEACONS, " WHERE ", KEY_BEACON_NAME, " LIKE ?"));
		// The name is bound as a parameter rather than joined into the SQL; a null name becomes
		// the text "null" through String.valueOf.
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(name) });
		if (cursor != null) {

			if (cursor.moveToFirst()) {

				IFBeacon b = new IFBeacon();


				b.setID(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_ID)));
				b.setUserId(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_USERID)));
				b.setIBeaconId(cursor.getString(cursor.getColumnIndex(KEY_BEACON_IBEACONID)));
				b.setName(cursor.getString(cursor.getColumnIndex(KEY_BEACON_NAME)));
				b.setActive(true);
				b.setUUID(cursor.getString(cursor.getColumnIndex(KEY_BEACON_UUID)));
				b.setFloorId(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_FLOORID)));
				b.setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_BEACON_LAT)));
				b.setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_BEACON_LNG)));
				b.setFloorX(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_FLOORX)));
				b.setFloorY(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_FLOORY)));
				b.setMajor(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_MAJOR)));
				b.setMinor(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_MINOR)));

				cursor.close();

				db.close();

				return b;
			}

			cursor.close();
			db.close();

			return null;

		} else {
			db.close();
			return null;
		}

	}


	// Getting floor label
	public String getFloorLabel(int floor_id) {
		// Returns the label of the floor plan stored under floor_id.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = (StringUtils.addStrings("SELECT ", KEY_FLOORPLAN_LABEL," FROM ", TABLE_FLOORPLANS," WHERE ", KEY_FLOORPLAN_FLOORID, " = ", floor_id));
		// Default returned when no floor plan matches, so callers cannot tell a missing floor from
		// one labelled "0".
		String floorLabel = "0";

		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				floorLabel = cursor.getString(0);
			}
			cursor.close();
		} 
		db.close();

		return floorLabel;
	}

	/**
	 * Returns the plan_id, which holds the place id, of the floor plan stored under floor_id.
	 */
	public int getFloorPlaceId(int floor_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = (StringUtils.addStrings("SELECT ", KEY_FLOORPLAN_PLANID," FROM ", TABLE_FLOORPLANS," WHERE ", KEY_FLOORPLAN_FLOORID, " = ", floor_id));
		// Stays 0 when no floor plan matches floor_id.
		int place_id = 0;
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor != null) {
		
			if (cursor.moveToFirst()) {
				place_id = cursor.getInt(0);
			}
			cursor.close();
		} 
		if(db != null) {
			db.close();
		}
		return place_id;
		
	}


	// Getting a floor plan
	public IFFloorPlan getFloorPlan(int floor_id) {
		// Returns the floor plan stored under floor_id, or null only when the cursor is null.
		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = (StringUtils.addStrings("SELECT * FROM ", TABLE_FLOORPLANS," WHERE ",
				KEY_FLOORPLAN_FLOORID, " = ", floor_id));

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor != null) {
			// Created before moveToFirst, so an unknown floor_id returns an IFFloorPlan with no
			// fields set instead of null.
			IFFloorPlan fp = new IFFloorPlan();

			if (cursor.moveToFirst()) {
				fp.setPlanId(cursor.getInt(cursor.getColumnIndex(KEY_FLOORPLAN_PLANID)));
				fp.setFloorId(cursor.getInt(cursor.getColumnIndex(KEY_FLOORPLAN_FLOORID)));
				fp.setMapId(cursor.getString(cursor.getColumnIndex(KEY_FLOORPLAN_MAPID)));
				fp.setFile(cursor.getString(cursor.getColumnIndex(KEY_FLOORPLAN_FILE)));
				fp.setName(cursor.getString(cursor.getColumnIndex(KEY_FLOORPLAN_NAME)));
				fp.setLabel(cursor.getString(cursor.getColumnIndex(KEY_FLOORPLAN_LABEL)));
				fp.setFileWidth(cursor.getInt(cursor.getColumnIndex(KEY_FLOORPLAN_FILEWIDTH)));
				fp.setFileHeight(cursor.getInt(cursor.getColumnIndex(KEY_FLOORPLAN_FILEHEIGHT)));
				fp.setNorthEast(cursor.getDouble(cursor.getColumnIndex(KEY_FLOORPLAN_NELAT)),cursor.getDouble(cursor.getColumnIndex(KEY_FLOORPLAN_NELNG)));
				fp.setNorthWest(cursor.getDouble(cursor.getColumnIndex(KEY_FLOORPLAN_NWLAT)), cursor.getDouble(cursor.getColumnIndex(KEY_FLOORPLAN_NWLNG)));
				fp.setSouthEast(cursor.getDouble(cursor.getColumnIndex(KEY_FLOORPLAN_SELAT)),cursor.getDouble(cursor.getColumnIndex(KEY_FLOORPLAN_SELNG)));
				fp.setSouthWest(cursor.getDouble(cursor.getColumnIndex(KEY_FLOORPLAN_SWLAT)), cursor.getDouble(cursor.getColumnIndex(KEY_FLOORPLAN_SWLNG)));
			}

			cursor.close();

			db.close();


			return fp;
		} else {
			db.close();
			return null;
		}
	}

	// Getting floor plans of a place
	public List<IFFloorPlan> getFloorplans(int place_id) {
		// Returns every floor plan whose plan_id equals place_id; the list is empty, never null,
		// when none match or the cursor is null.
		List<IFFloorPlan> floorplans = new ArrayList<IFFloorPlan>();
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = (StringUtils.addStrings("SELECT * FROM ", TABLE_FLOORPLANS, " WHERE ", KEY_FLOORPLAN_PLANID, " = ", place_id));

		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					IFFloorPlan fp = new IFFloorPlan();

					fp.setPlanId(cursor.getInt(cursor.getColumnIndex(KEY_FLOORPLAN_PLANID)));
					fp.setFloorId(cursor.getInt(cursor.getColumnIndex(KEY_FLOORPLAN_FLOORID)));
					fp.setMapId(cursor.getString(cursor.getColumnIndex(KEY_FLOORPLAN_MAPID)));
					fp.setFile(cursor.getString(cursor.getColumnIndex(KEY_FLOORPLAN_FILE)));
					fp.setName(cursor.getString(cursor.getColumnIndex(KEY_FLOORPLAN_NAME)));
					fp.setLabel(cursor.getString(cursor.getColumnIndex(KEY_FLOORPLAN_LABEL)));
					fp.setFileWidth(cursor.getInt(cursor.getColumnIndex(KEY_FLOORPLAN_FILEWIDTH)));
					fp.setFileHeight(cursor.getInt(cursor.getColumnIndex(KEY_FLOORPLAN_FILEHEIGHT)));
					fp.setNorthEast(cursor.getDouble(cursor.getColumnIndex(KEY_FLOORPLAN_NELAT)),cursor.getDouble(cursor.getColumnIndex(KEY_FLOORPLAN_NELNG)));
					fp.setNorthWest(cursor.getDouble(cursor.getColumnIndex(KEY_FLOORPLAN_NWLAT)), cursor.getDouble(cursor.getColumnIndex(KEY_FLOORPLAN_NWLNG)));
					fp.setSouthEast(cursor.getDouble(cursor.getColumnIndex(KEY_FLOORPLAN_SELAT)),cursor.getDouble(cursor.getColumnIndex(KEY_FLOORPLAN_SELNG)));
					fp.setSouthWest(cursor.getDouble(cursor.getColumnIndex(KEY_FLOORPLAN_SWLAT)), cursor.getDouble(cursor.getColumnIndex(KEY_FLOORPLAN_SWLNG)));

					floorplans.add(fp);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return floorplans;
	}

	// Getting all beacons on a floor
	public List<IFBeacon> getBeaconsOnFloor(int floorId) {

		// Returns every beacon whose floor_id equals floorId, each marked active like those from
		// getAllBeacons.
		List<IFBeacon> beaconList = new ArrayList<IFBeacon>();

		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = (StringUtils.addStrings("SELECT * FROM ", TABLE_BEACONS, " WHERE ", KEY_BEACON_FLOORID, " = ", floorId));
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor != null) {

			if (cursor.moveToFirst()) {
				do {
					IFBeacon b = new IFBeacon();

					b.setID(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_ID)));
					b.setName(cursor.getString(cursor.getColumnIndex(KEY_BEACON_NAME)));
					b.setUserId(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_USERID)));
					b.setAreaId(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_AREAID)));
					b.setIBeaconId(cursor.getString(cursor.getColumnIndex(KEY_BEACON_IBEACONID)));
					b.setActive(true);
					b.setUUID(cursor.getString(cursor.getColumnIndex(KEY_BEACON_UUID)));
					b.setFloorId(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_FLOORID)));
					b.setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_BEACON_LAT)));
					b.setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_BEACON_LNG)));
					b.setFloorX(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_FLOORX)));
					b.setFloorY(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_FLOORY)));
					b.setMajor(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_MAJOR)));
					b.setMinor(cursor.getInt(cursor.getColumnIndex(KEY_BEACON_MINOR)));


					beaconList.add(b);

				} while (cursor.moveToNext());
			}
			cursor.close();

			db.close();

			return beaconList;

		} else {
			db.close();
			// Null only when the cursor is null; a floor with no beacons gives an empty list.
			return null;
		}

	}
}
