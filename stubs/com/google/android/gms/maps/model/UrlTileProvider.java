/*
 * Stand-in for Google Play services maps (not served by the registries): a renderer that draws nothing
 * and keeps what it is given, so that a test or the example can see what the SDK put on the map.
 */
package com.google.android.gms.maps.model;

import java.net.URL;

/** Gives the map the URL of each tile x, y at zoom z. */
public abstract class UrlTileProvider {

    private final int mWidth;
    private final int mHeight;

    public UrlTileProvider(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
