/*
 * Checks that GeosTileProvider fills the {z}, {x} and {y} of its template, and gives null when the
 * template is no URL.
 */
package com.zaldetor.sdk.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GeosTileProviderTest {

    @Test
    public void turnsTheFloorTemplateIntoTheUrlOfATile() {
        GeosTileProvider provider = new GeosTileProvider(256, 256, "http://tiles.example/tiles/floor-7/{z}/{x}/{y}.png");

        // Arguments run x, y, zoom; the template puts zoom first.
        assertEquals("http://tiles.example/tiles/floor-7/18/140000/90000.png",
                provider.getTileUrl(140000, 90000, 18).toString());
    }

    @Test
    public void aTemplateThatIsNoUrlGivesNoTile() {
        assertNull(new GeosTileProvider(256, 256, "no scheme/{z}/{x}/{y}").getTileUrl(1, 2, 3));
    }
}
