/*
 * A mutable record for one download row. It is either one thread's byte range of a file still in
 * progress, or a finished file with its install, open and activation counters. One constructor
 * fills the fields for an APK (fileType 2, with the path derived from appId and apkFileId). The
 * other fills them for an image (fileType 1, with a path given by the caller). clone makes a
 * shallow, field-by-field copy.
 */
package com.j150713.download;

import com.j150713.data.AppInfo;
import com.j150713.utils.FileUtil;

/**
 * 一条下载记录：下载线程的一段，或一个完成的文件
 */
public class DownInfo implements Cloneable {
	public int appId;
	public String fileName;
	public String fileUrlId;
	public String filePath;
	public int fileSize;
	public int fileState;
	public int fileComplete;
	/**
	 * 1 图片，2 应用
	 */
	public int fileType;
	/**
	 * startPos and endPos bound one thread's byte range. They are stored as int, which limits
	 * offsets to Integer.MAX_VALUE.
	 */
	public int startPos;
	public int endPos;
	public int threadId;
	public String appPackage;
	public int isInstall;
	public int tryInstall;
	public int openTimes;
	public int activedCount;
	public int isRepActived;
	public long doneTime;

	public DownInfo() {
	}

	/**
	 * 应用的下载记录
	 */
	public DownInfo(AppInfo appInfo) {
		appId = appInfo.getAppId();
		fileName = appInfo.getAppName();
		fileUrlId = appInfo.getApkFileId();
		// The path is built from appId and fileUrlId by the same method AppMana uses when a
		// download completes, so both point to the same file.
		filePath = FileUtil.getTempApkFilePath(appId, fileUrlId);
		fileSize = appInfo.getFilesize();
		fileType = 2;
		appPackage = appInfo.getAppPackage();
		openTimes = appInfo.getOpenTimes();
	}

	/**
	 * 图片的下载记录
	 */
	public DownInfo(int appId, String fileId, String savePath) {
		this.appId = appId;
		// For images, the file id serves as both the name and the URL id.
		fileName = fileId;
		fileUrlId = fileId;
		filePath = savePath;
		fileType = 1;
	}

	@Override
	public DownInfo clone() {
		try {
			// Object.clone copies every field. The strings are shared, and that is harmless
			// because they are immutable.
			return (DownInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen, because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setFileUrlId(String fileUrlId) {
		this.fileUrlId = fileUrlId;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
	public void setFileState(int fileState) {
		this.fileState = fileState;
	}
	public void setFileComplete(int fileComplete) {
		this.fileComplete = fileComplete;
	}
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}
	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}
	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}
	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}
	public void setIsInstall(int isInstall) {
		this.isInstall = isInstall;
	}
	public void setTryInstall(int tryInstall) {
		this.tryInstall = tryInstall;
	}
	public void setOpentTimes(int openTimes) {
		this.openTimes = openTimes;
	}
	public void setActivedCount(int activedCount) {
		this.activedCount = activedCount;
	}
	public void setIsRepActived(int isRepActived) {
		this.isRepActived = isRepActived;
	}
	public void setDoneTime(long doneTime) {
		this.doneTime = doneTime;
	}
}
