/*
 * Posts download notifications for each app. The appId is the id under the tag "down", so the
 * progress, finish and pause notices for one app replace each other. The tag "active" lets notices
 * with the same id exist alongside them. Each show method builds a Notification.Builder and passes
 * it to showDownNoti, which adds the app name as the title.
 */
package com.j150713.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.j150713.data.AppInfo;
import com.j150713.data.ResStr;

import java.io.File;

/**
 * 下载相关的通知栏消息，每个应用一个通知（以 appId 为 id）
 */
public class NotiUtil {
	private static final String TAG_DOWN = "down";
	private static final String TAG_ACTIVE = "active";

	private static NotificationManager getManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static void cancleDownNoti(Context context, int appId) {
		getManager(context).cancel(TAG_DOWN, appId);
	}

	public static void cancleActiveNoti(Context context, int appId) {
		getManager(context).cancel(TAG_ACTIVE, appId);
	}

	private static void showDownNoti(Context context, AppInfo appInfo, Notification.Builder builder) {
		builder.setContentTitle(appInfo.getAppName());
		// getNotification is the older form of build. The tag and id together identify the
		// notification, so the next call for the same app updates it in place.
		getManager(context).notify(TAG_DOWN, appInfo.getAppId(), builder.getNotification());
	}

	/**
	 * 下载进度
	 */
	public static void showDownProgressNoti(Context context, AppInfo appInfo, int progress) {
		showDownNoti(context, appInfo, new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker(ResStr.app_downloading)
				.setContentText(ResStr.download_percent + progress + "%")
				.setProgress(100, progress, false)
				.setOngoing(true));
	}

	/**
	 * 下载完成，点击安装
	 */
	public static void showDownFinishNoti(Context context, AppInfo appInfo, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A file Uri with the APK MIME type makes a tap open the package installer.
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		showDownNoti(context, appInfo, new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setTicker(ResStr.download_finish)
				.setContentText(ResStr.install_alert)
				.setContentIntent(PendingIntent.getActivity(context, appInfo.getAppId(), intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true));
	}

	/**
	 * 网络异常，下载暂停
	 */
	public static void showPauseNoti(Context context, AppInfo appInfo) {
		showDownNoti(context, appInfo, new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_warning)
				.setTicker(ResStr.noti_pause_download)
				.setContentText(ResStr.noti_pause_download)
				.setAutoCancel(true));
	}
}
