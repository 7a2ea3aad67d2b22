/*
 * Queries the Android PackageManager for the apps installed on the device and for this app's own
 * requested permissions. Both methods are stateless and take only a Context.
 */
package com.j150713.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.util.List;

public class LocalAppInfo {

	/**
	 * Index 0 holds the package names and index 1 the version names, each joined by ";" in the
	 * same order. For example, apps a.b 1.0 and c.d 2.1 give {"a.b;c.d", "1.0;2.1"}. With no
	 * matching apps, both entries are empty strings.
	 */
	public static String[] getLocalExistApp(Context context,boolean isContainSysApp) {
		String[] res = new String[2];
		PackageManager pm = context.getPackageManager();
		StringBuffer appPackages = new StringBuffer();
		StringBuffer appVersions = new StringBuffer();
		List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		for (int i = 0; i < packageInfos.size(); i++) {
			PackageInfo packageInfo = packageInfos.get(i);
			// System apps are dropped unless isContainSysApp is true, and the calling app's own
			// package is always skipped below.
			if (!isContainSysApp && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			if (packageInfo.packageName.equals(context.getPackageName())) {
				continue;
			}
			// The separator goes into both buffers together, before every entry except the first,
			// so the two lists stay aligned item for item.
			if (appPackages.length() > 0) {
				appPackages.append(";");
				appVersions.append(";");
			}
			appPackages.append(packageInfo.packageName);
			appVersions.append(packageInfo.versionName);
		}
		res[0] = appPackages.toString();
		res[1] = appVersions.toString();
		return res;
	}
	/**
	 * Returns null if the lookup of its own package throws NameNotFoundException, after printing
	 * the stack trace.
	 */
	public static String[] getPemission(Context context) {
		PackageManager pm = context.getPackageManager();
		String[] arr = null;
		try {
			PackageInfo packInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			arr = packInfo.requestedPermissions;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return arr;
	}
}
