/*
 * Callback that receives a beacon name, an RSSI, a Transmitter and a timeout flag.
 */
package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.components.Transmitter;

public interface OnMonitorTransmitterListener
{
    void getInfo(String beaconName, int rssi, Transmitter transmitter, boolean isTimeout);
}
