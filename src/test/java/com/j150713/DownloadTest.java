/*
 * Drives the SDK's app download end to end under Robolectric against the test server, whose
 * throttle and failure status each test sets. Each test checks what the download leaves behind:
 * the per-range rows kept in DBOperator, the download notification text, the installer intent and
 * the bytes of the written apk. setUp fetches the ads first, so every test starts with a received
 * list whose first entry is app 101. Other tests cover giving up and retrying on a failing server,
 * pausing on a lost network and resuming, the report sent after an installed app is opened, and
 * the manifest check's messages.
 */
package com.j150713;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.j150713.data.AppInfo;
import com.j150713.download.AppMana;
import com.j150713.download.DownInfo;
import com.j150713.download.FileDown;
import com.j150713.download.ImgMana;
import com.j150713.storage.DBOperator;
import com.j150713.storage.Preference;
import com.j150713.ui.ExitDialog;
import com.j150713.utils.AndroidUtil;
import com.j150713.utils.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** App download, resume and failure, the activation report and the manifest check, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends StandIns {
	private DBOperator db;

	@Before
	public void setUp() throws Exception {
		// Taken after the Host built by the base class has cleared the DBOperator singleton, so
		// this instance is bound to this test's application.
		db = DBOperator.getInstance(host.app);
		fetchAds();
	}

	/**
	 * The first ad of the fetched list; the tests expect it to be app 101, "Sky Runner", with the
	 * file app101.apk.
	 */
	private static AppInfo ad101() {
		return Preference.getReceivedAppInfos().get(0);
	}


	/**
	 * Sums fileComplete over every range row of the url, giving the bytes written so far; 0 when
	 * no rows exist.
	 */
	private int completeSize(String url) {
		int size = 0;
		for (DownInfo row : db.getDownloadTaskInfo(url)) {
			size += row.fileComplete;
		}
		return size;
	}

	/**
	 * Compares the whole apk in the temp path with the server's copy under stubs/data/files, byte
	 * for byte, so a range written at the wrong offset fails here.
	 */
	private void assertApkIsTheServers(AppInfo ad) throws Exception {
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/" + ad.getApkFileId()).toPath()),
				Files.readAllBytes(new File(FileUtil.getTempApkFilePath(ad.getAppId(), ad.getApkFileId())).toPath()));
	}

	@Test
	public void appDownloadsInThreeRangesNotifiesAndInstallsThenTheDialogInstallsAgain() throws Exception {
		AppInfo ad = ad101();
		// Slows the server so the three range rows and the progress text can be seen before the
		// download ends.
		server.throttleMillis = 100;
		new AppMana(host.app).prepareDownloadData(ad, true, true, 2);
		assertEquals("开始下载应用 [Sky Runner],请稍后", Host.latestToast());
		host.await("three thread rows", 5, () -> db.getDownloadTaskInfo("app101.apk").size() == 3);
		// Three rows as start and end pairs: 98304 bytes split into three ranges of 32768, so 0 to
		// 32767, 32768 to 65535 and 65536 to 98303, ends inclusive.
		assertEquals(Arrays.asList(0, 32767, 32768, 65535, 65536, 98303), ranges("app101.apk"));
		host.await("progress", 10, () -> host.downNotificationText(101).startsWith("正在下载，已完成"));

		host.await("the installer", 20, host::hasInstaller);
		assertEquals("下载完成，请点击安装！", host.downNotificationText(101));
		// Once done, the task is recorded as complete and its range rows are gone.
		assertTrue(db.isTaskDone("app101.apk"));
		assertFalse(db.isDownloadInfo("app101.apk"));
		assertApkIsTheServers(ad);

		// downloaded whole: a second tap in the exit dialog installs instead of downloading
		host.activities.clear();
		// The dialog shows the ad's picture from disk, so it is copied into place first.
		File image = new File(ImgMana.getAppPhotoPath(101, "spot101.png"));
		image.getParentFile().mkdirs();
		Files.copy(new File("stubs/data/files/spot101.png").toPath(), image.toPath());
		ExitDialog dialog = new ExitDialog(Robolectric.buildActivity(Activity.class).setup().get(), null);
		dialog.show(ad);
		dialog.findViewById(100007).performClick();
		assertTrue(host.hasInstaller());
		// Leaves time for any report the tap sends to reach the server; every type 103 request
		// must then carry action 1, so the tap adds no report with another action.
		Thread.sleep(300);
		for (JSONObject report : Host.requests(server, 103)) {
			assertEquals(1, report.getInt("action"));
		}
	}

	@Test
	public void aServerThatKeepsFailingIsGivenUpAfterThirtyFailuresAndTheRetryFinishes() throws Exception {
		AppInfo ad = ad101();
		// Every range request now answers 503, so each check fails all three ranges.
		server.rangeFailStatus = 503;
		new AppMana(host.app).prepareDownloadData(ad, false, true, 2);
		// three failing ranges a check, one check every 3 seconds: the thirtieth failure comes at about 30 seconds
		host.await("the retry", 45, () -> ad.getTryDownloadTimes() > 0);
		// Exactly one retry: the download is given up once and started again, not repeatedly.
		assertEquals(1, ad.getTryDownloadTimes());
		server.rangeFailStatus = 0;
		host.await("the download", 20, () -> host.downNotificationText(101).equals("下载完成，请点击安装！"));
		// Still one after the retry finishes, so a successful run does not count as another try.
		assertEquals(1, ad.getTryDownloadTimes());
		assertApkIsTheServers(ad);
	}

	@Test
	public void progressOfAFileOverTwentyOneMegabytesIsRight() {
		AppInfo ad = ad101();
		DownInfo row = new DownInfo(ad);
		// 25000000 of 30000000 is 0.833, so the expected progress is 83. The size is picked so
		// that 25000000 × 100 = 2,500,000,000 passes int's maximum of 2,147,483,647; any file
		// above about 21.47 MB reaches that, hence the test's name.
		row.fileSize = 30000000;
		row.endPos = 29999999;
		row.fileComplete = 25000000;
		db.addDownloadTaskInfo(new ArrayList<DownInfo>(Arrays.asList(row)));
		FileDown fileDown = new FileDown(host.app, null, ad);
		// initDownloadData reads the row just stored, so the progress comes from the database and
		// not from a download.
		assertTrue(fileDown.initDownloadData());
		assertEquals(83, fileDown.getDownProgress());
	}

	@Test
	public void pausingARunningDownloadEndsItsChecks() throws Exception {
		// Half a second per part keeps the download running long enough to pause it mid-way.
		server.throttleMillis = 500;
		FileDown fileDown = new FileDown(host.app, null, ad101());
		assertTrue(fileDown.initDownloadData());
		// download() runs on its own thread so the test can pause it while it blocks.
		Thread downloading = new Thread(fileDown::download);
		downloading.start();
		host.await("the download", 5, fileDown::isDownloading);
		fileDown.pause();
		// pause must make download() return within 8 seconds; a thread still alive means its
		// checks went on.
		downloading.join(8000);
		assertFalse(downloading.isAlive());
	}

	/**
	 * Flattens the url's rows into start, end pairs in the order the database returns them.
	 */
	private List<Integer> ranges(String url) {
		List<Integer> ranges = new ArrayList<Integer>();
		for (DownInfo row : db.getDownloadTaskInfo(url)) {
			ranges.add(row.startPos);
			ranges.add(row.endPos);
		}
		return ranges;
	}

	@Test
	public void lostNetworkRetriesThenPausesAndATapResumesFromTheRows() throws Exception {
		AppInfo ad = ad101();
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network: the SDK should see the network as lost.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// one 4 KB part of each range an attempt: four attempts leave the download part-way
		server.throttleMillis = 5000;
		AppMana appMana = new AppMana(host.app);
		appMana.prepareDownloadData(ad, false, true, 2);

		host.await("the paused notification", 25, () -> host.downNotificationText(101).equals("网络异常，下载暂停"));
		// Three retries before the pause.
		assertEquals(3, ad.getTryDownloadTimes());
		int done = completeSize("app101.apk");
		// Some bytes are kept but not all 98304, so the resume below must continue from the stored
		// rows.
		assertTrue("part-way: " + done, done > 0 && done < 98304);

		// The network comes back as mobile and the server runs at full speed for the resume.
		shadowOf(connectivity).setActiveNetworkInfo(connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
		server.throttleMillis = 0;
		// The second call finds the rows of the paused download, so the toast differs from the
		// first start's and the finished file must still match the server's.
		appMana.prepareDownloadData(ad, true, true, 2);
		assertEquals("继续下载应用 [Sky Runner]", Host.latestToast());
		host.await("the download", 20, () -> host.downNotificationText(101).equals("下载完成，请点击安装！"));
		assertApkIsTheServers(ad);
	}

	@Test
	public void anInstalledRunningAppIsOpenedMarkedActiveAndReported() throws Exception {
		// openTimes 1 makes this completed task one that the SDK is to open once installed.
		DownInfo done = new DownInfo(ad101());
		done.openTimes = 1;
		db.addCompleteTask(done);
		ComponentName main = new ComponentName("com.example.skyrunner", "com.example.skyrunner.Main");
		PackageInfo installed = new PackageInfo();
		installed.packageName = main.getPackageName();
		// The package is installed with a launcher activity and is the top of the running tasks,
		// so the SDK finds it both installed and running.
		shadowOf(host.app.getPackageManager()).installPackage(installed);
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = main;
		task.baseActivity = main;
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));

		Intent intent = new Intent().putExtra("package", main.getPackageName()).putExtra("apkfileid", "app101.apk").putExtra("app_id", 101);
		AndroidUtil.sendActivedCmd(host.app, intent);
		// Sending the command starts the app's launcher activity at once.
		assertEquals(main.getPackageName(), shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());

		host.await("the activation report", 10, () -> !Host.requests(server, 103).isEmpty());
		JSONObject report = Host.requests(server, 103).get(0);
		// A report with action 6 for app 101, and the completed row is marked as reported with one
		// activation.
		assertEquals(6, report.getInt("action"));
		assertEquals(101, report.getInt("appId"));
		DownInfo row = db.getCompleteTaskInfoByUrl("app101.apk");
		assertEquals(1, row.isRepActived);
		assertEquals(1, row.activedCount);
		// reported once, though five checks are scheduled
		Thread.sleep(8500);
		host.step();
		assertEquals(1, Host.requests(server, 103).size());
	}

	@Test
	public void manifestCheckNamesTheMissingServiceOrActivity() throws Exception {
		final List<String> errors = new ArrayList<String>();
		// Messages queue on the main looper and are handled only at the idle below, so errors
		// fills in order of the failing calls.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				assertEquals(10046, msg.what);
				errors.add((String) msg.obj);
			}
		};
		// With everything declared the check passes and sends nothing, which the two-entry list
		// below confirms.
		assertTrue(AndroidUtil.checkValidManifest(host.app, handler));

		// Only the activity is missing now, so the first message names it.
		shadowOf(host.app.getPackageManager()).removeActivity(new ComponentName(host.app, SpotActivity.class));
		assertFalse(AndroidUtil.checkValidManifest(host.app, handler));
		// The activity stays missing as the service is removed; the expected list shows one
		// message per failing call, and with both missing the service is the one named.
		shadowOf(host.app.getPackageManager()).removeService(new ComponentName(host.app, SpotService.class));
		assertFalse(AndroidUtil.checkValidManifest(host.app, handler));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Manifest.xml 未配置activity: com.j150713.SpotActivity",
				"Manifest.xml 未配置service: com.j150713.SpotService"), errors);
	}
}
