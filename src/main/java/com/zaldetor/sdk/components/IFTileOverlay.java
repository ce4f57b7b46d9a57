/*
 * Supplies map tile URLs by filling the {z}, {x} and {y} placeholders of a template given at
 * construction; width and height go to UrlTileProvider.
 */
package com.zaldetor.sdk.components;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class IFTileOverlay extends UrlTileProvider {

	
	private String baseUrl;
	public IFTileOverlay(int width, int height, String url) {
		super(width, height);
		this.baseUrl = url;
	}
	
	@Override
	public URL getTileUrl(int x, int y, int z) {
		URL url = null;
        // Build the URL and return null if it is malformed
        try {
        	// For example, x=3, y=5, z=2 turns .../{z}/{x}/{y}.png into .../2/3/5.png; a malformed
        	// result is logged and null is returned.
        	url = new URL(baseUrl.replace("{z}", z+"").replace("{x}", x+"").replace("{y}", y+""));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
	}

}
