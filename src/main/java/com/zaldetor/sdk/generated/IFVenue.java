/*
 * Holds one venue: its id, owner user id, name, type, last update time, center point, four image
 * strings with their width and height, a content link, and outdoor and compass flags. Every field
 * except content is private behind setters and getters. content is public and has no accessor.
 */
package com.zaldetor.sdk.generated;

import com.google.android.gms.maps.model.LatLng;

public class IFVenue {

    private int mVenueId;
    /**
     * mUpdateTime is a long timestamp whose unit this class does not fix; it is 0 until set.
     */
    private long mUpdateTime;
    private double mCenterlat;
    private double mCenterlng;
    private String mName;
    private String mType;
    private String mOriginal;
    private String mThumb;
    private String mSmall;
    private String mMedium;
    /**
     * mWidth and mHeight are exposed as getImageWidth and getImageHeight, since they describe the
     * venue image.
     */
    private int mWidth;
    private int mHeight;
    private int mContentId;
    private int mUserId;
    private boolean mOutdoor;
    private boolean compass;
    /**
     * content sits beside mContentId, and nothing here checks one against the other.
     */
    public IFContent content;

    public void setType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public void setContentId(int contentId){
        this.mContentId = contentId;
    }

    public int getContentId(){
        return mContentId;
    }

    public void setImageWidth(int width){
        this.mWidth = width;
    }

    public int getImageWidth(){
        return this.mWidth;
    }

    public void setImageHeight(int height){
        this.mHeight = height;
    }

    public int getImageHeight() {
        return mHeight;
    }

    public void setOriginalImage(String original){
        this.mOriginal = original;
    }

    public String getOriginalImage(){
        return this.mOriginal;
    }

    public void setThumbImage(String thumb){
        this.mThumb = thumb;
    }

    public String getThumbImage(){return this.mThumb;}

    public void setMediumImage(String medium) {
        this.mMedium = medium;
    }

    public String getMediumImage() {
        return mMedium;
    }

    public void setSmallImage(String small) {
        this.mSmall = small;
    }

    public String getSmallImage() {
        return mSmall;
    }

    public void setUserId(int i){
        this.mUserId = i;
    }

    public int getUserId(){return this.mUserId;}

    public void setName(String _name){this.mName = _name;}

    public String getName(){return this.mName;}

    public void setVenueId(int i){this.mVenueId = i;}

    public int getVenueId(){return this.mVenueId;}

    public void setUpdateTime(long updateDate){this.mUpdateTime = updateDate;}

    public long getUpdateTime(){return this.mUpdateTime;}

    /**
     * Takes varargs but reads only indexes 0 and 1, as the center latitude and longitude. Passing
     * fewer than two values throws ArrayIndexOutOfBoundsException, and extra values are ignored;
     * for example, setCoords(52.1, 21.0, 5) stores a center of 52.1, 21.0.
     */
    public void setCoords(double... coords) {
        this.mCenterlat = coords[0];
        this.mCenterlng = coords[1];
    }

    /**
     * Builds a new LatLng on each call, so a stored latitude outside [-90, 90] comes back clamped
     * and a longitude comes back wrapped into [-180, 180).
     */
    public LatLng getCoords() {
        return new LatLng(mCenterlat, mCenterlng);
    }

    public boolean isOutdoor() {
        return mOutdoor;
    }

    public void setOutdoor(boolean mOutdoor) {
        this.mOutdoor = mOutdoor;
    }

    public boolean isCompass() {
        return compass;
    }

    public void setCompass(boolean compass) {
        this.compass = compass;
    }
}
