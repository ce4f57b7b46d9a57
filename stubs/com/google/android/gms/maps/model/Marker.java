/*
 * Stand-in for Google Play services maps (not served by the registries): a renderer that draws nothing
 * and keeps what it is given, so that a test or the example can see what the SDK put on the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mMap;
    private final BitmapDescriptor mIcon;
    private LatLng mPosition;

    public Marker(MarkerOptions options, List<Marker> map) {
        mMap = map;
        mIcon = options.getIcon();
        mPosition = options.getPosition();
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void remove() {
        mMap.remove(this);
    }
}
