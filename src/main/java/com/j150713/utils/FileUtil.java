/*
 * Builds the SDK's external-storage paths and checks whether an APK has already been fully
 * downloaded, starting the installer if it has.
 */
package com.j150713.utils;

import android.content.Context;
import android.os.Environment;

import com.j150713.data.AppInfo;
import com.j150713.download.DownInfo;
import com.j150713.storage.DBOperator;

import java.io.File;

public class FileUtil {

	/**
	 * SDK 在外部存储上的目录
	 */
	public static String getSdkDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/j150713/";
	}

	/**
	 * 应用 APK 的下载保存路径
	 */
	public static String getTempApkFilePath(int appId, String fileId) {
		// For example, appId 5 and fileId abc give the SDK directory followed by apk/5_abc.apk.
		return getSdkDir() + "apk/" + appId + "_" + fileId + ".apk";
	}

	/**
	 * APK 已完整下载时开始安装并返回 true
	 */
	public static boolean checkFileCanInstall(Context context, AppInfo appInfo) {
		String apkPath = getTempApkFilePath(appInfo.getAppId(), appInfo.getApkFileId());
		DownInfo doneInfo = DBOperator.getInstance(context).getCompleteTaskInfoByUrl(appInfo.getApkFileId());
		// The file counts as complete only when the finished record has a positive size equal to
		// the file's length. A missing file has length 0 and fails this check. The record is
		// dereferenced directly, so getCompleteTaskInfoByUrl is expected to return an object even
		// when no row exists.
		if (doneInfo.fileSize > 0 && new File(apkPath).length() == doneInfo.fileSize) {
			AndroidUtil.startInstallApk(context, apkPath);
			return true;
		}
		return false;
	}
}
