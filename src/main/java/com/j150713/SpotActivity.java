/*
 * Shows the interstitial ad held in ClassUtil.fsInfo. It builds a SpotView, loads the first ad
 * image from disk and reveals the close button after a configured delay. A tap on the image either
 * starts the APK download or reveals a download button. Each display is recorded in preferences
 * and reported to the server as action 1, and starting a download is reported as action 2.
 */
package com.j150713;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.j150713.data.AppInfo;
import com.j150713.download.AppMana;
import com.j150713.storage.Preference;
import com.j150713.ui.SpotView;
import com.j150713.utils.AndroidUtil;
import com.j150713.utils.FileUtil;
import com.j150713.utils.ImgLoad;

/**
 * 显示 ClassUtil.fsInfo 的插屏广告
 */
public class SpotActivity extends Activity {
	/**
	 * 插屏广告的广告类型
	 */
	private static final int AD_TYPE_SPOT = 1;

	private AppInfo mAppInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preference.init(this);
		// The ad arrives through a static field, so the activity finishes at once when that field
		// is null.
		mAppInfo = ClassUtil.fsInfo;
		if (mAppInfo == null) {
			finish();
			return;
		}
		setContentView(new SpotView(this, Preference.getCloseButtonSize(), mAppInfo.getIsFull() == 1,
				Preference.isCurrentFromOutApp()));

		// These ids are looked up in the view that SpotView builds. sImages is a comma-separated
		// list, and only its first entry is shown.
		ImageView spotImg = findViewById(100001);
		spotImg.setImageBitmap(ImgLoad.getAppBmFromFile(mAppInfo.getAppId(), mAppInfo.getsImages().split(",")[0]));
		final View downAppBtn = findViewById(100004);
		final View closeImg = findViewById(100003);
		closeImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// The delay is in seconds. A setting of 3 gives 3000 ms, and 0 shows the button on the
		// next pass of the message loop.
		closeImg.postDelayed(new Runnable() {
			public void run() {
				closeImg.setVisibility(View.VISIBLE);
			}
		}, Preference.getCloseDelayTime() * 1000L);
		spotImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 与退出对话框相同：0 立即下载，1 仅 Wi-Fi 下立即下载，其余先显示下载按钮
				int type = mAppInfo.getDownloadType() == -1 ? Preference.getSpotShowType() : mAppInfo.getDownloadType();
				if (type == 0 || (type == 1 && AndroidUtil.isWifiConnect(SpotActivity.this))) {
					download();
				} else {
					downAppBtn.setVisibility(View.VISIBLE);
				}
			}
		});
		downAppBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				download();
			}
		});

		// Recording the ad as shown also updates last_show_time, which gates when the next ad may
		// appear.
		Preference.appendShowIds(String.valueOf(mAppInfo.getAppId()));
		AndroidUtil.sendReportActionCmd(this, 1, mAppInfo.getAppId(), AD_TYPE_SPOT);
	}

	/**
	 * If the app is already installed, it is dropped from the received ads instead of being
	 * downloaded. If it is not installed and no complete APK exists, the download starts with a
	 * toast and a notification, and action 2 is reported. A complete APK is handed to the
	 * installer inside checkFileCanInstall. The activity finishes in every case.
	 */
	private void download() {
		if (!AndroidUtil.appIsInstalled(this, mAppInfo.getAppPackage())) {
			if (!FileUtil.checkFileCanInstall(this, mAppInfo)) {
				new AppMana(this).prepareDownloadData(mAppInfo, true, true, AD_TYPE_SPOT);
				AndroidUtil.sendReportActionCmd(this, 2, mAppInfo.getAppId(), AD_TYPE_SPOT);
			}
		} else {
			Preference.removeReceivedAppInfo(String.valueOf(mAppInfo.getAppId()));
		}
		finish();
	}
}
