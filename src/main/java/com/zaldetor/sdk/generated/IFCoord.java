/*
 * One vertex of an area outline: latitude and longitude, its order in the outline, and integer
 * floor x and y, all set by the constructor.
 */
package com.zaldetor.sdk.generated;

public class IFCoord {

    public double mLat;
    public double mLng;
    public int mOrder;
    public int mFloor_x;
    public int mFloor_y;

    public IFCoord(double latitude, double longitude, int o, int x, int y){
        this.mLat = latitude;
        this.mLng = longitude;
        this.mOrder = o;
        this.mFloor_x = x;
        this.mFloor_y = y;
    }
}
