/*
 * Holds one content item: its body text, a short form, a type string, a display width and height,
 * active and notification flags, and four icon strings. Unlike IFArea and IFBeacon, no field here
 * carries @SerializedName. IFArea, IFVenue and IFTimePush each hold one of these items in a public
 * content field.
 */
package com.zaldetor.sdk.generated;

public class IFContent {

    /**
     * mAreaId points back to an area, while IFArea points forward through its own mContentId; if
     * the two links must agree, both sides have to be set.
     */
    public int mAreaId;
    public int mContentId;
    public String mContent;
    public int mEventId;
    /**
     * mWidth and mHeight are plain ints with no unit fixed here; each is 0 until it is set.
     */
    public int mWidth;
    public int mHeight;
    public String mName;
    public String mContentType;
    public String mContentShort;
    public boolean mActive;
    /**
     * mNotification is a separate flag from mActive; both default to false.
     */
    public boolean mNotification;
    /**
     * The four icon fields are independent, so any of them may stay null while the others are set.
     */
    public String iconOriginal;
    public String iconThumb;
    public String iconSmall;
    public String iconMedium;

    public void setContentShort(String contentShort){
        this.mContentShort = contentShort;
    }
    public String getContentShort() {
        return mContentShort;
    }

    public void setContentType(String contentType){
        this.mContentType = contentType;
    }

    public String getContentType(){return this.mContentType;}

    /**
     * The accessors for mAreaId are spelled setAreaID and getAreaID, not setAreaId and getAreaId
     * as in the other classes.
     */
    public void setAreaID(int i){this.mAreaId = i;}

    public void setEventId(int i) {
        this.mEventId = i;
    }

    public int getEventId() {
        return this.mEventId;
    }

    public void setWidth(int width){
        this.mWidth = width;
    }

    public void setHeight(int height){this.mHeight = height;}

    public int getWidth(){return this.mWidth;}

    public int getHeight(){return this.mHeight;}

    public void setContent(String content){
        this.mContent = content;
    }

    public String getContent() {
        return this.mContent;
    }

    public void setActive(boolean active){
        this.mActive = active;
    }

    public boolean getActive(){return this.mActive;}

    public void setNotification(boolean notification) {
        this.mNotification = notification;
    }

    public boolean getNotification(){return this.mNotification;}

    public void setIconOriginal(String icon){
        iconOriginal = icon;
    }

    public void setIconThumb(String icon){
        iconThumb = icon;
    }

    public void setIconSmall(String icon){ iconSmall = icon;}

    public void setIconMedium(String icon) { iconMedium = icon;}

    public String getIconOriginal(){
        return iconOriginal;
    }

    public String getIconThumb(){
        return iconThumb;
    }

    public String getIconSmall(){ return iconSmall;}

    public String getIconMedium(){ return iconMedium;}

    public int getAreaID(){return this.mAreaId;}

    public int getContentId() {return this.mContentId;}

    public void setContentId(int i) {this.mContentId = i;}

    public String getName(){return this.mName;}

    public void setName(String name){this.mName = name;}
}
