package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.components.IFTransmitter;

/**
 * Interface for registering when calling <b>IFBluetoothManager.addOnMonitorBeaconListener</b>
 *
 * <p><b>Example:</b>
 * <pre>{@code
 * IFBluetoothManager.getInstance().addOnMonitorBeaconListener("Trueposition_AA:BB", new OnMonitorBeaconListener() {
 *       @Override
 *       public void getInfo(String beaconName, int rssi, IFTransmitter transmitter, boolean isTimeout) {
 *
 *       }
 * });
 * }</pre>
 *
 * @see IFBluetoothManager
 */
public interface OnMonitorBeaconListener {
    /**
     * Callback containing useful data when monitoring beacon
     *
     * @param beaconName Name of the beacon.
     * @param rssi RSSI of the beacon.
     * @param beacon Transmitter object with data.
     * @param isTimeout True - If beacon just timout. False - if there's no timeout information.
     */
    void getInfo(String beaconName, int rssi, IFTransmitter beacon, boolean isTimeout);
}
