/*
 * Registers the device with the server once. It sends a type-101 request built from the
 * registration JSON, reads a uid from the reply and stores it in preferences. The work runs on the
 * caller's thread or on a new thread.
 */
package com.j150713;

import com.j150713.storage.Preference;
import com.j150713.storage.PreferenceHelper;
import com.j150713.tcp.RequestUtil;
import com.j150713.utils.AndroidUtil;
import com.j150713.utils.LogUtil;

import org.json.JSONObject;

/**
 * 注册处理
 */
public class ManageHelp {
	private static final String TAG = "FsManageHelp";

	/**
	 * 注册的请求类型
	 */
	public static final int TYPE_REGIST = 101;

	/**
	 * 向服务器注册，保存返回的 uid
	 * @param isSync false 时在新线程中注册
	 */
	public void dealNotRegist(boolean isSync) {
		Runnable regist = new Runnable() {
			@Override
			public void run() {
				String strRevData = new RequestUtil().send(TYPE_REGIST,
						AndroidUtil.getRegistJsonStr(PreferenceHelper.getContext()));
				LogUtil.i(TAG, "注册返回 ==> " + strRevData);
				// A reply with no uid or with a uid of zero or less leaves the stored uid
				// unchanged. A reply that cannot be parsed is caught and only logged.
				try {
					int uid = new JSONObject(strRevData).optInt("uid");
					if (uid > 0) {
						Preference.setAppUid(uid);
					}
				} catch (Exception e) {
					LogUtil.e(TAG, e);
				}
			}
		};
		// With isSync true, the caller blocks until the network round trip has finished.
		if (isSync) {
			regist.run();
		} else {
			new Thread(regist).start();
		}
	}
}
