/*
 * Downloads one file over HTTP into a local path, split into byte ranges that worker threads fetch
 * in parallel, with each range's progress stored through the database operator so a later run can
 * resume. Callers run initDownloadData first: it either asks the server for the length, splits the
 * ranges and presizes the file, or rebuilds the ranges from stored rows. download() then blocks
 * its calling thread, starts a worker per unfinished range and polls every three seconds,
 * restarting failed ranges. Workers and the poller share mState, the done counter and
 * mDownloadInfo, and results go out as Handler messages.
 */
package com.j150713.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.j150713.data.AppInfo;
import com.j150713.storage.DBOperator;
import com.j150713.storage.Preference;
import com.j150713.ui.DownloadCallback;
import com.j150713.utils.AndroidUtil;
import com.j150713.utils.FileUtil;
import com.j150713.utils.LogUtil;
import com.j150713.utils.NotiUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileDown {
	private static final String TAG = "FsFileDown";
	private Context mContext; 
	public AppInfo mAppInfo;
	/**
	 * One slot per index of mDownInfos; a slot stays null when that range was already complete.
	 */
	private DownloadThread []mDownloadThreads;
	private ArrayList<DownInfo> mDownInfos; 
	private Handler mHandler; 
	private DBOperator mDBOper; 
	private DownInfo mDownloadInfo; 
	//下载线程个数
	private int mThreadCount;
	/**
	 * Content length from the server, or the largest stored fileSize when resuming; download()
	 * refuses to start while it is zero or less.
	 */
	private int mFileSize;
	/**
	 * Ranges known to be finished, counted both in download() and in threadDone().
	 */
	private int mDoneThreadCount;
	private String mFileId,mDownUrl,mBaseUrl;
	/**
	 * Set by the lifecycle methods below: 1 reset, 2 started, 3 pause, 4 done, 5 initialized, 6
	 * init net error; workers read it to stop on 3.
	 */
	private int mState; 
	private boolean mIsNormal; 
	/**
	 * Ends the polling loop in download(); mIsNeedThreadStop makes each worker return after its
	 * current read.
	 */
	private boolean mIsNeedStop; 
	private boolean mIsNeedThreadStop;
	private int bufferSize;
	private String mSavePath; 
	/**
	 * Counts failed worker runs across all ranges and is never reset, so 30 failures in total end
	 * the task.
	 */
	private int mTryDownloadFailTimes;
	
	/**
	 * A positive value selects the image path for messages and completion; the AppInfo
	 * constructors leave it at 0.
	 */
	private int mAppId; 
	private int mUid;  
	private DownloadCallback mDownloadCallback;
	private int mGetSizeFailCount;
	public boolean isInitReturn;  
	private boolean mIsShowNotifycation;
	private int lastProgress;

	
	/**
	 * Image mode: one range saved under the app photo path, with mAppInfo left null and completion
	 * reported through the callback.
	 */
	public FileDown(Context context , Handler handler, int appId, String baseUrl, String fileId, DownloadCallback callback){
		mState = 1;
		mIsNormal = true;
		mIsNeedStop = false;
		mIsNeedThreadStop = false;
		mUid = 0;
		mGetSizeFailCount = 0;
		mThreadCount = 0;
		mDoneThreadCount = 0;
		bufferSize = 1024*16;
		mDownInfos = new ArrayList<DownInfo>(mThreadCount);
		mTryDownloadFailTimes = 0; 
		isInitReturn = false;
		mIsShowNotifycation =  true;
		lastProgress = 0;
		mContext = context;
		mHandler = handler;
		mAppId = appId;
		mBaseUrl = baseUrl;
		mFileId = fileId; 
		mSavePath = ImgMana.getAppPhotoPath(mAppId, mFileId); 
		mDBOper = DBOperator.getInstance(mContext); 
		mDownloadCallback = callback;
		mDownloadInfo = new DownInfo(mAppId, mFileId, mSavePath);
	    mThreadCount = 1;
	    Preference.init(mContext);
	    mUid = Preference.getAppUid();
	}

	/**
	 * APK mode: three ranges saved to a temporary APK path, with progress notifications shown.
	 */
	public FileDown(Context context, Handler handler, AppInfo appInfo) {
		mState = 1;
		mIsNormal = true;
		mIsNeedStop = false;
		mIsNeedThreadStop = false;
		mUid = 0;
		mGetSizeFailCount = 0;
		mThreadCount = 0;
		mDoneThreadCount = 0;
		bufferSize = 1024*16;
		mDownInfos = new ArrayList<DownInfo>(mThreadCount);
		mTryDownloadFailTimes = 0; 
		isInitReturn = false;
		mIsShowNotifycation =  true;
		lastProgress = 0;
		mContext = context;
		mHandler = handler;
		mAppInfo = appInfo;
		mFileId = mAppInfo.getApkFileId();
		mBaseUrl = mAppInfo.getBaseUrl(); 
		mSavePath = FileUtil.getTempApkFilePath(mAppInfo.getAppId(), mFileId);
		mDBOper = DBOperator.getInstance(mContext); 
		mDownloadInfo = new DownInfo(mAppInfo);
	    mThreadCount = 3;
	    Preference.init(mContext);
	    mUid = Preference.getAppUid();
	}
	
	/**
	 * Same as the APK constructor, but the caller decides whether progress messages ask for a
	 * visible notification.
	 */
	public FileDown(Context context, Handler handler, AppInfo appInfo, boolean isShowNoti) {
		mState = 1;
		mIsNormal = true;
		mIsNeedStop = false;
		mIsNeedThreadStop = false;
		mUid = 0;
		mGetSizeFailCount = 0;
		mThreadCount = 0;
		mDoneThreadCount = 0;
		bufferSize = 1024*16;
		mDownInfos = new ArrayList<DownInfo>(mThreadCount);
		mTryDownloadFailTimes = 0; 
		isInitReturn = false;
		mIsShowNotifycation =  true;
		lastProgress = 0;
		mContext = context;
		mHandler = handler;
		mAppInfo = appInfo;
		mFileId = mAppInfo.getApkFileId();
		
		mBaseUrl = mAppInfo.getBaseUrl(); 
		mSavePath = FileUtil.getTempApkFilePath(mAppInfo.getAppId(), mFileId);
		mDBOper = DBOperator.getInstance(mContext); 
		mDownloadInfo = new DownInfo(mAppInfo);
	    mThreadCount = 3;
	    Preference.init(mContext);
	    mUid = Preference.getAppUid();
	    mIsShowNotifycation = isShowNoti;
	}

	
	/**
	 * Presizes the file to mFileSize so each worker can seek straight to its own range and write
	 * there. Any failure clears mIsNormal, which makes initDownloadData return false and
	 * download() refuse to run.
	 */
	private void createLocalFile() {
		File file = null; 
		try{
			file = new File(mSavePath);
			if(!file.getParentFile().exists()){
				file.getParentFile().mkdirs();
			}
			if(!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			RandomAccessFile tmpAccessFile = new RandomAccessFile(file,"rwd");
			try {
				tmpAccessFile.setLength(mFileSize);
			} finally {
				tmpAccessFile.close();
			}
		}catch(Exception e){
			e.printStackTrace();
			mIsNormal = false;
		}
	}

	/**
	 * Drops the stored ranges for this file, cancels the notification and posts 10036. Errors are
	 * swallowed so cleanup cannot throw out of the download loop.
	 */
	private void deleteErrorThreadTask() {
		try {
			mDBOper.deleteDownloadTaskByUrl(mFileId);
			if (mAppInfo != null) {
				NotiUtil.cancleDownNoti(mContext, mAppInfo.getAppId());
			}
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 10036;
				msg.obj = mAppInfo;
				mHandler.sendMessage(msg);
			}
		} catch (Exception e1) {
			// 忽略清理时的异常
		}
	}

	/**
	 * Returns true only for a 200 or 206 reply with a positive length and enough free space;
	 * otherwise no ranges are built.
	 */
	private boolean getFileSizeByNetwork() {
		boolean result = false;
		HttpURLConnection conn = null;
		try{
			LogUtil.d(TAG,"download url is: " + mDownUrl);
			URL url = new URL(mDownUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);     //从服务器获取数据大小超时时间
			conn.setReadTimeout(8000);   //读取数据超时时间
			
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK
					|| responseCode == HttpURLConnection.HTTP_PARTIAL) {
				mFileSize = conn.getContentLength();
				mDownloadInfo.fileSize = mFileSize;
				if (mFileSize <= 0) {
				} else if (hasSpaceInSDCard()){
					// Example: 1000 bytes over 3 threads gives 333 per share, so the ranges are
					// 0-332 and 333-665, and the last range below takes 666-999 to absorb the
					// remainder.
					int downloadSpaceSize = mFileSize / mThreadCount;
					for (int i = 0; i < mThreadCount - 1; i++) {
						DownInfo tmpDownInfo = mDownloadInfo.clone();
						tmpDownInfo.threadId = i;
						tmpDownInfo.startPos = i * downloadSpaceSize;
						tmpDownInfo.endPos = (i + 1) * downloadSpaceSize - 1;
						mDownInfos.add(tmpDownInfo);
					}
					//=== 最后一个线程下载最后的全部数据
					DownInfo tmpDownInfo = mDownloadInfo.clone();
					tmpDownInfo.threadId = mThreadCount - 1;
					tmpDownInfo.startPos = (mThreadCount - 1) * downloadSpaceSize;
					tmpDownInfo.endPos = mFileSize - 1;
					mDownInfos.add(tmpDownInfo);
					if (mDBOper != null) {
						mDBOper.addDownloadTaskInfo(mDownInfos);
					}
					result = true;
				}
			}else{
				LogUtil.d(TAG, "http返回码不正确:" + responseCode);
			}
		}catch(Exception e){
			e.printStackTrace(); 
			LogUtil.w(TAG, "从服务器获取文件大小超时") ;
		}finally{
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}
		return result;
	}
	/**
	 * Walks header indexes until getHeaderField returns null; on HttpURLConnection index 0 is
	 * usually the status line, whose key is null.
	 */
	public static Map<String, String> getHttpResponseHeader(HttpURLConnection http) {
		Map<String, String> header = new LinkedHashMap<String, String>();
		for (int i = 0;; i++) {
		    String value = http.getHeaderField(i);
		    if (value == null) break;
		    header.put(http.getHeaderFieldKey(i), value);
		}
		return header;
	}
	/**
	 * Compares the whole file size with the free space at the external storage root.
	 */
	private boolean hasSpaceInSDCard() {
		boolean hasSpaceInSDCard = true;
		long freeSpaceSize = AndroidUtil.getFreeSpaceAtDirectory(
				Environment.getExternalStorageDirectory().getAbsolutePath()
				);
		if (mFileSize > freeSpaceSize){
			hasSpaceInSDCard = false;
		}
		return hasSpaceInSDCard;
	}
	private static void print(String msg) {
		LogUtil.i(TAG, msg);
	}

	public static void printResponseHeader(HttpURLConnection http) {
		Map<String, String> header = getHttpResponseHeader(http);
		for (Map.Entry<String, String> entry : header.entrySet()) {
		    // A null key, such as the status line, is printed without a prefix.
		    String key = entry.getKey() != null ? entry.getKey() + ":" : "";
		    print(key + entry.getValue());
		}
	}


	private void removeDownloaderInfo(String url) {
		mDBOper.deleteDownloadTaskByUrl(url);
		mDownInfos.clear();
	}

	/**
	 * Image mode posts 10014 with the file id. APK mode posts 10013 with the failure count in arg1
	 * and, in arg2, 1 for a worker retry limit or 0 for lost network.
	 */
	private void sendDownloadFailMessage(boolean isThreadDownFail) {
		Message msg = new Message();
		if(mAppId > 0){
			msg.what = 10014;
			msg.obj = mFileId; 
		}else{
			msg.what = 10013;
			msg.arg1 = mTryDownloadFailTimes;
			msg.obj = mAppInfo; 
			msg.arg2 = isThreadDownFail ? 1 : 0;
		}
		mHandler.sendMessage(msg);  
	}
	private void updateFileState(int state){
		mDBOper.updateFileStateInfo(mFileId,state);
	}
	
	/**
	 * Marks the task done without the 100% progress message, notifies the callback, then posts
	 * 10015 three seconds later.
	 */
	public void dealImgDownloadSuccess(){
		downloaderDone(true);
		if(mDownloadCallback!=null){
			mDownloadCallback.onSucceed(mAppId, mFileId);
		}
		if(mHandler!=null){
			Message msg = Message.obtain();
			msg.what = 10015;
			msg.obj  = mFileId;
			mHandler.sendMessageDelayed(msg, 3000);
		}
	}
	public void deleteDBInfo(String url) {
		mDBOper.deleteDownloadTaskByUrl(url);
		mDBOper.deleteCompleteTaskByUrl(url);
	}

	/**
	 * Records the task as complete with a timestamp, then removes its range rows and clears
	 * mDownInfos. It may run on a worker thread.
	 */
	private void downloaderDone(boolean nonotify) {
		mState = 4;
		if(mDownloadInfo != null){
			mDownloadInfo.doneTime = System.currentTimeMillis();
			mDownloadInfo.fileState = mState;
			mDBOper.addCompleteTask(mDownloadInfo);
			removeDownloaderInfo(mDownloadInfo.fileUrlId);
		}
		if(!nonotify){
			upDateNotiPresent(100);
		}
	}
	/**
	 * Blocks until the poll loop ends through completion, stopThreads(), pause(), lost network or
	 * the retry limit.
	 */
	public void download() {
		if (mDownloadInfo != null) {
			if (mState == 2) {
				LogUtil.d(TAG,"task is downloading ...") ;
				return;
			}
			if (!mIsNormal) {
				LogUtil.d(TAG," status is not normal ...") ;
				return;
			}
			if(mFileSize<=0){
				LogUtil.d(TAG,"get file size is invalid,over download") ;
				return ;
			}
			started();
			mDoneThreadCount = 0;
			mIsNeedThreadStop = false; 
			for (int i = 0; i < mDownInfos.size(); i++) {
				DownInfo downInfo = mDownInfos.get(i);
				try {
					// A range is finished once fileComplete exceeds its inclusive width. For 0-332
					// that means fileComplete 333 > 332.
					if (downInfo.fileComplete <= (downInfo.endPos - downInfo.startPos)) {
						mDownloadThreads[i] = new DownloadThread(downInfo);
						mDownloadThreads[i].start();
					} else {
						mDoneThreadCount++;  
						mDownloadThreads[i] = null;
					}
				} catch (Exception e) {
					deleteErrorThreadTask();
					e.printStackTrace();
				}
			}

			boolean notFinish = true;
			// Each pass resets notFinish, and any live, unfinished worker sets it again, so the
			// loop ends once every worker reports finished.
			while (notFinish && !mIsNeedStop && !isPause()) {
				try {
					Thread.sleep(3000);
					notFinish = false;
					for (int i = 0; i < mDownInfos.size(); i++) {
						// Network loss on any pass ends the whole download with fail message arg2
						// = 0.
						if (!AndroidUtil.isNetworkConnected(mContext)) {
							LogUtil.d(TAG, "the network is not connected, so return...");
							sendDownloadFailMessage(false); 
							return;
						}
						DownInfo downInfo = mDownInfos.get(i);

						if (downInfo != null && mDownloadThreads[i] != null
								&& !mDownloadThreads[i].isFinish()) {
							notFinish = true;
							LogUtil.d(TAG,"notFinish ...") ;
							// A worker sets -1 after an exception; it is restarted from the byte
							// count it reached, so written data is kept.
							if (mDownloadThreads[i].getDownLength() == -1) {
								LogUtil.d(TAG, "mDownloadThreads[i].getDownLength() == -1"); 
								mTryDownloadFailTimes++;
								LogUtil.w(TAG, "the download retry size is: " + mTryDownloadFailTimes);
								// The retry limit only ends the task when a Handler exists;
								// without one, failed ranges keep being restarted.
								if(mTryDownloadFailTimes >= 30 && mHandler != null ){ 
									sendDownloadFailMessage(true); 
									return;
								}else{
									downInfo.fileComplete = mDownloadThreads[i].getCompleteSize();
									if (downInfo.fileComplete <= (downInfo.endPos - downInfo.startPos)) {
										mDownloadThreads[i] = new DownloadThread(downInfo);
										mDownloadThreads[i].start();
									} else {
										mDownloadThreads[i] = null;
										if (threadDone()) {
											downloaderDone(false);
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					deleteErrorThreadTask();
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Zero progress is skipped, which is what getDownProgress returns when the percentage has not
	 * risen. Otherwise 10017 is posted one second later, with arg2 carrying the notification flag.
	 */
	public void upDateNotiPresent(int progress){
		if(mHandler!=null){
			if(progress>0){
				Message msg = Message.obtain();
				msg.what = 10017;
				msg.obj = mAppInfo;
				msg.arg1 = progress;
				msg.arg2 = mIsShowNotifycation? 1:0;
				mHandler.sendMessageDelayed(msg, 1000);
			}
		}
	}

	/**
	 * Synchronized so concurrent workers never lose an increment; it returns true when the count
	 * reaches mThreadCount.
	 */
	private synchronized boolean threadDone() {
		return ++mDoneThreadCount == mThreadCount;
	}

	public int getFileSize() {
		return mFileSize;
	}

	/**
	 * Must run before download(). It sizes the thread array from the current mThreadCount and
	 * rebuilds the URL from the base URL and file id.
	 */
	public boolean initDownloadData() {
		isInitReturn = false;
		mIsNormal = true;
	    mDownloadThreads = new DownloadThread[mThreadCount];
		mDownUrl = mBaseUrl + mFileId;
			// Counts as first when the database holds no range rows for this file id.
			if (isFirst(mFileId)) {
				if (getFileSizeByNetwork()) {
					mIsNormal = true;
					mState = 5;
					createLocalFile();
				} else {
					mIsNormal = false;
					//这里记录下获取文件大小的失败数据.
					mGetSizeFailCount++;
				}
			} else {
				//如果不是第一次下载,从数据库恢复下载信息
				getDownloaderInfoFromDB(mFileId);
			}
		isInitReturn = true;
		return mIsNormal;
	}
	
	public void initCompleteSize(){
		if (mDownloadInfo != null) {
			getDownloaderInfoFromDB(mDownloadInfo.fileUrlId);
		}	
	}

	/**
	 * Replaces the ranges with the stored rows and rebuilds the totals. For example, rows with
	 * 100, 50 and 0 bytes done, each with size 1000, give fileComplete 150, fileSize 1000 and
	 * three threads.
	 */
	private void getDownloaderInfoFromDB(String url) {
		if (mDBOper != null) {
			mDownInfos.clear(); 
			mDownInfos = mDBOper.getDownloadTaskInfo(url);
			mDownloadInfo.fileComplete = 0;
			mDownloadInfo.fileSize = 0;
			mThreadCount = mDownInfos.size();
			for(DownInfo info : mDownInfos){
				mDownloadInfo.fileComplete += info.fileComplete;
				if(info.fileSize>mDownloadInfo.fileSize){
					mDownloadInfo.fileSize = info.fileSize;
				}
			} 
			mFileSize = mDownloadInfo.fileSize;  
			mState = 5; 
		}
	}
	
	/**
	 * Example: 150 of 1000 bytes gives 15; if lastProgress is already 15 it returns 0. The long
	 * cast keeps fileComplete * 100 from overflowing an int.
	 */
	public int getDownProgress(){
		int rst = 0;
		if(mDownloadInfo.fileSize<1){
			rst = 0;
		}else{
			rst = (int)((long) mDownloadInfo.fileComplete * 100  /(mDownloadInfo.fileSize ));
			int dis = rst-lastProgress;
			if(dis<1){
				//进度没有增加时返回0,不更新通知
				return 0;
			}
			lastProgress = rst;
			if(rst>=100){
				if(rst>100){
					LogUtil.i(TAG, "download thread appear problem,complete percent invalid !!!");
				}
				//最多显示99%,完成时由downloaderDone通知100%
				rst = 99;
			}
		}
		return rst;
	}
	
	/**
	 * Sets both stop flags before interrupting; a worker blocked in read() sees the flag only
	 * after that read returns or times out.
	 */
	public void stopThreads() {
		if (mDownloadThreads != null) {
			mIsNeedStop = true;
			mIsNeedThreadStop = true;
			for (int i = 0; i < mDownloadThreads.length; i++) {
				if (mDownloadThreads[i] != null && mDownloadThreads[i].isAlive()) {
					mDownloadThreads[i].interrupt();
				}
			}
		}
	}

	/**
	 * Only writes the state to the database when asked; pause() and started() always do.
	 */
	public void reset(boolean updateDB) {
		mState = 1;
		if(updateDB){
			updateFileState(1);
		}	
	}

	public void pause() {
		mState = 3;
		updateFileState(3);
	}

	public void started(){
		mState = 2;
		updateFileState(2);
	}
	public boolean isInitNetError(){
		return mState == 6;
	}
	public void initNetError(){
		mState = 6;
	}
	public boolean isPause(){
		return mState == 3;
	}
	/**
	 * True while any worker thread is still alive, whatever mState says.
	 */
	public boolean isDownloading() {
		boolean isDownloading = false;
		if ((mDownloadThreads != null) && (mDownloadThreads.length > 0)) {
			for (int i = 0; i < mDownloadThreads.length; i++) {
				if (mDownloadThreads[i] != null && mDownloadThreads[i].isAlive()) {
					isDownloading = true;
				}
			}
		}
		return isDownloading;
	}
	public int getSizeFailCount(){
		return mGetSizeFailCount;
	}
	public boolean isFirst(String url) {
		boolean result = true;
		if (mDBOper.isDownloadInfo(url)) {
			result = false;
		}
		return result;
	}
	/**
	 * Fetches one byte range. completeSize counts bytes of this range already written, and
	 * downLength mirrors it but becomes -1 after an exception or -2 after a 416 reply.
	 */
	public class DownloadThread extends Thread {
		private int threadId;
		private long startPos;
		private long endPos;
		private int downLength;
		private boolean isFinish = false;
		private int completeSize;

		public int getCompleteSize() {
			return completeSize;
		}

		public DownloadThread(DownInfo downInfo) {
			this.threadId = downInfo.threadId;
			this.startPos = downInfo.startPos;
			this.endPos = downInfo.endPos;
			this.completeSize = downInfo.fileComplete;
			this.downLength = this.completeSize;
		}
		
		/**
		 * Runs only after an exception. HTTP 416 means the requested range cannot be satisfied, so
		 * the worker is marked -2 and 10024 is posted.
		 */
		private void checkResponseCode(HttpURLConnection conn) {
			if(conn!=null){
				try{
					if(conn.getResponseCode()==416){
						LogUtil.w(TAG,"==> response code is 416 !!!") ;
						downLength = -2;
						Message msg = new Message();
						msg.what = 10024;
						msg.obj = mAppInfo;
						mHandler.sendMessage(msg); 
					}
				}catch(IOException e){
					LogUtil.e(TAG, e);
				}
			}
		}

		public long getDownLength() {
			return downLength;
		}

		public boolean isFinish() {
			return isFinish;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			RandomAccessFile file = null;
			InputStream is = null;
			boolean allDone = false;
			try {
				if(mState==3){
					LogUtil.d(TAG,"pause download task") ;
					return;
				}
				URL url = new URL(mDownUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(30000);   
				conn.setReadTimeout(30000);
				conn.setRequestMethod("GET");   
				conn.setRequestProperty("User-Agent", "Android-Client_Spot_1.1.6_" + mUid);
				conn.setRequestProperty("Connection", "Keep-Alive");
				// With one thread no Range header is sent, so the server's whole body is written
				// from startPos + completeSize.
				if (mThreadCount > 1) {
					// Example resume: range 333-665 with 100 bytes done requests bytes=433-665.
					conn.setRequestProperty("range",("bytes=" + (startPos + completeSize) + "-" + endPos));
				}
				file = new RandomAccessFile(mSavePath, "rwd");
				file.seek(startPos + completeSize);
				is = conn.getInputStream();
				
				byte[] buffer = new byte[bufferSize];    
				int length = 0;
				while ((length = is.read(buffer)) != -1) {
					if(mIsNeedThreadStop){
						LogUtil.d(TAG,"run download thread is need stop status") ;
						return;
					}else if(mState==3){
						LogUtil.d(TAG,"pause download task") ;
						return;
					}
					file.write(buffer, 0, length);
					completeSize += length;
					downLength = completeSize;
					// Saves this range's progress after every buffer, so a later run can resume
					// from the last write.
					mDBOper.updateTaskCompleteSize(threadId, completeSize,
							mFileId);
					//只有apk下载(mAppId<=0)才更新通知进度
					if(mAppId<=0){
						// Workers share mDownloadInfo, so the total is updated under the FileDown
						// lock.
						synchronized (FileDown.this) {
							mDownloadInfo.fileComplete += length;
						}
						upDateNotiPresent(getDownProgress());
					}
				}
				// Reached only when the stream ends normally; an early return for stop or pause
				// leaves isFinish false.
				isFinish = true;
				allDone = threadDone();
			} catch (Exception e) {
				LogUtil.e(TAG, "下载时出现异常，Exception ==> ", e);
				downLength = -1;
				checkResponseCode(conn);
			} finally {
				try {
					if (is != null) {
						is.close();
					}
					if (file != null) {
						file.close();
					}
					if (conn != null) {
						conn.disconnect();
						conn = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			// Only the worker whose threadDone() call reached the thread count finishes the task,
			// and only after its file and connection are closed.
			if (allDone) {
				if (mAppId > 0) {
					dealImgDownloadSuccess();
				} else {
					downloaderDone(false);
				}
			}
		}

	}

}
