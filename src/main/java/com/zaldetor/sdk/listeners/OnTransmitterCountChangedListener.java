package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.components.Transmitter;

import java.util.List;

/**
 * Used by ScanningOutlier when parameters needs to removed
 */
public interface OnTransmitterCountChangedListener
{
    /**
     * Receives the whole remaining transmitter list, not only the changed entries.
     */
    void beaconList(List<Transmitter> beacons);
}
