package com.zaldetor.sdk.components;

/**
 * An {@link IFSquare} around a beacon, built from its latitude, longitude and distance.
 */
public class BeaconSquare extends IFSquare {

	/**
	 * Builds a square around a beacon
	 * @param latitude - latitude of the beacon
	 * @param longitude - longitude of the beacon
	 * @param distance - half of the side length in meters
	 */
	public BeaconSquare(double latitude, double longitude, double distance) {
		// The parent constructor takes longitude first, so the two coordinates are passed in
		// swapped order.
		super(longitude, latitude, distance);
	}

	/**
	 * Copies the four edges of a plain IFSquare so that intersect can hand back this subclass.
	 */
	private BeaconSquare(IFSquare square) {
		super(square.getNorth(), square.getEast(), square.getSouth(), square.getWest());
	}

	/**
	 * Returns the overlapping area of this square and the given one
	 * @param square
	 * @return
	 */
	public BeaconSquare intersect(BeaconSquare square) {
		return new BeaconSquare(super.intersect(square));
	}

	/**
	 * Returns half of the side length in meters
	 * @return
	 */
	public double getRadius() {
		// Half the north–south span, turned from degrees into meters along a meridian: degrees ×
		// EARTH_RADIUS × PI / 180.
		return (getNorth() - getSouth()) / 2 * EARTH_RADIUS * PI / 180;
	}
}
