/*
 * Turns the server's ad-list JSON into AppInfo objects and keeps the stored list of received ads
 * up to date. filterNoIconAppFromJsonStr drops entries that have no images. parseBatchAppInfoJson
 * builds the AppInfos and, when asked, merges them into the stored list. removeAllNotDownByUpdate
 * prunes entries that have no download record, and getShowDataInfo picks the first stored ad that
 * has not yet been shown.
 */
package com.j150713.utils;

import android.content.Context;

import com.j150713.data.AppInfo;
import com.j150713.storage.DBOperator;
import com.j150713.storage.Preference;
import com.j150713.storage.PreferenceHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器广告列表的解析，以及收到的广告的管理
 */
public class AppInfoUtil {
	private static final String TAG = "FsAppInfoUtil";
	/**
	 * 服务器返回数据中广告列表的键
	 */
	private static final String APPS = "apps";

	/**
	 * 去掉没有图片的广告，返回过滤后的数据
	 */
	public static String filterNoIconAppFromJsonStr(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			JSONArray apps = json.optJSONArray(APPS);
			if (apps != null) {
				JSONArray appsWithIcon = new JSONArray();
				for (int i = 0; i < apps.length(); i++) {
					JSONObject app = apps.optJSONObject(i);
					// An entry is kept only if it is an object with a non-empty sImages. For
					// example, three entries of which one has an sImages of "" become a two-entry
					// array.
					if (app != null && !StrUtils.isEmpty(app.optString("sImages"))) {
						appsWithIcon.put(app);
					}
				}
				json.put(APPS, appsWithIcon);
			}
			// Without an apps array, the JSON is re-serialised with the same content. Input that
			// cannot be parsed is returned as it was given.
			return json.toString();
		} catch (JSONException e) {
			LogUtil.e(TAG, e);
		}
		return jsonStr;
	}

	/**
	 * 解析广告列表，isSave 为 true 时保存为收到的广告（同一 appId 的旧广告被替换）
	 */
	public static ArrayList<AppInfo> parseBatchAppInfoJson(Context context, String jsonStr, boolean isSave) {
		ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
		try {
			JSONArray apps = new JSONObject(jsonStr).optJSONArray(APPS);
			// A missing apps array gives an empty list.
			for (int i = 0; apps != null && i < apps.length(); i++) {
				// getJSONObject throws on an entry that is not an object, which ends parsing. Ads
				// parsed before that entry are kept.
				JSONObject app = apps.getJSONObject(i);
				AppInfo appInfo = new AppInfo();
				appInfo.setAppId(app.optInt("appId"));
				appInfo.setAppName(app.optString("appName"));
				appInfo.setsImages(app.optString("sImages"));
				appInfo.setVersion(app.optString("version"));
				appInfo.setAppPackage(app.optString("appPackage"));
				appInfo.setApkFileId(app.optString("apkFileId"));
				appInfo.setBaseUrl(app.optString("baseUrl"));
				appInfo.setFilesize(app.optInt("filesize"));
				appInfo.setOpenTimes(app.optInt("openTimes"));
				// -1 marks a missing downloadType, so that SpotActivity falls back to the global
				// show type.
				appInfo.setDownloadType(app.optInt("downloadType", -1));
				appInfo.setIsFull(app.optInt("isFull"));
				appInfo.setDelayInstall(app.optBoolean("isDelayInstall"));
				appInfo.setSurportExit(app.optBoolean("isSurportExit"));
				appInfos.add(appInfo);
			}
		} catch (JSONException e) {
			LogUtil.e(TAG, e);
		}
		// Nothing is saved when parsing produced no ads.
		if (isSave && !appInfos.isEmpty()) {
			PreferenceHelper.init(context);
			ArrayList<String> appIds = new ArrayList<String>();
			for (AppInfo appInfo : appInfos) {
				appIds.add(String.valueOf(appInfo.getAppId()));
			}
			// Stored ads with the same ids are removed first and the new ones are appended, so a
			// resent ad replaces its old entry and moves to the end. For example, stored [1,2]
			// plus new [2,3] gives [1,2,3], holding the new 2.
			ArrayList<AppInfo> received = Preference.removeAppInfos(Preference.getReceivedAppInfos(), appIds);
			received.addAll(appInfos);
			Preference.saveReceivedAppInfos(received);
		}
		return appInfos;
	}

	/**
	 * 全量更新时，去掉没有在下载、也没有下载过的收到的广告
	 */
	public static void removeAllNotDownByUpdate(Context context) {
		PreferenceHelper.init(context);
		DBOperator dbOperator = DBOperator.getInstance(context);
		ArrayList<AppInfo> received = Preference.getReceivedAppInfos();
		Iterator<AppInfo> iterator = received.iterator();
		while (iterator.hasNext()) {
			String fileUrl = iterator.next().getApkFileId();
			// An ad is kept if its apkFileId has either an in-progress thread record or a finished
			// record.
			if (!dbOperator.isDownloadInfo(fileUrl) && !dbOperator.isTaskDone(fileUrl)) {
				iterator.remove();
			}
		}
		Preference.saveReceivedAppInfos(received);
	}

	/**
	 * 下一个还没有显示过的收到的广告，没有时为 null
	 */
	public static AppInfo getShowDataInfo() {
		// The order of the stored list decides which ad is shown, and each call deserialises the
		// list again.
		for (AppInfo appInfo : Preference.getReceivedAppInfos()) {
			if (!Preference.isShowed(String.valueOf(appInfo.getAppId()))) {
				return appInfo;
			}
		}
		return null;
	}
}
