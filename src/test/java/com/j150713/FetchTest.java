/*
 * Covers how the SDK gets ads from the test ad server: registering for a uid before any fetch, the
 * fetch that stores settings and merges the received list, the retries when no ads come back, the
 * two-hourly alarm and the single-ad check. Tests set a uid of 5 up front to skip registration,
 * start the SDK through AndroidUtil commands or the alarm's saved intent, then poll with
 * host.await until Preference or the server's request log shows the result. The last test checks
 * that a refused connection returns null.
 */
package com.j150713;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.j150713.data.AppInfo;
import com.j150713.download.DownInfo;
import com.j150713.storage.DBOperator;
import com.j150713.storage.Preference;
import com.j150713.tcp.RequestAdRunnable;
import com.j150713.tcp.SendRequest;
import com.j150713.utils.AndroidUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;


/** Registration, fetching ads, the periodic fetch and verifying an ad, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class FetchTest extends StandIns {

	/**
	 * Joins the received app ids with spaces and trims the trailing one, e.g. "99 101 102"; empty
	 * when nothing is received.
	 */
	private static String receivedIds() {
		StringBuilder ids = new StringBuilder();
		for (AppInfo info : Preference.getReceivedAppInfos()) {
			ids.append(info.getAppId()).append(' ');
		}
		return ids.toString().trim();
	}

	private int requestsOfType(int type) {
		return Host.requests(server, type).size();
	}

	@Test
	public void registersFirstAndTheNextStartFetches() throws Exception {
		AndroidUtil.sendGetMessageCmd(host.app, false, false);
		// The first start with no uid only registers: no type 102 request goes out and the first
		// request carries the app key.
		host.await("a uid", 10, () -> Preference.getAppUid() > 0);
		assertEquals(0, requestsOfType(102));
		assertEquals("YOUR_TEST_APP_KEY", server.requests.get(0).getString("ak"));

		AndroidUtil.sendGetMessageCmd(host.app, false, false);
		host.await("ads", 10, () -> !Preference.getReceivedAppInfos().isEmpty());
		// The second start fetches, sending the uid registration gave.
		assertEquals(Preference.getAppUid(), server.requests.get(1).getInt("uid"));
	}

	@Test
	public void fetchStoresSettingsKeepsAdsWithPicturesOrBeingDownloadedAndDropsWithdrawnOnes() throws Exception {
		// A uid in place skips registration, so the first command fetches.
		Preference.setAppUid(5);
		ArrayList<AppInfo> received = new ArrayList<AppInfo>();
		for (int appId : new int[] { 99, 103 }) {
			AppInfo ad = new AppInfo();
			ad.setAppId(appId);
			ad.setApkFileId("app" + appId + ".apk");
			received.add(ad);
			// Both ads get a download row, so each counts as being downloaded before the fetch.
			DBOperator.getInstance(host.app).addDownloadTaskInfo(new ArrayList<DownInfo>(Arrays.asList(new DownInfo(ad))));
		}
		Preference.saveReceivedAppInfos(received);

		AndroidUtil.sendGetMessageCmd(host.app, false, false);
		// a full update keeps 99, being downloaded; 103 is withdrawn; 104 has no picture
		host.await("ads", 10, () -> receivedIds().equals("99 101 102"));
		// Settings from the server's data are stored in Preference.
		assertEquals(3, Preference.getCloseDelayTime());
		assertEquals(2, Preference.getSpotShowType());
		// no need_show: nothing is shown
		host.step();
		assertTrue(host.activities.isEmpty());
	}

	@Test
	public void noAdsAsksAgainAfterEightSecondsAtMostThreeTimes() throws Exception {
		File empty = File.createTempFile("ads", ".json");
		// A reply with settings but no apps, so every fetch comes back empty.
		Files.write(empty.toPath(), "{\"settings\": {}, \"apps\": []}".getBytes("UTF-8"));
		server.dataFile = empty;
		Preference.setAppUid(5);

		// The last argument is true here, unlike the other tests, and asks for the retrying fetch
		// this test follows.
		AndroidUtil.sendGetMessageCmd(host.app, false, true);
		for (int asked = 1; asked <= 3; asked++) {
			final int count = asked;
			// Waits until exactly count fetches have been made and the request pool has none
			// running, then advances the main clock 8 seconds to let the next retry come due.
			host.await("request " + count, 10, () -> requestsOfType(102) == count && ServiceHelp.mRequestAdPool.getActiveCount() == 0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		}
		// After three fetches one more wait and step must not bring a fourth.
		Thread.sleep(500);
		host.step();
		assertEquals(3, requestsOfType(102));
		// Empty replies do not add to the failure count.
		assertEquals(0, ServiceHelp.countReceiveAdFail);
	}

	@Test
	public void theAlarmFetchesWithoutShowing() throws Exception {
		Preference.setAppUid(5);
		AndroidUtil.autoReceiveAd(host.app);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// One repeating alarm, every 2 × 3600 × 1000 = 7,200,000 ms, two hours.
		assertEquals(2 * 3600 * 1000, alarm.interval);

		// Starting the alarm's saved intent stands for the alarm firing; step then delivers it to
		// SpotService.
		host.app.startService(shadowOf(alarm.operation).getSavedIntent());
		host.await("ads", 10, () -> receivedIds().equals("101 102"));
		Thread.sleep(300);
		host.step();
		assertTrue(host.activities.isEmpty());
		// Fetching from the alarm starts no activity and picks no ad to show.
		assertNull(ClassUtil.fsInfo);
	}

	@Test
	public void verifyAnswersLiveOrWithdrawnWithTheNextAd() throws Exception {
		Preference.setAppUid(5);
		final List<Message> got = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// 10034 messages are left out; only the answers to the two checks are kept, copied
				// because Message objects are recycled after handling.
				if (msg.what != 10034) {
					got.add(Message.obtain(msg));
				}
			}
		};
		// Each runnable runs on this thread with the id of the ad to check: 101 is in the server's
		// list, 103 is not.
		new RequestAdRunnable(host.app, handler, false, 101).run();
		new RequestAdRunnable(host.app, handler, false, 103).run();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(10040, got.get(0).what);
		// A live ad answers 10040 with its own id in arg1 and arg2.
		assertEquals(101, got.get(0).arg1);
		assertEquals(101, got.get(0).arg2);
		Message withdrawn = got.get(1);
		assertEquals(10041, withdrawn.what);
		assertEquals(103, withdrawn.getData().getInt("bundle_check_app_id"));
		assertEquals(101, withdrawn.getData().getInt("bundle_next_app_id"));
		// A withdrawn ad answers 10041 with its id, the next ad to use, 101, and the requested ids
		// as a string.
		assertEquals("103", withdrawn.getData().getString("bundle_request_ad_ids"));
	}

	@Test
	public void aRefusedConnectionSendsNothingAndAnswersNull() throws Exception {
		int closedPort;
		// Binding port 0 picks a free port; closing the socket leaves nothing listening on it, so
		// the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// sendData returns null when it cannot connect.
		assertNull(new SendRequest("localhost", closedPort).sendData(new byte[] {0, 0, 0, 13}));
	}
}
