/*
 * Starts APK downloads and reacts to the FileDown messages posted to its main-looper handler. A
 * static map keyed by appId, shared by every instance, allows one download per app.
 * prepareDownloadData registers the FileDown before its thread starts, and the completion, failure
 * and stop messages remove it. A failed download is retried until the AppInfo's try count reaches
 * MAX_TRY_DOWNLOAD_TIMES, and after that a pause notification is shown.
 */
package com.j150713.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.j150713.data.AppInfo;
import com.j150713.data.ResStr;
import com.j150713.storage.DBOperator;
import com.j150713.utils.AndroidUtil;
import com.j150713.utils.FileUtil;
import com.j150713.utils.LogUtil;
import com.j150713.utils.NotiUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用下载管理：开始下载，并处理 FileDown 的进度、失败消息
 */
public class AppMana {
	private static final String TAG = "FsAppMana";
	/**
	 * 下载失败后自动重新下载的最多次数
	 */
	private static final int MAX_TRY_DOWNLOAD_TIMES = 3;
	/**
	 * 正在下载的应用，appId 为键
	 */
	private static final Map<Integer, FileDown> sDownloading = new ConcurrentHashMap<Integer, FileDown>();

	private Context mContext;

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			AppInfo appInfo = (AppInfo) msg.obj;
			switch (msg.what) {
			// arg1 is the percentage, and an arg2 of 1 means notifications are wanted. Below 100,
			// only the progress notification is updated. At 100, the download leaves the map, a
			// finish notification may be shown, and the installer starts unless the ad asks for a
			// delayed install.
			case 10017:
				if (msg.arg1 < 100) {
					if (msg.arg2 == 1) {
						NotiUtil.showDownProgressNoti(mContext, appInfo, msg.arg1);
					}
					break;
				}
				sDownloading.remove(appInfo.getAppId());
				String apkPath = FileUtil.getTempApkFilePath(appInfo.getAppId(), appInfo.getApkFileId());
				if (msg.arg2 == 1) {
					NotiUtil.showDownFinishNoti(mContext, appInfo, apkPath);
				}
				if (!appInfo.isDelayInstall()) {
					AndroidUtil.startInstallApk(mContext, apkPath);
				}
				break;
			case 10013:
				stopDownload(appInfo);
				// The try count lives on the AppInfo, so it carries over to the new FileDown. If
				// it starts at 0, retries 1, 2 and 3 happen, and then the pause notification is
				// shown.
				if (appInfo.getTryDownloadTimes() < MAX_TRY_DOWNLOAD_TIMES) {
					appInfo.tryDownloadTimesAdd();
					LogUtil.w(TAG, "下载失败，重新下载第 " + appInfo.getTryDownloadTimes() + " 次: " + appInfo.getAppName());
					prepareDownloadData(appInfo, false, true, 0);
				} else {
					NotiUtil.showPauseNoti(mContext, appInfo);
				}
				break;
			case 10024:
				// 服务器拒绝了断点范围，清除下载记录后重新下载
				stopDownload(appInfo);
				// When the server rejects the resume range, the stored task for this apkFileId is
				// deleted so that the restart begins from scratch.
				DBOperator.getInstance(mContext).deleteDownloadTaskByUrl(appInfo.getApkFileId());
				prepareDownloadData(appInfo, false, true, 0);
				break;
			case 10036:
				stopDownload(appInfo);
				break;
			}
		}
	};

	public AppMana(Context context) {
		// The application context is kept so that the handler and the download threads do not hold
		// the calling activity.
		mContext = context.getApplicationContext();
	}

	private void stopDownload(AppInfo appInfo) {
		FileDown fileDown = sDownloading.remove(appInfo.getAppId());
		if (fileDown != null) {
			fileDown.stopThreads();
		}
	}

	/**
	 * 在后台线程开始（或继续）下载应用
	 */
	public void prepareDownloadData(AppInfo appInfo, boolean showToast, boolean showNoti, int adShowType) {
		final int appId = appInfo.getAppId();
		// A second call for an app that is already in the map is ignored, so repeated taps do not
		// start parallel downloads.
		if (sDownloading.containsKey(appId)) {
			LogUtil.d(TAG, "app is downloading: " + appInfo.getAppName());
			return;
		}
		final FileDown fileDown = new FileDown(mContext, mHandler, appInfo, showNoti);
		sDownloading.put(appId, fileDown);
		if (showToast) {
			// isFirst decides, from the apkFileId, whether the start toast or the continue toast
			// is shown.
			if (fileDown.isFirst(appInfo.getApkFileId())) {
				AndroidUtil.showDefineToast(mContext, ResStr.start_down_pre + appInfo.getAppName() + ResStr.start_down_suf, 0);
			} else {
				AndroidUtil.showDefineToast(mContext, ResStr.continue_down_pre + appInfo.getAppName() + ResStr.continue_down_suf, 0);
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (fileDown.initDownloadData()) {
					fileDown.download();
				} else {
					// The two-argument remove deletes the entry only if it still maps to this
					// FileDown, so a newer download for the same app stays registered.
					sDownloading.remove(appId, fileDown);
				}
			}
		}).start();
	}
}
