/*
 * Keeps download bookkeeping in two SQLite tables reached through one shared DBHelper.
 * yoo_is_download_info holds one row per download thread of a file, matched by file_url plus
 * thread_id; yoo_finish_download_info holds one row per finished file, with install and activation
 * counters. Callers get the single instance from getInstance, insert rows with addDownloadTaskInfo
 * or addCompleteTask (each insert path trims its table to the 300 newest _id values), then update,
 * query or delete rows by file_url or pack. The database methods catch and print their own
 * exceptions, so a failure shows up as a default return value rather than a throw.
 */
package com.j150713.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.j150713.download.DownInfo;
import com.j150713.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DBOperator {
	/**
	 * Lazily created single instance; set once by getInstance and never cleared, not even by
	 * closeDb.
	 */
	private static DBOperator fdbOperator = null;
	/**
	 * Static helper shared by every method; it is assigned only inside the private constructor, so
	 * it stays null until getInstance has run once.
	 */
	private static DBHelper dbHelper = null;
	private static final String TAG = "FsDBOperator";

	/**
	 * Private so that instances come only from getInstance, which builds the one DBHelper from the
	 * first Context it receives.
	 */
	private DBOperator(Context context) {
		dbHelper = new DBHelper(context);
	}

	/**
	 * Lazy creation with no locking. Only the Context from the call that creates the instance
	 * reaches DBHelper; later Context arguments are ignored.
	 */
	public static DBOperator getInstance(Context context) {
		if (fdbOperator == null) {
			fdbOperator = new DBOperator(context);
		}
		return fdbOperator;
	}

	// 只保留表中最新的300条记录
	public static void saveMaxOfNumNTableInfoMsg(SQLiteDatabase db, String tableName) {
		Cursor cursor = null;
		try {
			// Loads a cursor over every row and column only so that getCount can report the table
			// size.
			cursor = db.query(tableName, null, null, null, null, null, null);
			int maxNum = 300;
			// Trims only when the table holds more than 300 rows; at exactly 300 nothing is
			// deleted.
			if (cursor.getCount() > maxNum) {
				LogUtil.e(TAG, "delete the over max num " + tableName);
				// The subquery keeps the 300 highest _id values and deletes the rest. For example,
				// with _id 1 to 305 present, rows 1 to 5 are removed.
				db.delete(tableName, "_id not in (select _id from " + tableName + " order by _id desc limit "
						+ maxNum + ")", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Writes one thread row per non-null DownInfo in the list. file_url is taken from fileUrlId,
	 * which the update and query methods later match on.
	 */
	public void addDownloadTaskInfo(ArrayList<DownInfo> downList) {
		// Locks on this instance. No other method in this class takes the lock, so it only
		// serialises concurrent calls to this method.
		synchronized (this) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				for (DownInfo downInfo : downList) {
					if (downInfo != null) {
						ContentValues cvRes = new ContentValues();
						cvRes.put("app_id", downInfo.appId);
						cvRes.put("file_name", downInfo.fileName);
						cvRes.put("file_url", downInfo.fileUrlId);
						cvRes.put("file_path", downInfo.filePath);

						cvRes.put("file_size", downInfo.fileSize);
						cvRes.put("file_state", downInfo.fileState);
						cvRes.put("file_complete", downInfo.fileComplete);
						cvRes.put("file_type", downInfo.fileType);
						cvRes.put("start_pos", downInfo.startPos);
						cvRes.put("end_pos", downInfo.endPos);

						cvRes.put("thread_id", downInfo.threadId);
						// SQLiteDatabase.insert reports a failed insert by returning -1 rather
						// than throwing, and that return value is not checked here.
						db.insert("yoo_is_download_info", null, cvRes);
					}
					// Runs inside the loop, so the trim query executes once per list element, null
					// elements included. A list of n entries costs n count queries.
					saveMaxOfNumNTableInfoMsg(db, "yoo_is_download_info");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inserts one finished-file row without checking for an existing row with the same file_url.
	 * Two calls for one URL leave two rows; the by-url and by-package lookups then return
	 * whichever of them the cursor yields last.
	 */
	public void addCompleteTask(DownInfo downInfo) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			ContentValues cvRes = new ContentValues();
			cvRes.put("app_id", downInfo.appId);
			cvRes.put("file_name", downInfo.fileName);
			cvRes.put("pack", downInfo.appPackage);
			cvRes.put("file_url", downInfo.fileUrlId);
			cvRes.put("file_path", downInfo.filePath);

			cvRes.put("file_size", downInfo.fileSize);
			cvRes.put("file_type", downInfo.fileType);
			cvRes.put("is_inst", downInfo.isInstall);
			cvRes.put("try_inst", downInfo.tryInstall);
			cvRes.put("op_times", downInfo.openTimes);

			cvRes.put("act_count", downInfo.activedCount);
			cvRes.put("is_act", downInfo.isRepActived);
			cvRes.put("done_time", downInfo.doneTime);
			db.insert("yoo_finish_download_info", null, cvRes);
			saveMaxOfNumNTableInfoMsg(db, "yoo_finish_download_info");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets is_inst to 1 on every finished row with this URL. If no row matches, nothing changes
	 * and nothing reports it.
	 */
	public void setCompleteAppIsInstall(String fileUrl) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			ContentValues cvRes = new ContentValues();
			cvRes.put("is_inst", 1);
			db.update("yoo_finish_download_info", cvRes, "file_url=?", new String[] { fileUrl });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as setCompleteAppIsInstall, but it marks is_act with 1 on every matching
	 * finished row.
	 */
	public void setCompleteAppIsActive(String fileUrl) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			ContentValues cvRes = new ContentValues();
			cvRes.put("is_act", 1);
			db.update("yoo_finish_download_info", cvRes, "file_url=?", new String[] { fileUrl });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites act_count with the given value. The caller computes the new count; this method
	 * does not increment anything.
	 */
	public void updateCompleteAppActivedCount(String fileUrl, int activeCount) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			ContentValues cvRes = new ContentValues();
			cvRes.put("act_count", activeCount);
			db.update("yoo_finish_download_info", cvRes, "file_url=?", new String[] { fileUrl });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites try_inst. getAllNotInstallCompleteAppTasks stops returning a row once this value
	 * reaches 3.
	 */
	public void updateCompleteAppTryInstallCount(String fileUrl, int tryInstallCount) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			ContentValues cvRes = new ContentValues();
			cvRes.put("try_inst", tryInstallCount);
			db.update("yoo_finish_download_info", cvRes, "file_url=?", new String[] { fileUrl });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when at least one row was removed. It returns false both when nothing
	 * matched and when delete threw.
	 */
	public boolean deleteCompleteTaskByUrl(String fileUrl) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int deleteRows;
		try {
			deleteRows = db.delete("yoo_finish_download_info", "file_url=?", new String[] { fileUrl });
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (deleteRows > 0) {
			return true;
		}
		return false;
	}

	/**
	 * The loop only tests whether any row exists. One match or several both give true, and an
	 * exception leaves the result false.
	 */
	public boolean isTaskDone(String fileUrl) {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select app_id from yoo_finish_download_info where file_url=?", new String[] { fileUrl });
			while (cursor.moveToNext()) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	// 删除下载表中指定url的任务记录
	public void deleteDownloadTaskByUrl(String fileUrl) {
		// Removes every thread row of the URL at once, whatever its thread_id.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.delete("yoo_is_download_info", "file_url=?", new String[] { fileUrl });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always returns a new DownInfo, never null. If no row matches, its fields keep DownInfo's
	 * defaults. If several rows share the package, each one overwrites the previous, so the last
	 * row read wins.
	 */
	public DownInfo getCompleteTaskInfoByPackage(String appPackage) {
		DownInfo downInfo = new DownInfo();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("yoo_finish_download_info", null, "pack=?", new String[] { appPackage }, null, null, null);
			while (cursor.moveToNext()) {
				downInfo.setAppId(cursor.getInt(cursor.getColumnIndex("app_id")));
				downInfo.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
				downInfo.setAppPackage(cursor.getString(cursor.getColumnIndex("pack")));
				downInfo.setFileUrlId(cursor.getString(cursor.getColumnIndex("file_url")));
				downInfo.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));

				downInfo.setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
				downInfo.setFileType(cursor.getInt(cursor.getColumnIndex("file_type")));
				downInfo.setIsInstall(cursor.getInt(cursor.getColumnIndex("is_inst")));
				downInfo.setTryInstall(cursor.getInt(cursor.getColumnIndex("try_inst")));
				downInfo.setOpentTimes(cursor.getInt(cursor.getColumnIndex("op_times")));

				downInfo.setActivedCount(cursor.getInt(cursor.getColumnIndex("act_count")));
				downInfo.setIsRepActived(cursor.getInt(cursor.getColumnIndex("is_act")));
				downInfo.setDoneTime(cursor.getLong(cursor.getColumnIndex("done_time")));

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downInfo;
	}

	/**
	 * Same mapping as getCompleteTaskInfoByPackage but keyed on file_url. It also returns a
	 * default-filled object, not null, when nothing matches.
	 */
	public DownInfo getCompleteTaskInfoByUrl(String url) {
		DownInfo downInfo = new DownInfo();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("yoo_finish_download_info", null, "file_url=?", new String[] { url }, null, null, null);
			while (cursor.moveToNext()) {
				downInfo.setAppId(cursor.getInt(cursor.getColumnIndex("app_id")));
				downInfo.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
				downInfo.setAppPackage(cursor.getString(cursor.getColumnIndex("pack")));
				downInfo.setFileUrlId(cursor.getString(cursor.getColumnIndex("file_url")));
				downInfo.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));

				downInfo.setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
				downInfo.setFileType(cursor.getInt(cursor.getColumnIndex("file_type")));
				downInfo.setIsInstall(cursor.getInt(cursor.getColumnIndex("is_inst")));
				downInfo.setTryInstall(cursor.getInt(cursor.getColumnIndex("try_inst")));
				downInfo.setOpentTimes(cursor.getInt(cursor.getColumnIndex("op_times")));

				downInfo.setActivedCount(cursor.getInt(cursor.getColumnIndex("act_count")));
				downInfo.setIsRepActived(cursor.getInt(cursor.getColumnIndex("is_act")));
				downInfo.setDoneTime(cursor.getLong(cursor.getColumnIndex("done_time")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downInfo;
	}

	/**
	 * Collects finished rows with file_type 2, is_inst other than 1 and try_inst below 3, newest
	 * done_time first. For example, is_inst 0 with try_inst 2 is returned, while try_inst 3 is
	 * skipped.
	 */
	public List<DownInfo> getAllNotInstallCompleteAppTasks() {
		List<DownInfo> downList = new ArrayList<DownInfo>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		DownInfo downInfo = null;
		Cursor cursor = null;
		try {
			String[] args = new String[] { String.valueOf(2), String.valueOf(1) };
			// The two arguments fill the placeholders in order: 2 for file_type and 1 for is_inst.
			// The limit of 3 is written into the SQL text itself.
			cursor = db.query("yoo_finish_download_info", null, "file_type=? and is_inst!=? and try_inst <3 ", args, null, null, "done_time DESC");
			while (cursor.moveToNext()) {
				downInfo = new DownInfo();

				downInfo.setAppId(cursor.getInt(cursor.getColumnIndex("app_id")));
				downInfo.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
				downInfo.setAppPackage(cursor.getString(cursor.getColumnIndex("pack")));
				downInfo.setFileUrlId(cursor.getString(cursor.getColumnIndex("file_url")));
				downInfo.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));

				downInfo.setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
				downInfo.setFileType(cursor.getInt(cursor.getColumnIndex("file_type")));
				downInfo.setIsInstall(cursor.getInt(cursor.getColumnIndex("is_inst")));
				downInfo.setTryInstall(cursor.getInt(cursor.getColumnIndex("try_inst")));
				downInfo.setOpentTimes(cursor.getInt(cursor.getColumnIndex("op_times")));

				downInfo.setActivedCount(cursor.getInt(cursor.getColumnIndex("act_count")));
				downInfo.setIsRepActived(cursor.getInt(cursor.getColumnIndex("is_act")));
				downInfo.setDoneTime(cursor.getLong(cursor.getColumnIndex("done_time")));

				// A fresh DownInfo is created for each row, so the list entries never share state.
				downList.add(downInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downList;
	}

	/**
	 * Returns finished rows with file_type 2 where op_times is positive and act_count is still
	 * below it. For example, op_times 3 with act_count 1 is included; act_count 3 is not.
	 */
	public List<DownInfo> getAllNeedActiveCompleteAppTasks() {
		List<DownInfo> downList = new ArrayList<DownInfo>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		DownInfo downInfo = null;
		Cursor cursor = null;
		try {
			String[] args = new String[] { String.valueOf(2) };
			cursor = db.query("yoo_finish_download_info", null, "file_type=? and op_times>0 and act_count < op_times", args, null, null,
					"done_time DESC");
			while (cursor.moveToNext()) {
				downInfo = new DownInfo();

				downInfo.setAppId(cursor.getInt(cursor.getColumnIndex("app_id")));
				downInfo.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
				downInfo.setAppPackage(cursor.getString(cursor.getColumnIndex("pack")));
				downInfo.setFileUrlId(cursor.getString(cursor.getColumnIndex("file_url")));
				downInfo.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));

				downInfo.setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
				downInfo.setFileType(cursor.getInt(cursor.getColumnIndex("file_type")));
				downInfo.setIsInstall(cursor.getInt(cursor.getColumnIndex("is_inst")));
				downInfo.setTryInstall(cursor.getInt(cursor.getColumnIndex("try_inst")));
				downInfo.setOpentTimes(cursor.getInt(cursor.getColumnIndex("op_times")));

				downInfo.setActivedCount(cursor.getInt(cursor.getColumnIndex("act_count")));
				downInfo.setIsRepActived(cursor.getInt(cursor.getColumnIndex("is_act")));
				downInfo.setDoneTime(cursor.getLong(cursor.getColumnIndex("done_time")));

				downList.add(downInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downList;
	}

	/**
	 * 获取指定app的下载信息
	 */
	public ArrayList<DownInfo> getDownloadTaskInfo(String fileUrl) {
		// Builds one DownInfo per thread row of the URL, with its byte range and progress. The
		// result is an empty list when there are none or when the query fails. The package and the
		// finished-table counters are not read here.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList<DownInfo> downList = new ArrayList<DownInfo>();
		DownInfo downInfo = null;
		Cursor cursor = null;
		try {
			cursor = db.query("yoo_is_download_info", null, "file_url =?", new String[] { fileUrl }, null, null, null);
			while (cursor.moveToNext()) {
				downInfo = new DownInfo();

				downInfo.setAppId(cursor.getInt(cursor.getColumnIndex("app_id")));
				downInfo.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
				downInfo.setFileUrlId(cursor.getString(cursor.getColumnIndex("file_url")));
				downInfo.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));

				downInfo.setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
				downInfo.setFileState(cursor.getInt(cursor.getColumnIndex("file_state")));
				downInfo.setFileComplete(cursor.getInt(cursor.getColumnIndex("file_complete")));
				downInfo.setFileType(cursor.getInt(cursor.getColumnIndex("file_type")));
				downInfo.setStartPos(cursor.getInt(cursor.getColumnIndex("start_pos")));
				downInfo.setEndPos(cursor.getInt(cursor.getColumnIndex("end_pos")));
				downInfo.setThreadId(cursor.getInt(cursor.getColumnIndex("thread_id")));
				downList.add(downInfo);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downList;
	}

	/**
	 * update file size and range of each download thread
	 */
	public void updateTaskCompleteSize(ArrayList<DownInfo> downList) {
		// Rewrites file_size, start_pos and end_pos of each thread row, matched by fileUrlId and
		// threadId. threadId is passed as a string because selection arguments are strings. Each
		// element has its own try, so one failing update does not skip the rest.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		for (DownInfo downInfo : downList) {
			try {
				ContentValues cvRes = new ContentValues();
				cvRes.put("file_size", downInfo.fileSize);
				cvRes.put("start_pos", downInfo.startPos);
				cvRes.put("end_pos", downInfo.endPos);
				db.update("yoo_is_download_info", cvRes, "file_url=? and thread_id=?", new String[] { downInfo.fileUrlId, String.valueOf(downInfo.threadId) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Overload that writes only the file_complete progress of one thread row, matched by URL and
	 * thread id.
	 */
	public void updateTaskCompleteSize(int threadId, long complete_size, String file_url) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			ContentValues cvRes = new ContentValues();
			cvRes.put("file_complete", complete_size);
			db.update("yoo_is_download_info", cvRes, "file_url=? and thread_id=?", new String[] { file_url, String.valueOf(threadId) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the new state to every thread row of the URL, so all of a file's threads share one
	 * file_state.
	 */
	public void updateFileStateInfo(String file_url, int file_state) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			ContentValues cvRes = new ContentValues();
			cvRes.put("file_state", file_state);
			db.update("yoo_is_download_info", cvRes, "file_url=?", new String[] { file_url });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Groups thread rows with file_type 2 and file_state other than 4 by file_url. Rows (u1,t0),
	 * (u1,t1) and (u2,t0) become {u1:[t0,t1], u2:[t0]}. Lists follow cursor order, while the map's
	 * key order is unspecified.
	 */
	public HashMap<String, ArrayList<DownInfo>> getAllUnCompleteAppDownloadInfos() {
		HashMap<String, ArrayList<DownInfo>> downMap = new HashMap<String, ArrayList<DownInfo>>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList<DownInfo> downList = null;
		DownInfo downInfo = null;
		Cursor cursor = null;
		try {
			String[] args = new String[] { String.valueOf(2), String.valueOf(4) };
			cursor = db.query("yoo_is_download_info", null, "file_type=? and file_state!=? ", args, null, null, null);
			while (cursor.moveToNext()) {
				downInfo = new DownInfo();

				downInfo.setAppId(cursor.getInt(cursor.getColumnIndex("app_id")));
				downInfo.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
				downInfo.setFileUrlId(cursor.getString(cursor.getColumnIndex("file_url")));
				downInfo.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));

				downInfo.setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
				downInfo.setFileState(cursor.getInt(cursor.getColumnIndex("file_state")));
				downInfo.setFileComplete(cursor.getInt(cursor.getColumnIndex("file_complete")));
				downInfo.setFileType(cursor.getInt(cursor.getColumnIndex("file_type")));
				downInfo.setStartPos(cursor.getInt(cursor.getColumnIndex("start_pos")));
				downInfo.setEndPos(cursor.getInt(cursor.getColumnIndex("end_pos")));
				downInfo.setThreadId(cursor.getInt(cursor.getColumnIndex("thread_id")));

				// The first row for a URL creates that URL's list; later rows append to it.
				if (downMap.containsKey(downInfo.fileUrlId)) {
					downMap.get(downInfo.fileUrlId).add(downInfo);
				} else {
					downList = new ArrayList<DownInfo>();
					downList.add(downInfo);
					downMap.put(downInfo.fileUrlId, downList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downMap;
	}

	// 查询下载表中是否有数据
	public boolean isDownloadInfo(String fileUrl) {
		// Counts the thread rows for the URL and reports whether there is at least one.
		int count = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// 查询语句
		String sql = "select count(*)  from yoo_is_download_info where file_url=?";
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] { fileUrl });
			// count(*) always yields exactly one row, so moving to the first row and reading
			// column 0 gives the count. A URL with no rows gives 0.
			cursor.moveToFirst();
			// 结果
			count = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed query is treated as "no rows", so the method returns false.
			count = 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (count != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Closes the shared helper. The singleton stays in place, and a later getReadableDatabase or
	 * getWritableDatabase call on the helper opens the database again.
	 */
	public void closeDb() {
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

}
