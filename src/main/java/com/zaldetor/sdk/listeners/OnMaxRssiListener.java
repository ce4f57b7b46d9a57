/*
 * Callback that receives a string id paired with an integer RSSI value.
 */
package com.zaldetor.sdk.listeners;

public interface OnMaxRssiListener
{
    void onMax(String id, int rssi);
}
