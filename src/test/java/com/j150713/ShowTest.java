/*
 * Covers the two ways ads are shown: the spot ad activity and the exit dialog. Each test starts
 * from ads fetched in setUp, sets show history or pictures on disk as needed, then checks the
 * views by id, the report requests (type 103) the server receives, and which service or activity
 * the SDK starts next. showSpot runs loadShowData and builds the SpotActivity from the intent the
 * SDK started; awaitReport polls until the report with a given action arrives. The last test
 * covers opening a package that isn't installed and an icon that isn't a bitmap.
 */
package com.j150713;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.j150713.data.AppInfo;
import com.j150713.download.ImgMana;
import com.j150713.storage.DBOperator;
import com.j150713.storage.Preference;
import com.j150713.ui.ExitDialog;
import com.j150713.utils.AndroidUtil;
import com.j150713.utils.AppInfoUtil;
import com.j150713.utils.ImgLoad;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** The spot ad and the exit dialog, with their action reports, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ShowTest extends StandIns {

	@Before
	public void setUp() throws Exception {
		fetchAds();
	}

	/**
	 * Linear search of the received ads; null when the id is absent, which one test uses to see
	 * that an ad was dropped.
	 */
	private static AppInfo received(int appId) {
		for (AppInfo info : Preference.getReceivedAppInfos()) {
			if (info.getAppId() == appId) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Places the ad's picture where ImgMana looks for it, so the SDK finds it on disk without
	 * downloading.
	 */
	private static void putImageOnDisk(AppInfo info) throws Exception {
		File image = new File(ImgMana.getAppPhotoPath(info.getAppId(), info.getsImages()));
		image.getParentFile().mkdirs();
		Files.copy(new File("stubs/data/files/" + info.getsImages()).toPath(), image.toPath());
	}

	/**
	 * Polls for up to 10 seconds and returns the first report with that action.
	 */
	private JSONObject awaitReport(int action) throws InterruptedException {
		host.await("report " + action, 10, () -> findReport(action) != null);
		return findReport(action);
	}

	private JSONObject findReport(int action) {
		for (JSONObject report : Host.requests(server, 103)) {
			if (report.optInt("action") == action) {
				return report;
			}
		}
		return null;
	}

	private SpotActivity showSpot() throws InterruptedException {
		AndroidUtil.loadShowData(host.app, true, false);
		host.await("the spot activity", 10, () -> host.started(SpotActivity.class) != null);
		// The SDK only asks to start the activity; the test builds and sets it up from that intent
		// so its views exist.
		return Robolectric.buildActivity(SpotActivity.class, host.started(SpotActivity.class)).setup().get();
	}

	@Test
	public void spotAdDownloadsItsImageShowsItIsRecordedAndCloses() throws Exception {
		SpotActivity spot = showSpot();
		assertEquals(101, ClassUtil.fsInfo.getAppId());
		// No picture was on disk before, so showing the spot ad downloaded it.
		assertTrue(new File(ImgMana.getAppPhotoPath(101, "spot101.png")).exists());
		assertTrue(((ImageView) spot.findViewById(100001)).getDrawable() instanceof BitmapDrawable);
		JSONObject shown = awaitReport(1);
		assertEquals(101, shown.getInt("appId"));
		// Action 1 reports the showing; adType 1 here, against 2 for the exit dialog.
		assertEquals(1, shown.getInt("adType"));

		View close = spot.findViewById(100003);
		// The close button stays hidden until the close delay, 3 seconds from the fetched
		// settings, has passed on the main clock.
		assertEquals(View.INVISIBLE, close.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		assertTrue(spot.isFinishing());

		// shown within the space time: nothing more is shown or fetched
		AndroidUtil.loadShowData(host.app, true, false);
		// 101 was just shown and the space time has not passed, so the call starts no service.
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void spotTapRevealsTheButtonWhichDownloads() throws Exception {
		// 101 counts as shown and a space time of 0 lets the next ad show at once, so the spot
		// picks 102.
		Preference.appendShowIds("101");
		Preference.setAppOutShowSpaceTime(0);
		SpotActivity spot = showSpot();
		assertEquals(102, ClassUtil.fsInfo.getAppId());
		View button = spot.findViewById(100004);
		// A tap on the picture only reveals the button; the activity stays open.
		spot.findViewById(100001).performClick();
		assertEquals(View.VISIBLE, button.getVisibility());
		assertFalse(spot.isFinishing());

		button.performClick();
		assertTrue(spot.isFinishing());
		assertEquals("开始下载应用 [Word Puzzle],请稍后", Host.latestToast());
		// The button starts the download, closes the spot and sends an action 2 report for 102.
		assertEquals(102, awaitReport(2).getInt("appId"));
		host.await("the download", 20, () -> host.downNotificationText(102).equals("下载完成，请点击安装！"));
		assertTrue(DBOperator.getInstance(host.app).isTaskDone("app102.apk"));
		// a delay-install ad: no installer
		assertFalse(host.hasInstaller());
	}

	@Test
	public void loadShowDataShowsAnImageOnDiskAtOnceAndAsksForAdsWhenNoneIsLeft() throws Exception {
		// With 101's picture already on disk, loadShowData starts the show service with start_type
		// 4 straight away and picks 101.
		putImageOnDisk(received(101));
		AndroidUtil.loadShowData(host.app, true, false);
		Intent show = shadowOf(host.app).getNextStartedService();
		assertEquals(4, show.getIntExtra("start_type", 0));
		assertEquals(101, ClassUtil.fsInfo.getAppId());

		// Both ads shown and no space time left: getShowDataInfo finds none, so loadShowData
		// starts a fetch (start_type 1) with need_show set.
		Preference.appendShowIds("101");
		Preference.appendShowIds("102");
		Preference.setAppOutShowSpaceTime(0);
		assertNull(AppInfoUtil.getShowDataInfo());
		AndroidUtil.loadShowData(host.app, true, false);
		Intent fetch = shadowOf(host.app).getNextStartedService();
		assertEquals(1, fetch.getIntExtra("start_type", 0));
		assertTrue(fetch.getBooleanExtra("need_show", false));
	}

	/**
	 * Depth-first search of the view tree for the first Button whose text equals text; null if
	 * none.
	 */
	private static Button button(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return (Button) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = button(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void exitDialogShowsTheAdAndExitsOrCancels() throws Exception {
		AppInfo ad = received(101);
		putImageOnDisk(ad);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] exited = { false };
		// The listener records that the exit was chosen.
		ExitDialog dialog = new ExitDialog(activity, v -> exited[0] = true);

		dialog.show(ad);
		View image = dialog.findViewById(100007);
		assertTrue(image.isShown());
		JSONObject shown = awaitReport(1);
		assertEquals(101, shown.getInt("appId"));
		// The dialog reports its showing with action 1 and adType 2.
		assertEquals(2, shown.getInt("adType"));
		// Cancel closes the dialog and leaves the activity running.
		button(dialog.getWindow().getDecorView(), "取 消").performClick();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		// show(null) shows the dialog without the ad picture.
		dialog.show(null);
		assertFalse(image.isShown());
		button(dialog.getWindow().getDecorView(), "退 出").performClick();
		assertTrue(exited[0]);
		// Exit calls the listener and finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitDialogTapDropsAnInstalledAppsAdInsteadOfDownloading() throws Exception {
		AppInfo ad = received(101);
		putImageOnDisk(ad);
		PackageInfo installed = new PackageInfo();
		installed.packageName = ad.getAppPackage();
		// The ad's package is installed before the tap.
		shadowOf(host.app.getPackageManager()).installPackage(installed);
		ExitDialog dialog = new ExitDialog(Robolectric.buildActivity(Activity.class).setup().get(), null);

		dialog.show(ad);
		dialog.findViewById(100007).performClick();
		assertFalse(dialog.isShowing());
		// The tap closes the dialog and drops 101 from the received list, keeping 102, with no
		// toast, so no download started.
		assertNull(received(101));
		assertNotNull(received(102));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void anAppThatIsNotThereIsNotOpenedAndAnIconThatIsNoBitmapGivesNull() {
		// The package is not installed, so no activity starts.
		AndroidUtil.openApp("com.example.gone", host.app);
		assertNull(shadowOf(host.app).getNextStartedActivity());

		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.vectoricon";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = installed.packageName;
		installed.applicationInfo.icon = 1;
		shadowOf(host.app.getPackageManager()).installPackage(installed);
		// Icon resource 1 resolves to a ColorDrawable, which is not a bitmap, so getAppIcon gives
		// null.
		shadowOf(host.app.getPackageManager()).addDrawableResolution(installed.packageName, 1, new ColorDrawable(Color.BLUE));
		assertNull(ImgLoad.getAppIcon(host.app, installed.packageName));
	}
}
