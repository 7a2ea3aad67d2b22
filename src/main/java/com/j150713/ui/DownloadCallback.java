package com.j150713.ui;

/**
 * Receives the outcome of an app download, keyed by app ID.
 */
public interface DownloadCallback {
	
	/**
	 * @param appId 应用ID
	 * @param savePath 保存路径
	 */
	public void onSucceed(int appId, String savePath);
	/**
	 * @param appId 应用ID
	 * @param errorMsg 错误提示
	 */
	public void onFailed(int appId, String errorMsg);

}
