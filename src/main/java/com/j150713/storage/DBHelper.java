/*
 * SQLite helper for the download database, version 1, which has two tables. yoo_is_download_info
 * holds one row per thread range of a file still in progress. yoo_finish_download_info holds one
 * row per finished file, with install, open and activation counters. The columns mirror the fields
 * of DownInfo.
 */
package com.j150713.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载记录数据库：进行中的下载线程表与已完成的下载表
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "yoo_download.db";
	private static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists yoo_is_download_info (_id integer primary key autoincrement, "
				+ "app_id integer, file_name text, file_url text, file_path text, file_size integer, "
				+ "file_state integer, file_complete integer, file_type integer, start_pos integer, "
				+ "end_pos integer, thread_id integer)");
		db.execSQL("create table if not exists yoo_finish_download_info (_id integer primary key autoincrement, "
				+ "app_id integer, file_name text, pack text, file_url text, file_path text, file_size integer, "
				+ "file_type integer, is_inst integer, try_inst integer, op_times integer, act_count integer, "
				+ "is_act integer, done_time integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops both tables, which discards every partial and finished download
		// record, and then recreates them.
		db.execSQL("drop table if exists yoo_is_download_info");
		db.execSQL("drop table if exists yoo_finish_download_info");
		onCreate(db);
	}
}
