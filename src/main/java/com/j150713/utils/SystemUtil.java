/*
 * Answers whether the context's current configuration is landscape, by comparing its orientation
 * with Configuration.ORIENTATION_LANDSCAPE.
 */
package com.j150713.utils;

import android.content.Context;
import android.content.res.Configuration;

public class SystemUtil {

	/**
	 * 是否横屏
	 */
	public static boolean isScreenHorizontal(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
