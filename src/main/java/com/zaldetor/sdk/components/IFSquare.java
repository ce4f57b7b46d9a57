package com.zaldetor.sdk.components;

import com.google.android.gms.maps.model.LatLng;

/**
 * x is longitude and y is latitude, since getCenter returns LatLng(y, x).
 */
public class IFSquare {
	private double mNorth;
	private double mSouth;
	private double mEast;
	private double mWest;
	
	private double mCenterX;
	private double mCenterY;
	
	protected static final double EARTH_RADIUS = 6378000;
	protected static final double PI = 3.14;

	/**
	 * Builds a square around a center point
	 * @param x - horizontal coordinate of the center
	 * @param y - vertical coordinate of the center
	 * @param radius - half of the side length in meters
	 */
	public IFSquare(double x, double y, double radius) {
		this.mCenterX = x;
		this.mCenterY = y;
		
		// Converts meters to degrees: a radius of 100 gives about 0.0009 degrees of latitude. The
		// longitude offset is divided by cos(latitude), roughly doubling it to 0.0018 at latitude
		// 60.
		mNorth = y + radius/EARTH_RADIUS*180/PI;
		mEast = x + radius/EARTH_RADIUS*180/PI/Math.cos(y*PI/180);
		mSouth = y - radius/EARTH_RADIUS*180/PI;
		mWest = x - radius/EARTH_RADIUS*180/PI/Math.cos(y*PI/180);
	}
	
	/**
	 * Builds a square from its bounds
	 * @param north
	 * @param east
	 * @param south
	 * @param west
	 */
	public IFSquare(double north, double east, double south,
			double west) {
		// Arguments are in the order north, east, south, west, and the center is the midpoint of
		// the bounds.
		super();
		this.mNorth = north;
		this.mEast = east;
		this.mSouth = south;
		this.mWest = west;
		
		this.mCenterX = (east + west)/2;
		this.mCenterY = (north + south)/2;
	}
	
	/**
	 * Returns the overlapping area of this square and the given one
	 * @param square
	 * @return
	 */
public IFSquare intersect(IFSquare square) {
	IFSquare upper;
	IFSquare lower;
	if(square.getNorth() > this.mNorth) {
		upper = square;
		lower = this;
	}
	else {
		upper = this;
		lower = square;
	}
	
	IFSquare left;
	IFSquare right;
	if(square.getWest() < this.mWest) {
		left = square;
		right = this;
	}
	else {
		left = this;
		right = square;
	}
	
	return new IFSquare(lower.getNorth(), Math.min(left.getEast(), right.getEast()),
			Math.max(upper.getSouth(), lower.getSouth()), right.getWest());
}

	public double getNorth() {
		return mNorth;
	}

	public double getSouth() {
		return mSouth;
	}

	public double getEast() {
		return mEast;
	}

	public double getWest() {
		return mWest;
	}

	public LatLng getCenter() {
		return new LatLng(mCenterY, mCenterX);
	}



}
