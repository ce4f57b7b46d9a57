/*
 * Callback that delivers one snapshot of scan results: transmitters, nearest beacon, location and
 * floor state.
 */
package com.zaldetor.sdk.listeners;

import android.location.Location;

import com.zaldetor.sdk.components.Transmitter;
import com.zaldetor.sdk.generated.IFBeacon;

import java.util.List;

public interface OnTransmitterListUpdate
{
    /**
     * All seven values arrive together in one call rather than as separate events.
     */
    void onListUpdate(float sumDistance,
                      List<Transmitter> beacons,
                      IFBeacon nearest,
                      boolean outdoors,
                      Location location,
                      int floorId,
                      boolean withinFloor);
}
