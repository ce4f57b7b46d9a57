/*
 * Single-method callback; CompassManager passes it an azimuth in [0, 360) degrees.
 */
package com.zaldetor.sdk.listeners;

public interface CompassListener
{
    void onDegreeChanged(float degree);
}
