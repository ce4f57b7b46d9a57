/*
 * Describes one beacon record. Gson fills the public fields from snake_case JSON keys, and the
 * setters and getters expose the same fields, some under different names. uuid, major and minor
 * hold the iBeacon identifiers. floorX and floorY place the beacon on a floor as integers, and lat
 * and lng place it geographically.
 */
package com.zaldetor.sdk.generated;

import com.google.gson.annotations.SerializedName;

public class IFBeacon {

    /**
     * No-argument constructor that Gson can use; every number starts at 0, every boolean at false
     * and every string at null until it is set.
     */
    public IFBeacon(){}

    @SerializedName("beacon_id")
    public int beaconId;
    @SerializedName("user_id")
    public int userId;
    /**
     * ibeaconId is a string kept apart from both the numeric beaconId and uuid.
     */
    @SerializedName("ibeacon_id")
    public String ibeaconId;
    @SerializedName("floor_id")
    public int floorId;
    @SerializedName("area_id")
    public int areaId;
    @SerializedName("active")
    public boolean active;
    @SerializedName("uuid")
    public String uuid;
    @SerializedName("name")
    public String name;
    /**
     * iBeacon defines major and minor as unsigned 16-bit values, so their full range of 0 to 65535
     * fits in an int.
     */
    @SerializedName("major")
    public int major;
    @SerializedName("minor")
    public int minor;
    @SerializedName("floor_x")
    public int floorX;
    @SerializedName("floor_y")
    public int floorY;
    @SerializedName("lat")
    public double lat;
    @SerializedName("venue_id")
    public int venueId;
    @SerializedName("lng")
    public double lng;

    public void setVenueId(int i) {
        this.venueId = i;
    }

    public int getVenueId() {
        return this.venueId;
    }

    public void setUserId(int i) {
        this.userId = i;
    }

    public void setName(String _name) {
        this.name = _name;
    }

    public String getName(){
        return this.name;
    }

    public int getUserId() {
        return this.userId;
    }

    /**
     * setID and getID read and write beaconId, which maps to the JSON key beacon_id, not to
     * ibeaconId.
     */
    public void setID(int i) {
        this.beaconId = i;
    }

    public void setAreaId(int i) { this.areaId = i;
    }

    public int getAreaId(){
        return this.areaId;
    }

    public int getID() {
        return this.beaconId;
    }

    public void setIBeaconId(String id) {
        this.ibeaconId = id;
    }

    public void setFloorId(int id) {
        this.floorId = id;
    }

    public void setFloorX(int x) {this.floorX = x;}

    public void setFloorY(int y) {this.floorY = y;}

    public void setActive(boolean ifActive) {
        this.active = ifActive;
    }

    public void setUUID(String UUID) {
        this.uuid = UUID;
    }

    public void setMajor(int major_int) {
        this.major = major_int;
    }

    public void setMinor(int minor_int) {
        this.minor = minor_int;
    }

    public void setLatitude(double latitude) {
        this.lat = latitude;
    }

    public void setLongitude(double longitude) {
        this.lng = longitude;
    }

    public String getIBeaconId() {
        return this.ibeaconId;
    }

    /**
     * Returns the active flag unchanged: true only when active is true.
     */
    public boolean ifActive() {
        if (this.active){
            return true;
        } else {
            return false;
        }
    }

    public String getUUID() {return this.uuid;}

    public int getMajor() {return this.major;}

    public int getMinor() {return this.minor;}

    public int getFloorId(){return this.floorId;}

    public double getLatitude(){return this.lat;}

    public double getLongitude(){ return this.lng;}

    public int getFloorX() { return this.floorX;}

    public int getFloorY() {return this.floorY;}
}
