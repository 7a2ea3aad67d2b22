/*
 * Background service driven by the start_type extra. Types 1 and 9 queue an ad request on the
 * single-thread request pool, and only type 1 may ask for the ad to be shown. Type 3 reports an
 * action on a new thread, and type 4 opens the ad activity. A main-looper handler takes the
 * results back: it loads ads for display, requests again, or removes ads the server withdrew.
 */
package com.j150713;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.j150713.storage.Preference;
import com.j150713.tcp.ReportActionRunnable;
import com.j150713.tcp.RequestAdRunnable;
import com.j150713.utils.AndroidUtil;
import com.j150713.utils.LogUtil;

/**
 * SDK 的 service：按 start_type 获取广告、上报动作、打开广告页面
 */
public class SpotService extends Service {
	private static final String TAG = "FsSpotService";

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100026:
				// 收到广告
				if (msg.arg1 == 1) {
					AndroidUtil.loadShowData(SpotService.this, true);
				}
				break;
			case 10027:
				// 再次请求广告
				requestAd((Boolean) msg.obj);
				break;
			case 10034:
				// 去掉服务器撤回的广告
				for (String appId : ((String) msg.obj).split(",")) {
					Preference.removeReceivedAppInfo(appId.trim());
				}
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Preference.init(this);
	}

	private void requestAd(boolean needShow) {
		ServiceHelp.mRequestAdPool.execute(new RequestAdRunnable(this, mHandler, needShow, 0));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as type 0, which matches no case and does nothing.
		int startType = intent == null ? 0 : intent.getIntExtra("start_type", 0);
		LogUtil.d(TAG, "onStartCommand, start_type: " + startType);
		switch (startType) {
		case 1:
		case 9:
			// 9 为定时获取，只获取不显示
			if (AndroidUtil.isRegistForApp(true)) {
				requestAd(startType == 1 && intent.getBooleanExtra("need_show", false));
			}
			break;
		case 3:
			new Thread(new ReportActionRunnable(this, intent.getIntExtra("action_id", 0),
					intent.getIntExtra("app_id", 0), intent.getIntExtra("ad_show_type", 0))).start();
			break;
		case 4:
			Intent activityIntent = new Intent(this, ClassUtil.activityClass);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(activityIntent);
			break;
		}
		// START_NOT_STICKY means the system does not recreate the service on its own after killing
		// it.
		return START_NOT_STICKY;
	}
}
