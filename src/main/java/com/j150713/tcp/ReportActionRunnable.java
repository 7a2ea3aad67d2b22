/*
 * Reports one user action on an ad to the server. The constructor records the action, app id and
 * ad type and initialises preferences. run sends these values with the uid and app key as a
 * type-103 request on whichever thread executes it, and logs the reply.
 */
package com.j150713.tcp;

import android.content.Context;

import com.j150713.storage.Preference;
import com.j150713.storage.PreferenceHelper;
import com.j150713.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 上报一个动作（1 显示，2 下载，6 激活）
 */
public class ReportActionRunnable implements Runnable {
	private static final String TAG = "FsReportActionRunnable";

	/**
	 * 动作上报的请求类型
	 */
	public static final int TYPE_REPORT_ACTION = 103;

	private int mAction;
	private int mAppId;
	private int mAdType;

	public ReportActionRunnable(Context context, int action, int appId, int adType) {
		mAction = action;
		mAppId = appId;
		mAdType = adType;
		// Preferences are initialised on the constructing thread, so run can read the uid and app
		// key later on the worker thread.
		PreferenceHelper.init(context);
	}

	@Override
	public void run() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("uid", Preference.getAppUid());
			jo.put("ak", Preference.getAppKey());
			jo.put("action", mAction);
			jo.put("appId", mAppId);
			jo.put("adType", mAdType);
		} catch (JSONException e) {
			LogUtil.e(TAG, e);
		}
		// The reply is only logged, and the outcome does not change anything else.
		String strRevData = new RequestUtil().send(TYPE_REPORT_ACTION, jo.toString());
		LogUtil.i(TAG, "上报动作 " + mAction + ", 服务器返回 ==> " + strRevData);
	}
}
