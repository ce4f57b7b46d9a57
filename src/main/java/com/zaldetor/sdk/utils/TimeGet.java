/*
 * Formats the current moment as a UTC timestamp with milliseconds and zone offset.
 */
package com.zaldetor.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeGet {

	public static String getCurrentTime() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ",
				Locale.getDefault());

		// Fixing UTC makes the offset always print as +0000, whatever the device zone.
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		String strDate = df.format(new Date());
		

		return strDate;

	}
}
