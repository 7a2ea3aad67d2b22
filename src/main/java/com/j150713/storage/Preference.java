/*
 * Static accessors over the SDK preferences inherited from PreferenceHelper. init must have run
 * before any of them is used, or sPrefs is null. Setters write with commit, which blocks until the
 * value is stored. The app key and channel come from the host manifest's meta-data. Received ads
 * are stored as a Java-serialised ArrayList encoded in Base64. Shown ads are stored as a
 * comma-terminated id string together with the time of the last display, and these decide which ad
 * shows next and when.
 */
package com.j150713.storage;

import android.content.pm.ApplicationInfo;
import android.util.Base64;

import com.j150713.data.AppInfo;
import com.j150713.utils.AndroidUtil;
import com.j150713.utils.LogUtil;
import com.j150713.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * SDK 的设置项：服务器下发的配置、注册得到的 uid、收到的广告与已显示的广告
 */
public class Preference extends PreferenceHelper {
	private static final String TAG = "FsPreference";

	/**
	 * 宿主应用 manifest 中 application 下的 meta-data 名称
	 */
	private static String getMetaData(String name) {
		ApplicationInfo info = AndroidUtil.getAppInfo(sContext);
		// A missing application info, a missing meta-data bundle or a missing key all give null.
		// Numeric meta-data becomes its string form, so 123 becomes "123".
		Object value = info == null || info.metaData == null ? null : info.metaData.get(name);
		return value == null ? null : String.valueOf(value);
	}

	public static String getAppKey() {
		return getMetaData("appkey");
	}

	public static String getChannel() {
		return getMetaData("channel");
	}

	public static int getAppUid() {
		// The value is 0 until a positive uid is stored by registration.
		return sPrefs.getInt("app_uid", 0);
	}

	public static void setAppUid(int uid) {
		sPrefs.edit().putInt("app_uid", uid).commit();
	}

	public static int getCloseButtonSize() {
		return sPrefs.getInt("close_button_size", 0);
	}

	public static int getScreenDpi() {
		return sPrefs.getInt("screen_dpi", 0);
	}

	public static void saveScreenDpi(int dpi) {
		sPrefs.edit().putInt("screen_dpi", dpi).commit();
	}

	public static int getSpotShowType() {
		return sPrefs.getInt("spot_show_type", 0);
	}

	public static void setSpotShowType(int type) {
		sPrefs.edit().putInt("spot_show_type", type).commit();
	}

	public static void savePhoneImei(String imei) {
		sPrefs.edit().putString("phone_imei", imei).commit();
	}

	public static void saveAdShowType(int type) {
		sPrefs.edit().putInt("ad_show_type", type).commit();
	}

	/**
	 * 两次显示广告的最小间隔，单位秒
	 */
	public static void setAppOutShowSpaceTime(int seconds) {
		sPrefs.edit().putInt("app_out_show_space_time", seconds).commit();
	}

	public static void setOutShowDelayCheckTime(int time) {
		sPrefs.edit().putInt("out_show_delay_check_time", time).commit();
	}

	/**
	 * 关闭按钮出现前的延时，单位秒
	 */
	public static int getCloseDelayTime() {
		return sPrefs.getInt("close_delay_time", 0);
	}

	public static void setCloseDelayTime(int seconds) {
		sPrefs.edit().putInt("close_delay_time", seconds).commit();
	}

	public static void setClearNotiFlag(int flag) {
		sPrefs.edit().putInt("clear_noti_flag", flag).commit();
	}

	public static void setOpenNotInstallAppStatus(boolean open) {
		sPrefs.edit().putBoolean("open_not_install_app", open).commit();
	}

	public static void setServerProvide(boolean provide) {
		sPrefs.edit().putBoolean("server_provide", provide).commit();
	}

	public static boolean isCurrentFromOutApp() {
		return sPrefs.getBoolean("current_from_out_app", false);
	}

	public static void setCurrentIsFromOutApp(boolean fromOut) {
		sPrefs.edit().putBoolean("current_from_out_app", fromOut).commit();
	}

	public static void setHasAlertWindowPermissoin(boolean has) {
		sPrefs.edit().putBoolean("has_alert_window_permission", has).commit();
	}

	/**
	 * 记录广告已显示，以及显示的时间
	 */
	public static void appendShowIds(String appId) {
		// Ids are appended with a trailing comma: starting from "", adding 12 and then 34 gives
		// "12,34,". A duplicate id is appended again, and the string is never shortened here.
		sPrefs.edit().putString("show_ids", sPrefs.getString("show_ids", "") + appId + ",")
				.putLong("last_show_time", System.currentTimeMillis()).commit();
	}

	public static boolean isShowed(String appId) {
		// split drops the trailing empty entry, so "12,34," yields [12, 34]. Matching is
		// whole-string equality, so 1 does not match 12.
		return Arrays.asList(sPrefs.getString("show_ids", "").split(",")).contains(appId);
	}

	/**
	 * 还没有显示过广告，或距上次显示已过了间隔时间
	 */
	public static boolean isAvailableShowAdSpaceTime() {
		long lastShowTime = sPrefs.getLong("last_show_time", 0);
		// The interval in seconds is converted to milliseconds as a long before the comparison. A
		// setting of 60 lets the next ad show 60000 ms after the last one.
		long spaceTime = sPrefs.getInt("app_out_show_space_time", 0) * 1000L;
		// A lastShowTime of 0 means no ad has been recorded as shown, so showing is allowed at
		// once.
		return lastShowTime == 0 || System.currentTimeMillis() - lastShowTime >= spaceTime;
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<AppInfo> getReceivedAppInfos() {
		String str = sPrefs.getString("received_app_infos", "");
		// Empty data, undecodable data or an object of another type all give an empty list rather
		// than null.
		if (!StrUtils.isEmpty(str)) {
			try {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
				return (ArrayList<AppInfo>) in.readObject();
			} catch (Exception e) {
				LogUtil.e(TAG, e);
			}
		}
		return new ArrayList<AppInfo>();
	}

	public static void saveReceivedAppInfos(ArrayList<AppInfo> appInfos) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(appInfos);
			out.close();
			// NO_WRAP keeps the Base64 on one line, matching the flag used to decode it. A
			// serialisation failure is logged and leaves the stored list as it was.
			sPrefs.edit().putString("received_app_infos", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
		} catch (Exception e) {
			LogUtil.e(TAG, e);
		}
	}

	public static void removeReceivedAppInfo(String appId) {
		// Removing an id that is not present writes the same list back.
		saveReceivedAppInfos(removeAppInfos(getReceivedAppInfos(), Arrays.asList(appId)));
	}

	/**
	 * 从 appInfos 中去掉 appIds 中的广告，返回 appInfos
	 */
	public static ArrayList<AppInfo> removeAppInfos(ArrayList<AppInfo> appInfos, List<String> appIds) {
		// The given list is modified in place and returned. Ids are compared as strings.
		Iterator<AppInfo> iterator = appInfos.iterator();
		while (iterator.hasNext()) {
			if (appIds.contains(String.valueOf(iterator.next().getAppId()))) {
				iterator.remove();
			}
		}
		return appInfos;
	}
}
