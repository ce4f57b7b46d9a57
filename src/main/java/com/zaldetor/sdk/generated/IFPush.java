/*
 * Carries one push notification as plain fields with getters and setters and no logic: numeric ids
 * tying it to a venue, area, floor and content, its type and background mode, an update time, and
 * text for its name, content, info, icon and two urls. The push listener in PushManagerTest prints
 * its type, push id and name, for example "1 21 Hall".
 */
package com.zaldetor.sdk.generated;

public class IFPush {

    private int pushId;
    private int remoteId;
    private int contentId;
    private int venueId;
    private int areaId;
    private int floorId;
    /**
     * Read by push listeners beside the id; the tests see 1 for the area push and 3 for the time
     * push.
     */
    private int type;
    private int backgroundMode;
    /**
     * The only long field; until something assigns it, a new object holds 0.
     */
    private long updateTime;
    private String name;
    private String content;
    private String info;
    private String icon;
    private String url;
    private String backgroundUrl;

    public int getPushId() {
        return pushId;
    }

    public void setPushId(int pushId) {
        this.pushId = pushId;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public int getVenueId() {
        return venueId;
    }

    public void setVenueId(int venueId) {
        this.venueId = venueId;
    }

    public int getAreaId() {
        return areaId;
    }

    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    public void setFloorId(int floorId) {
        this.floorId = floorId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getBackgroundMode() {
        return backgroundMode;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

}
