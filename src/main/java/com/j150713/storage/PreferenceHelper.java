/*
 * Keeps one application context and its SDK preferences in static fields, so static helpers
 * elsewhere can reach them. init must run before getContext or any Preference accessor is used.
 */
package com.j150713.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存应用的 context 与 SDK 的 SharedPreferences，供没有 context 的静态方法使用
 */
public class PreferenceHelper {
	private static final String PREF_NAME = "j150713_sdk";
	protected static Context sContext;
	protected static SharedPreferences sPrefs;

	public static void init(Context context) {
		Context appContext = context.getApplicationContext();
		// When getApplicationContext gives null, the given context is used directly.
		if (appContext == null) {
			appContext = context;
		}
		// Repeated calls with the same application context do not reopen the preferences.
		if (appContext != sContext) {
			sContext = appContext;
			sPrefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		}
	}

	public static Context getContext() {
		return sContext;
	}
}
