/*
 * Holds one area that Gson fills from snake_case JSON keys such as area_id and floor_id, together
 * with its outline as a list of IFCoord and an optional attached IFContent. Three fields have no
 * @SerializedName: mAtypeId, mCoords and content. They are not tied to any JSON key here and are
 * filled through setATypeId, addCoords and setContent. getCoords returns the live list, so a
 * caller's edits to it change the area itself.
 */
package com.zaldetor.sdk.generated;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class IFArea {
    @SerializedName("area_id")
    public int mAreaId;
    public int mAtypeId;
    @SerializedName("floor_id")
    public int mFloorId;
    @SerializedName("name")
    public String mName;
    @SerializedName("description")
    public String mDescription;
    @SerializedName("lat")
    public double mLat;
    @SerializedName("lng")
    public double mLng;
    @SerializedName("active")
    public boolean mActive;
    /**
     * mContentId is only a reference to content; nothing here checks that it matches the id of the
     * attached content object.
     */
    @SerializedName("content_id")
    public int mContentId;
    /**
     * Starts empty rather than null, so addCoords can be called on a fresh area without any setup.
     */
    public ArrayList<IFCoord> mCoords = new ArrayList<>();
    public IFContent content;

    public void setContent(IFContent _content){
        this.content = _content;
    }

    public IFContent getContent() {
        return content;
    }

    public void setContentId(int c){this.mContentId = c;}

    public int getContentId(){return this.mContentId;}

    public void setDescription(String description){
        this.mDescription = description;
    }
    public String getDescription() {
        return mDescription;
    }

    public void setFloorId(int id){this.mFloorId = id;}
    public int getFloorId(){return this.mFloorId;}

    public void setAreaId(int id){this.mAreaId = id;}
    public void setATypeId(int id){this.mAtypeId = id;}

    public void setName(String n){this.mName = n;}

    public void setLatitude(double latitude){this.mLat = latitude;}

    public void setLongitude(double longitude){this.mLng = longitude;}

    public void setActive(boolean ifActive){this.mActive = ifActive;}

    public void clearCoords(){
        this.mCoords.clear();
    }

    /**
     * Appends in call order; the order argument is stored on the coordinate but is not used to
     * sort the list.
     */
    public void addCoords(double latitude, double longitude, int order, int floor_x, int floor_y){
        this.mCoords.add(new IFCoord(latitude, longitude, order, floor_x, floor_y));
    }

    public boolean ifActive(){return this.mActive;}

    public int getAreaId(){return this.mAreaId;}

    public int getATypeId(){return this.mAtypeId;}

    public String getName(){return this.mName;}

    public double getLatitude(){return this.mLat;}

    public double getLongitude(){return this.mLng;}

    public ArrayList<IFCoord> getCoords(){ return this.mCoords;}
}
