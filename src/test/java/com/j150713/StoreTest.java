/*
 * Runs under Robolectric and checks three things: the per-thread and completed download rows kept
 * by DBOperator, the installed-app list and manifest permissions from LocalAppInfo, and
 * SimpleInfo's resend JSON. Each test builds a new Host, and its app context is the one passed to
 * DBOperator and LocalAppInfo.
 */
package com.j150713;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.j150713.data.LocalAppInfo;
import com.j150713.data.SimpleInfo;
import com.j150713.download.DownInfo;
import com.j150713.storage.DBOperator;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download-record store, the local apps list and permissions, the resend info JSON. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private Host host;
	private DBOperator db;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		db = DBOperator.getInstance(host.app);
	}

	/**
	 * Builds one thread's row of a split download. Start and end are inclusive, so ranges 0-149
	 * and 150-299 together cover the 300-byte fileSize.
	 */
	private static DownInfo thread(String url, int threadId, int start, int end) {
		DownInfo info = new DownInfo();
		info.appId = 7;
		info.fileUrlId = url;
		info.fileType = 2;
		info.fileSize = 300;
		info.threadId = threadId;
		info.startPos = start;
		info.endPos = end;
		return info;
	}

	@Test
	public void threadRowsAreAddedUpdatedAndGroupedByUrl() {
		db.addDownloadTaskInfo(new ArrayList<DownInfo>(Arrays.asList(thread("a.apk", 0, 0, 149), thread("a.apk", 1, 150, 299),
				thread("b.apk", 0, 0, 99))));
		assertTrue(db.isDownloadInfo("a.apk"));
		// The first argument picks thread id 1, so only that row gets 40 completed bytes, and
		// thread 0 stays at 0.
		db.updateTaskCompleteSize(1, 40, "a.apk");
		db.updateFileStateInfo("b.apk", 4);

		ArrayList<DownInfo> rows = db.getDownloadTaskInfo("a.apk");
		assertEquals(2, rows.size());
		// Rows come back in thread order, so index 1 is thread 1 with its 150-299 range.
		assertEquals(150, rows.get(1).startPos);
		assertEquals(299, rows.get(1).endPos);
		assertEquals(40, rows.get(1).fileComplete);
		assertEquals(0, rows.get(0).fileComplete);
		// b.apk is in state 4 (done), so only a.apk is unfinished
		assertEquals(Arrays.asList("a.apk"), new ArrayList<String>(db.getAllUnCompleteAppDownloadInfos().keySet()));
		assertEquals(2, db.getAllUnCompleteAppDownloadInfos().get("a.apk").size());

		// Deleting by url drops every thread row of a.apk at once.
		db.deleteDownloadTaskByUrl("a.apk");
		assertFalse(db.isDownloadInfo("a.apk"));
	}

	@Test
	public void completedRowsAreFoundAndLeaveTheInstallAndActiveListsByTheirCounts() {
		DownInfo done = thread("c.apk", 0, 0, 0);
		done.appPackage = "com.example.c";
		done.openTimes = 1;
		done.doneTime = 1000;
		db.addCompleteTask(done);

		assertTrue(db.isTaskDone("c.apk"));
		assertEquals("c.apk", db.getCompleteTaskInfoByPackage("com.example.c").fileUrlId);
		assertEquals(7, db.getCompleteTaskInfoByUrl("c.apk").appId);
		// An unknown url gives an empty record with appId 0 rather than null.
		assertEquals(0, db.getCompleteTaskInfoByUrl("none").appId);
		assertEquals(1, db.getAllNotInstallCompleteAppTasks().size());
		assertEquals(1, db.getAllNeedActiveCompleteAppTasks().size());

		// A try-install count of 3 takes c.apk off the not-installed list. The active list still
		// holds it until its actived count is set.
		db.updateCompleteAppTryInstallCount("c.apk", 3);
		assertEquals(0, db.getAllNotInstallCompleteAppTasks().size());
		db.updateCompleteAppActivedCount("c.apk", 1);
		assertEquals(0, db.getAllNeedActiveCompleteAppTasks().size());
		db.setCompleteAppIsActive("c.apk");
		assertEquals(1, db.getCompleteTaskInfoByUrl("c.apk").isRepActived);

		// The first delete finds the row; the second returns false because it is already gone.
		assertTrue(db.deleteCompleteTaskByUrl("c.apk"));
		assertFalse(db.deleteCompleteTaskByUrl("c.apk"));
	}

	@Test
	public void installedAtLeastOnceIsNoLongerNotInstalled() {
		DownInfo done = thread("d.apk", 0, 0, 0);
		db.addCompleteTask(done);
		// Marking the app installed takes it off the list without any try-install count being set.
		db.setCompleteAppIsInstall("d.apk");
		assertEquals(0, db.getAllNotInstallCompleteAppTasks().size());
	}

	@Test
	public void localAppsLeaveOutSystemAppsAndThisAppAndPermissionsComeFromTheManifest() {
		PackageInfo user = new PackageInfo();
		user.packageName = "com.example.user";
		user.versionName = "1.2";
		user.applicationInfo = new ApplicationInfo();
		PackageInfo system = new PackageInfo();
		system.packageName = "com.example.system";
		system.applicationInfo = new ApplicationInfo();
		system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		// The packages go into Robolectric's package manager. With false, getLocalExistApp leaves
		// out the FLAG_SYSTEM package; with true, it includes it.
		shadowOf(host.app.getPackageManager()).installPackage(user);
		shadowOf(host.app.getPackageManager()).installPackage(system);

		// Element 0 holds the package names as one text, so the test checks it with contains.
		String[] apps = LocalAppInfo.getLocalExistApp(host.app, false);
		assertTrue(apps[0], apps[0].contains("com.example.user"));
		assertFalse(apps[0].contains("com.example.system"));
		assertFalse(apps[0].contains("com.j150713"));
		assertTrue(LocalAppInfo.getLocalExistApp(host.app, true)[0].contains("com.example.system"));

		// GET_TASKS must be declared in the manifest that Robolectric loads for the test app.
		assertTrue(Arrays.asList(LocalAppInfo.getPemission(host.app)).contains("android.permission.GET_TASKS"));
	}

	@Test
	public void resendInfoRoundTripsAndMalformedTextGivesNull() {
		SimpleInfo info = new SimpleInfo();
		info.setResendInfoData(12, "com.example.a", "3.1");
		SimpleInfo back = SimpleInfo.getResendInfoFromJsonStr(info.toJsonString());
		assertEquals(12, back.app_Id);
		assertEquals("com.example.a", back.app_package);
		assertEquals("3.1", back.app_version);
		// Both truncated JSON and null input give null instead of throwing.
		assertNull(SimpleInfo.getResendInfoFromJsonStr("{app_id:"));
		assertNull(SimpleInfo.getResendInfoFromJsonStr(null));
	}
}
