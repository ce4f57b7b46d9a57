/*
 * Callback that receives a string identifier paired with an integer RSSI value.
 */
package com.zaldetor.sdk.listeners;

public interface OnIsNearbyListener
{
    void onReach(String identifier, int rssi);
}
