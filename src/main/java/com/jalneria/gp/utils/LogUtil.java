package com.jalneria.gp.utils;

import android.util.Log;

/**
 * The SDK's log lines, all under one tag.
 */
public class LogUtil {
	public static final String TAG = "JalneriaGP";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
