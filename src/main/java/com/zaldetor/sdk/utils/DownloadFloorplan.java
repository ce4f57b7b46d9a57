/*
 * Downloads an image from a URL, re-encodes it as PNG and saves it in a Floorplans folder on
 * external storage. It returns the saved file's file URI, or an empty string on failure.
 * bitmapHandler drives the work and calls loadBitmap for the network fetch and decode.
 */
package com.zaldetor.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFloorplan {

	public static String bitmapHandler(String url, String type, int ID, Context context) {
		PackageManager m = context.getPackageManager();
		String s = context.getPackageName();
		PackageInfo p;

		try {

			p = m.getPackageInfo(s, 0);
			s = p.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {

			L.w("Error Package name not found ");
		}
		File mediaStorageDir = new File(
				Environment.getExternalStorageDirectory() + File.separator
						+ "Ifinity" + File.separator + "Floorplans");

		// The mkdirs result is ignored; if the folder cannot be made, createNewFile later throws
		// an IOException and an empty string is returned.
		mediaStorageDir.mkdirs();
		String path = mediaStorageDir.toString();

		Bitmap b = DownloadFloorplan.loadBitmap(url);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// loadBitmap returns null on failure, so compress then throws and this catch returns an
		// empty string.
		try {
			b.compress(Bitmap.CompressFormat.PNG, 90, stream);
		} catch (Exception e) {
			return "";

		}
		// Type "floor" with ID 3 gives floor3.png, and a repeated pair overwrites the earlier
		// file.
		File file = new File(path, type + ID + ".png");
		try {
			file.createNewFile();

			FileOutputStream fo = new FileOutputStream(file);
			fo.write(stream.toByteArray());
			fo.flush();
			fo.close();
			b.recycle();
			stream.flush();
			stream.close();

		} catch (IOException e1) {
			L.i(e1.toString());
			return "";
		}

		return Uri.fromFile(file).toString();

	}

	/**
	 * Logs any exception and returns null when the fetch or decode fails.
	 */
	private static Bitmap loadBitmap(String url) {
		Bitmap b = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			InputStream is = conn.getInputStream();
			b = BitmapFactory.decodeStream(is);
			is.close();

		} catch (Exception e) {
			L.i(e.toString());

		}
		return b;

	}
}
