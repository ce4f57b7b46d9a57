/*
 * Static helpers, one per log level, each passing the message unchanged to android.util.Log with
 * the shared tag, so no instance is needed.
 */
package com.zaldetor.sdk.utils;

import android.util.Log;

/**
 * SDK logger: writes every message under one tag.
 */
public class L {

	private static final String TAG = "IfinitySDK";

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void w(String message) {
		Log.w(TAG, message);
	}
}
