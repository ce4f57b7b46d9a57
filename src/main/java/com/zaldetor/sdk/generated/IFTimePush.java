/*
 * Links one content id to a venue for a time window given by beginning and end as longs; the
 * public content field can hold the resolved IFContent object, and it has no accessor.
 */
package com.zaldetor.sdk.generated;

public class IFTimePush {

    private int pushId;
    private int contentId;
    private int venueId;
    /**
     * Nothing here checks that beginning precedes end, and both are 0 until set; this class does
     * not fix their unit.
     */
    private long beginning;
    private long end;
    public IFContent content;

    public long getBeginning() {
        return beginning;
    }

    public void setBeginning(long beginning) {
        this.beginning = beginning;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public int getPushId() {
        return pushId;
    }

    public void setPushId(int pushId) {
        this.pushId = pushId;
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

}
