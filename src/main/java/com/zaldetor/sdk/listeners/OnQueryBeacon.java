package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.generated.IFBeacon;

/**
 * Call this interface to create call backs when uses Bluetooth scanner.
 *
 */
public interface OnQueryBeacon
{
    /**
     * Call result of adding Beacon
     *
     * @param iFBeacon
     */
    void onBeaconAddSuccess(IFBeacon iFBeacon);

    /**
     * @param errorMessage
     * @param responseCode
     */
    void onBeaconAddError(String errorMessage, int responseCode);
}
