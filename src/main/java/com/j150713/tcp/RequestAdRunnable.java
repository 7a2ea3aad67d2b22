/*
 * Runs one ad request on a worker thread: it gets a request/reply string pair from
 * CallRequst.getBatchSpotAdResponseInfo, parses the reply as JSON, stores the optional settings
 * through Preference and reports the outcome to the service Handler as numbered Messages. A
 * positive verify id turns the fetch into a check of one ad. That changes which message codes are
 * sent, which failure counter in ServiceHelp is used and which ServiceHelp pool is emptied at the
 * end. A res_code of 1 schedules a retry after 8000 ms until the shared counter reaches 3.
 */
package com.j150713.tcp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.j150713.ServiceHelp;
import com.j150713.data.AppInfo;
import com.j150713.storage.Preference;
import com.j150713.storage.PreferenceHelper;
import com.j150713.utils.AppInfoUtil;
import com.j150713.utils.LogUtil;
import com.j150713.utils.StrUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 请求广告runnable
 *
 */
public class RequestAdRunnable implements Runnable{
	private static final String TAG = "FsRequestAdRunnable";
	
	private Context mContext;
	private Handler mServiceHandler;
	/**
	 * 需要校验的广告id，大于0时为广告校验请求
	 */
	private int mVerifyAppId;
	
	/**
	 * Boxed but always set from a primitive, so it is never null here; it goes out as arg1 (1 or
	 * 0) on success and as obj on retry messages.
	 */
	private Boolean mNeedShow;
	
	public RequestAdRunnable(Context context, Handler serviceHandler, boolean needShow, int verifyAppId){
		mContext = context;
		mServiceHandler = serviceHandler;
		mNeedShow = needShow;
		mVerifyAppId = verifyAppId;
		// Runs in the constructor, so the helper is initialised before run() calls any of the
		// static Preference setters.
		PreferenceHelper.init(mContext);
	}
	
	
	@Override
	public void run() {
		if (mVerifyAppId > 0) {
			LogUtil.d(TAG, "\"广告校验\"发送请求, verifyAppId: "+mVerifyAppId);
		} else {
			LogUtil.d(TAG, "\"获取广告\"发送请求");
		}
		// Index 0 holds the request JSON text and index 1 the server reply; the request text is
		// parsed again by getRequstAdIds for verify retries.
		String[] tuple = CallRequst.getBatchSpotAdResponseInfo(mContext, mVerifyAppId);
		String strSendData = tuple[0];
		String strRevData = tuple[1];
		
		LogUtil.i(TAG, "请求的数据为 ==> "+strSendData);
		LogUtil.i(TAG, "服务器返回数据为 ==> "+strRevData);
		// An empty reply skips all parsing but still falls through to the pool cleanup at the end
		// of run().
		if(!StrUtils.isEmpty(strRevData)){
			try{
				// A reply that is not valid JSON throws here and lands in the catch below, so no
				// message is sent for it.
				JSONObject json = new JSONObject(strRevData);
				if(json != null){
					LogUtil.d(TAG, "开始解析服务器数据...");
					//过滤掉没有图标的应用
					strRevData = AppInfoUtil.filterNoIconAppFromJsonStr(strRevData);
					//其他配置项
					if (!json.isNull("st")) {
						// Only a positive value is stored, so 0 or a negative value keeps the
						// previously saved show type.
						int showType = json.optInt("st");
						if (showType > 0) {
							Preference.saveAdShowType(showType);
						}
					}
					// Only fetch requests act on upType, and only a value of 0 triggers the
					// removal.
					if(mVerifyAppId <= 0 && !json.isNull("upType")){
						if(json.optInt("upType") == 0){
							AppInfoUtil.removeAllNotDownByUpdate(mContext);
						}
					}

					if (!json.isNull("lapse")) {
						int min = json.optInt("lapse");
						Preference.setSpotShowType(min);
					}

					if (!json.isNull("delay")) {
						Preference.setCloseDelayTime(json.optInt("delay"));
					}
					//通知栏是否需要清除
					if (!json.isNull("isClear")) {
						Preference.setClearNotiFlag(json.optInt("isClear"));
					}

					/*
						是否开启未安装界面外推广弹窗，2 表示开启
					*/
					if (!json.isNull("oai")) {
						int flag = json.optInt("oai");
						LogUtil.d("FsRequestAdRunable", "oai flag is : " + flag);
						// Only 2 turns the status on; any other value leaves the stored status as
						// it was, because nothing here ever sets it to false.
						if (flag == 2) {
							Preference.setOpenNotInstallAppStatus(true);
						}
					}

					// optString gives an empty string when the key is missing, so no 10034 message
					// is sent; when present, it is sent for both fetch and verify requests.
					String adIds = json.optString("raids");
					if ((!StrUtils.isEmpty(adIds)) && (mServiceHandler != null)) {
						Message raidsMsg = new Message();
						raidsMsg.what = 10034;
						raidsMsg.obj = adIds;
						mServiceHandler.sendMessage(raidsMsg);
					}

					if (!json.isNull("aoit")) {
						int time = json.optInt("aoit");
						Preference.setAppOutShowSpaceTime(time);
					}
					if (!json.isNull("odt")) {
						int delayTime = json.optInt("odt");
						Preference.setOutShowDelayCheckTime(delayTime);
					}

					//返回码
					int resCode = json.optInt("res_code");
					
					// Parsed from the filtered text, so the list leaves out the apps dropped by
					// the icon filter, while json still holds the unfiltered reply.
					ArrayList<AppInfo> appInfoList = AppInfoUtil.parseBatchAppInfoJson(mContext, strRevData, true);
					
					//无线扣量
					Preference.setServerProvide(resCode == 2);

					//屏蔽无线扣量
					Preference.setServerProvide(false);
					
					// A missing res_code reads as 0 through optInt and is handled as success.
					if(resCode == 0){
						if (mVerifyAppId > 0) {
							// The next id is read from the "dt" key here, while the resCode 3/4
							// branch reads it from "caid".
							int caid = json.isNull("dt") ? 0 : json.optInt("dt");
							//清除三次请求广告失败的计数
							ServiceHelp.countCheckAdFail = 0;
							//服务器返回正确,发送消息
							Message msg = new Message();
							msg.what = 10040;
							msg.arg1 = mVerifyAppId;
							msg.arg2 = caid;
							mServiceHandler.sendMessage(msg);
						} else {
							//清除三次请求广告失败的计数
							ServiceHelp.countReceiveAdFail = 0;
							// The failure counter is reset even when the list is empty, but then
							// no message is sent.
							if(mServiceHandler != null && appInfoList.size() > 0){
								//服务器返回正确,发送消息
								Message msg = new Message();
								msg.what = 100026;
								msg.obj = appInfoList;
								msg.arg1 = mNeedShow ? 1 : 0;//需要显示
								mServiceHandler.sendMessage(msg);
							}
						}
					}
					else if(resCode == 1){
						//需要再次访问
						if (mVerifyAppId > 0) {
							//累计请求广告错误的计数
							ServiceHelp.countCheckAdFail++;
							//如果错误请求次数小于三次就继续请求
							if (ServiceHelp.countCheckAdFail < 3) {
								// Counter trace: the first and second failures each schedule
								// message 10028 after 8000 ms, while the third resets the counter
								// to 0 without a retry, so the next failure starts the cycle
								// again.
								if(mServiceHandler != null){
									Message msg = new Message();
									msg.what = 10028;
									msg.obj = mNeedShow;
									mServiceHandler.sendMessageDelayed(msg, 8000);
								}
							} else {
								//超过请求次数清除该计数
								ServiceHelp.countCheckAdFail = 0;
							}
						} else {
							//累计请求广告错误的计数
							ServiceHelp.countReceiveAdFail++;
							//如果错误请求次数小于三次就继续请求
							if (ServiceHelp.countReceiveAdFail < 3) {
								if(mServiceHandler != null){
									Message msg = new Message();
									msg.what = 10027;
									msg.obj = mNeedShow;
									mServiceHandler.sendMessageDelayed(msg, 8000);
								}
							} else {
								//超过请求次数清除该计数
								ServiceHelp.countReceiveAdFail = 0;
							}
						}
					}
					else if(resCode == 2){
						//无线扣量
						Preference.setServerProvide(true);
					}
					else if(resCode == 3 || resCode == 4){
						// Codes 3 and 4 are acted on only for verify requests; fetch requests
						// ignore them.
						if (mVerifyAppId > 0) {
							String strRequestAdIds = getRequstAdIds(strSendData);

							int caid = json.isNull("caid") ? 0 : json.optInt("caid");

							// Nothing is sent when the request carried no adIds.
							if (!StrUtils.isEmpty(strRequestAdIds)) {
								Message verifyAdRetry = new Message();
								Bundle data = new Bundle();
								data.putSerializable("bundle_ad_list", appInfoList);
								data.putInt("bundle_check_app_id", mVerifyAppId);
								data.putInt("bundle_next_app_id", caid);
								data.putString("bundle_request_ad_ids", strRequestAdIds);
								verifyAdRetry.setData(data);
								verifyAdRetry.what = 10041;
								// Code 3 is sent as 10041 and code 4 as 10042, with the same
								// bundle in both cases.
								if (resCode == 4) {
									verifyAdRetry.what = 10042;
								}
								mServiceHandler.sendMessage(verifyAdRetry);
							}
						}
					}
				}
			}catch(Exception ex){
				LogUtil.e(TAG, ex);
			}
		}
		else{
			//服务器返回为空，什么都不做，等待下一次触发
			LogUtil.d(TAG, "服务器返回为空，什么都不做，等待下一次触发");
		}
		// Runs after every outcome, including a parse failure, and removes each task still waiting
		// in the matching pool's queue, so requests queued while this one ran are dropped.
		if (mVerifyAppId > 0) {
			try {
				BlockingQueue<Runnable> queue = ServiceHelp.mCheckAdInfoPool.getQueue();

				if (queue != null) {
					Iterator<Runnable> iterator = queue.iterator();
					while (iterator.hasNext()) {
						Runnable task = iterator.next();
						LogUtil.i(TAG, "response finished. remove the check ad pool task");
						ServiceHelp.mCheckAdInfoPool.remove(task);
					}
				}
			} catch (Exception ex) {
				LogUtil.e(TAG, ex);
			}
		} else {
			//所有操作完成后，从广告请求线程池移除任务
			try {
				BlockingQueue<Runnable> queue = ServiceHelp.mRequestAdPool.getQueue();

				if (queue != null) {
					Iterator<Runnable> iterator = queue.iterator();
					while (iterator.hasNext()) {
						Runnable task = iterator.next();
						LogUtil.i(TAG, "response finished. remove the get ad pool task");
						ServiceHelp.mRequestAdPool.remove(task);
					}
				}
			} catch (Exception ex) {
				LogUtil.e(TAG, ex);
			}
		}
	}

	/**
	 * Returns an empty string when adIds is absent or null, or when the text is not valid JSON.
	 */
	private String getRequstAdIds(String json) {
		String strRequestAdIds = "";
		try {
			JSONObject jObj = new JSONObject(json);
			if (jObj != null) {
				if (!jObj.isNull("adIds")) {
					strRequestAdIds = jObj.optString("adIds");
				}
			}
            return strRequestAdIds;
		} catch (JSONException ex) {
			LogUtil.e(TAG, ex);
		}
		return strRequestAdIds;
	}
}
