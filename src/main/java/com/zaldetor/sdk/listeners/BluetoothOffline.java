package com.zaldetor.sdk.listeners;

/**
 * Observer for a single on/off flag about the Bluetooth adapter.
 */
public interface BluetoothOffline
{
    /**
     * Inform the observer that the user's bluetooth adapter
     * is turned on or off.
     *
     * @param bluetooth
     */
    void bluetoothOffline(boolean bluetooth);
}
