/*
 * Stand-in for Google Play services maps (not served by the registries): a renderer that draws nothing
 * and keeps what it is given, so that a test or the example can see what the SDK put on the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

    private final List<TileOverlay> mMap;
    private final UrlTileProvider mTileProvider;
    private boolean mVisible = true;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> map) {
        mMap = map;
        mTileProvider = options.getTileProvider();
    }

    public UrlTileProvider getTileProvider() {
        return mTileProvider;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void remove() {
        mMap.remove(this);
    }
}
