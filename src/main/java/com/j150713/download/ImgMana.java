/*
 * Builds the storage paths for ad images and downloads the images on background threads. A static
 * map keyed by fileId holds the downloads in flight. Each download gets its own main-looper
 * handler. Any message removes the entry, and failure message 10014 also stops the threads and
 * calls the callback.
 */
package com.j150713.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.j150713.storage.PreferenceHelper;
import com.j150713.ui.DownloadCallback;
import com.j150713.utils.FileUtil;
import com.j150713.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告图片的保存路径与下载
 */
public class ImgMana {
	private static final String TAG = "FsImgMana";
	/**
	 * 正在下载的图片，fileId 为键
	 */
	private static final Map<String, FileDown> sDownloading = new ConcurrentHashMap<String, FileDown>();

	/**
	 * 广告图片在外部存储上的路径
	 */
	public static String getAppPhotoPath(int type, String fileId) {
		// For example, type 1 and fileId abc give the SDK directory followed by img/1_abc.
		return FileUtil.getSdkDir() + "img/" + type + "_" + fileId;
	}

	/**
	 * 在后台线程下载 subDir + fileId（subDir 为广告的 baseUrl）
	 */
	public static void downloadPic(final int type, String subDir, final String fileId, final DownloadCallback callback) {
		Context context = PreferenceHelper.getContext();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Every message removes the entry. Only a 10014 that still finds the entry
				// triggers cleanup and onFailed, so a failure reported twice calls back once.
				FileDown fileDown = sDownloading.remove(fileId);
				if (msg.what == 10014 && fileDown != null) {
					LogUtil.w(TAG, "图片下载失败: " + fileId);
					fileDown.stopThreads();
					if (callback != null) {
						callback.onFailed(type, fileId);
					}
				}
			}
		};
		final FileDown fileDown = new FileDown(context, handler, type, subDir, fileId, callback);
		// There is no in-flight check here. A second call for the same fileId replaces the map
		// entry and downloads again.
		sDownloading.put(fileId, fileDown);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (fileDown.initDownloadData()) {
					fileDown.download();
				} else {
					// When initialisation fails, only this instance's entry is removed, and
					// onFailed is called directly from the worker thread.
					sDownloading.remove(fileId, fileDown);
					if (callback != null) {
						callback.onFailed(type, fileId);
					}
				}
			}
		}).start();
	}
}
