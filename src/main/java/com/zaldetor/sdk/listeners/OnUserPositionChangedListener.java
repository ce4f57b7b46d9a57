/*
 * Callback that receives a Google Maps LatLng with a double accuracy value.
 */
package com.zaldetor.sdk.listeners;

import com.google.android.gms.maps.model.LatLng;

public interface OnUserPositionChangedListener
{
    void positionChanged(LatLng latLng, double accuracy);
}
