package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.components.Transmitter;

/**
 * Package-private, so outside code can only implement it through TransmitterFilteringOut.
 */
interface IBeaconFiltering
{
    /**
     * Do not use this interface or TransmitterFilteringOut
     * class directly. Use ScanningOutlier interface
     * @param transmitter
     */
    void onFilter(Transmitter transmitter);
}
