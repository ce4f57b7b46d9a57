/*
 * Builds map tile URLs by putting the zoom and tile coordinates into the {z}, {x} and {y}
 * placeholders of a URL template.
 */
package com.zaldetor.sdk.components;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class GeosTileProvider extends UrlTileProvider {
	private String baseUrl;

	public GeosTileProvider(int x, int y, String url) {
		super(x, y);
		this.baseUrl = url;
	}

	@Override
	public URL getTileUrl(int x, int y, int z) {
		try {

			// For example, x=3, y=5 and z=4 turn "/{z}/{x}/{y}" into "/4/3/5".
			return new URL(baseUrl.replace("{z}", "" + z)
					.replace("{x}", "" + x).replace("{y}", "" + y));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} 
	}

}
