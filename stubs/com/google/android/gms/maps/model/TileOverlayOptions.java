/*
 * Stand-in for Google Play services maps (not served by the registries): a renderer that draws nothing
 * and keeps what it is given, so that a test or the example can see what the SDK put on the map.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    private UrlTileProvider mTileProvider;

    public TileOverlayOptions tileProvider(UrlTileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public UrlTileProvider getTileProvider() {
        return mTileProvider;
    }
}
