package com.zaldetor.sdk.listeners;

import android.location.Location;

import com.zaldetor.sdk.components.Transmitter;
import com.zaldetor.sdk.generated.IFBeacon;

import java.util.List;

public interface OnTransmitterListUpdate
{
    void onListUpdate(float heading,
                      List<Transmitter> beacons,
                      IFBeacon nearest,
                      boolean valid,
                      Location location,
                      int newBeaconType,
                      boolean scanByNS);
}
