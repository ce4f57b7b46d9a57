/*
 * Stand-in for Google Play services maps (not served by the registries): a renderer that draws nothing
 * and keeps what it is given, so that a test or the example can see what the SDK put on the map.
 */
package com.google.android.gms.maps;

/** Holds one map, as the fragment on an app's screen does. */
public class MapFragment {

    private final GoogleMap mMap = new GoogleMap();

    public GoogleMap getMap() {
        return mMap;
    }
}
