/*
 * One node with an id, floor, latitude and longitude, name, description and integer type,
 * reachable only through its setters and getters; IFSegment groups these nodes into an ordered
 * list.
 */
package com.zaldetor.sdk.generated;

public class IFNode {

    private int mNodeId;
    private int mFloorId;
    private double mLat;
    private double mLng;
    private String name;
    private String mDescription;
    /**
     * mNodeType is a plain int code; no values are defined here, and it is 0 until it is set.
     */
    private int mNodeType;

    public void setDescription(String d){this.mDescription = d;}
    public String getDescription(){return mDescription;}

    public void setNodeType(int type){this.mNodeType = type;}

    public int getNodeType() {
        return mNodeType;
    }

    public void setNodeId(int id){this.mNodeId = id;}

    public void setFloorId(int id){this.mFloorId = id;}

    public void setLat(double l){this.mLat = l;}

    public void setLng(double l){this.mLng = l;}

    /*
           Getters
     */

    public int getNodeId(){return mNodeId;}

    public int getFloorId(){return mFloorId;}

    public double getLat(){return mLat;}

    public double getLng(){return mLng;}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
