/*
 * Groups a list of IFNode under a segment type and a venue id.
 */
package com.zaldetor.sdk.generated;

import java.util.List;

public class IFSegment {

    private int segmentType;
    private int venueId;
    /**
     * Null until setNodeList runs; the setter keeps the caller's own list, so later edits to that
     * list show up in this segment.
     */
    private List<IFNode> nodeList;

    public IFSegment(){

    }

    public int getSegmentType() {
        return segmentType;
    }

    public void setSegmentType(int segmentType) {
        this.segmentType = segmentType;
    }

    public int getVenueId() {
        return venueId;
    }

    public void setVenueId(int venueId) {
        this.venueId = venueId;
    }

    public List<IFNode> getNodeList() {
        return nodeList;
    }

    public void setNodeList(List<IFNode> nodeList) {
        this.nodeList = nodeList;
    }
}
