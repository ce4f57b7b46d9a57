package com.zaldetor.sdk.listeners;

/**
 * Abstract class for defining which beacons to remove.
 *
 * <p><b>Example:</b>
 * <pre>{@code
 * // Filter out beacons whose name contains string "Trueposition_"
 * IFBluetoothManager.getInstance().addFilteringOut("Trueposition_");
 * }</pre>
 *
 * @see IFActivityManager
 * @see IFBluetoothManager
 */
public abstract class BeaconFilteringOut implements IBeaconFiltering {
}
