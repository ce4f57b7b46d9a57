/*
 * Single-method callback that receives an Android Location object.
 */
package com.zaldetor.sdk.listeners;

import android.location.Location;

public interface LocationGPSListener
{
    void locationChanged(Location location);
}
