/*
 * Tests DownloadFloorplan.bitmapHandler against the test backend. A served image is saved as
 * <name><id>.png and returned as a URI string. An unreachable image, or a target path already
 * taken by a directory, gives an empty string instead.
 */
package com.zaldetor.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.zaldetor.sdk.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadFloorplanTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void theImageAtAUrlIsSavedAsAPng() throws Exception {
        String uri = DownloadFloorplan.bitmapHandler(TestBackend.start().getAddress() + "images/central-0.png", "floor", 11, mContext);

        // The returned string is a URI whose path is the saved file.
        File file = new File(Uri.parse(uri).getPath());
        assertEquals("floor11.png", file.getName());
        assertTrue(file.length() > 0);
        // 64 is the width the test expects the served image to have, so a decoded width of 64
        // shows the PNG was written whole.
        assertEquals(64, BitmapFactory.decodeFile(file.getPath()).getWidth());
    }

    @Test
    public void anImageThatCannotBeHadGivesNoFile() throws Exception {
        assertEquals("", DownloadFloorplan.bitmapHandler(TestBackend.start().getAddress() + "no-image", "floor", 12, mContext));
        // A directory created at the exact path that floor13.png would take makes the save fail.
        // That failure must also return an empty string.
        assertTrue(new File(Environment.getExternalStorageDirectory() + "/Ifinity/Floorplans/floor13.png").mkdirs());
        assertEquals("", DownloadFloorplan.bitmapHandler(TestBackend.start().getAddress() + "images/central-0.png", "floor", 13, mContext));
    }
}
