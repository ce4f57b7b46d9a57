package com.zaldetor.sdk.listeners;

/**
 * Used by ScanningOutlier to separate out the nearby beacons.
 */
public abstract class TransmitterFilteringOut
    implements IBeaconFiltering
{
}
