/*
 * Thin static wrappers around android.util.Log, one per level. The error level has overloads for a
 * message, an exception, or both.
 */
package com.j150713.utils;

import android.util.Log;

/**
 * 日志工具类，转交给 android.util.Log
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, Throwable tr) {
		// When only an exception is given, its toString becomes the message and its stack trace is
		// logged as well.
		Log.e(tag, String.valueOf(tr), tr);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
