/*
 * Builds the get-ad request from the stored uid, the app key and the channel from the manifest. It
 * sends the request as type 102 and returns both the JSON it sent and the raw reply.
 */
package com.j150713.tcp;

import android.content.Context;

import com.j150713.storage.Preference;
import com.j150713.storage.PreferenceHelper;
import com.j150713.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Des: 组装并发送获取广告请求
 */
public class CallRequst {
	private static final String TAG = "FsCallRequst";

	/**
	 * 获取广告（及广告校验）的请求类型
	 */
	public static final int TYPE_GET_AD = 102;

	/**
	 * @param verifyAppId 大于0时为广告校验请求
	 * @return {发送的数据, 服务器返回的数据}
	 */
	public static String[] getBatchSpotAdResponseInfo(Context context, int verifyAppId) {
		PreferenceHelper.init(context);
		JSONObject jo = new JSONObject();
		try {
			jo.put("uid", Preference.getAppUid());
			jo.put("ak", Preference.getAppKey());
			jo.put("channel", Preference.getChannel());
			// A positive verifyAppId adds adIds as a string, which turns the same request type
			// into a check of that one ad. A value of 0 or less asks for a normal batch.
			if (verifyAppId > 0) {
				jo.put("adIds", String.valueOf(verifyAppId));
			}
		} catch (JSONException e) {
			// A JSON error is only logged, and any keys added before it are still sent.
			LogUtil.e(TAG, e);
		}
		String strSendData = jo.toString();
		return new String[] { strSendData, new RequestUtil().send(TYPE_GET_AD, strSendData) };
	}
}
