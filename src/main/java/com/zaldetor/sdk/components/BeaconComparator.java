package com.zaldetor.sdk.components;

import java.util.Comparator;

/**
 * Orders transmitters by their distance, the nearest first.
 */
public class BeaconComparator implements Comparator<Transmitter> {

	@Override
	public int compare(Transmitter lhs, Transmitter rhs) {
		return Double.compare(lhs.getDistance(), rhs.getDistance());
	}
}
