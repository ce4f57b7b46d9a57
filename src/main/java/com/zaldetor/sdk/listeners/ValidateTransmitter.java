package com.zaldetor.sdk.listeners;

import android.bluetooth.BluetoothDevice;

/**
 * Do not use this interface or Scanner class
 * directly. Use Manager interface
 */
public interface ValidateTransmitter
{
    /**
     * Receives the raw advertisement bytes as scanRecord alongside device and rssi.
     */
    void validate(BluetoothDevice device, int rssi, byte[] scanRecord);
}
