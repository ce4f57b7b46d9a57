/*
 * Single-method callback that receives one boolean status flag about GPS.
 */
package com.zaldetor.sdk.listeners;

public interface GPSOfflineCallback
{
    void onGPSStatus(boolean enabled);
}
