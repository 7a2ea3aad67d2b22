/*
 * A serializable record of one app's download and install details: its name, image string,
 * version, package, file id, base URL, id, file size and several counters and flags. All state
 * sits in private fields that are reached only through the getters and setters. The exception is
 * tryDownloadTimesAdd, which bumps the retry count in place. Fields start at Java defaults, except
 * downloadType, which starts at -1. toString dumps every instance field for logging.
 */
package com.j150713.data;

import java.io.Serializable;

public class AppInfo  implements Serializable{
	 public static final int INSTALL_CANNOT_CLEARED = 1;
	 public static final int OPEN_NOT_INSTALL_OPT_FLAG = 2;
	 
	/**
	 * The fixed serialVersionUID keeps stored or transmitted instances readable after compatible
	 * field changes. Changing the value makes deserializing older data fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -6382105990053306764L;
	private String appName;
	private String sImages;
	private String version;
	private String appPackage;
	private String apkFileId;
	private String baseUrl;
	private int appId;
	private int filesize;
	private int openTimes;
	/**
	 * Starts at -1, not 0, so it stays -1 until setDownloadType is called.
	 */
	private int downloadType=-1;
	private int isFull=0;
	private boolean isDelayInstall=false;
	/**
	 * Changed only by setTryDownloadTimes and tryDownloadTimesAdd, and starts at 0.
	 */
	private int tryDownloadTimes;
	private boolean isSurportExit;
	
	public String getApkFileId() {
		return apkFileId;
	}
	public int getAppId() {
		return appId;
	}
	public String getAppName() {
		return appName;
	}
	public String getAppPackage() {
		return appPackage;
	}
	public String getBaseUrl() {
		return baseUrl;
	}
	public int getDownloadType() {
		return downloadType;
	}
	public int getFilesize() {
		return filesize;
	}
	public int getIsFull() {
		return isFull;
	}

	public int getOpenTimes() {
		return openTimes;
	}
	public int getTryDownloadTimes() {
		return tryDownloadTimes;
	}
	public String getVersion() {
		return version;
	}
	public String getsImages() {
		return sImages;
	}
	public boolean isDelayInstall() {
		return isDelayInstall;
	}
	public boolean isSurportExit() {
		return isSurportExit;
	}
	public void setApkFileId(String apkFileId) {
		this.apkFileId = apkFileId;
	}
	public void setAppId(int appId) {
		this.appId = appId;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	public void setDelayInstall(boolean isDelayInstall) {
		this.isDelayInstall = isDelayInstall;
	}
	public void setDownloadType(int downloadType) {
		this.downloadType = downloadType;
	}
	public void setFilesize(int filesize) {
		this.filesize = filesize;
	}
	public void setIsFull(int isFull) {
		this.isFull = isFull;
	}
	public void setOpenTimes(int openTimes) {
		this.openTimes = openTimes;
	}
	public void setSurportExit(boolean isSurportExit) {
		this.isSurportExit = isSurportExit;
	}
	public void setTryDownloadTimes(int tryDownloadTimes) {
		this.tryDownloadTimes = tryDownloadTimes;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public void setsImages(String sImages) {
		this.sImages = sImages;
	}
	/**
	 * Adds one to the retry count with no upper limit applied here. Three calls on a fresh
	 * instance make getTryDownloadTimes return 3.
	 */
	public void tryDownloadTimesAdd(){
		tryDownloadTimes++;
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AppInfo [appName=").append(appName)
				.append(", sImages=").append(sImages).append(", version=")
				.append(version).append(", appPackage=").append(appPackage)
				.append(", apkFileId=").append(apkFileId).append(", baseUrl=")
				.append(baseUrl).append(", appId=").append(appId)
				.append(", filesize=").append(filesize)
				.append(", openTimes=").append(openTimes)
				.append(", downloadType=").append(downloadType)
				.append(", isFull=").append(isFull).append(", isDelayInstall=")
				.append(isDelayInstall).append(", tryDownloadTimes=")
				.append(tryDownloadTimes).append(", isSurportExit=")
				.append(isSurportExit).append("]");
		return builder.toString();
	}
	
	
}
