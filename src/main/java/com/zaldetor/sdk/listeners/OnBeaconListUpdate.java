package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.components.IFTransmitter;
import com.zaldetor.sdk.generated.IFBeacon;

import java.util.List;

/**
 * Interface which is called when transmitter list has been updated.
 *
 * <p><b>Example:</b>
 * <pre>{@code
 *
 * autoService.setOnBeaconListUpdateListener(new OnBeaconListUpdate() {
 *      @Override
 *      public void onListUpdate(float totalDistance, List<IFTransmitter> transmitterList, IFBeacon nearestBeacon) {
 *      }});
 * }</pre>
 *
 * @see IFActivityManager
 * @see IFAutoManager
 */
public interface OnBeaconListUpdate {
    /**
     * Callback which is called when transmitter list has been updated
     *
     * @param totalDistance Total sum of beacons distance in meters.
     * @param transmitterList List of transmitters available now.
     * @param nearestBeacon Nearest beacon which corresponding transmitter is now.
     */
    void onListUpdate(float totalDistance, List<IFTransmitter> transmitterList, IFBeacon nearestBeacon);
}
