package com.j150713;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.j150713.storage.DBOperator;
import com.j150713.storage.Preference;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stub.StandInServer;

/**
 * The host's part and Android's part around the SDK, for the tests and the example: the device facts a
 * phone has (permissions granted, free space), delivery of started services to SpotService, the started
 * activities, and the stand-in servers of stubs/.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	/** Activities the SDK started, in order (not yet delivered). */
	public final List<Intent> activities = new ArrayList<Intent>();
	private ServiceController<SpotService> mService;
	private int mStartId;

	public Host() throws Exception {
		// one SDK per test: the singletons of the last test held the last test's application
		Field dbOperator = DBOperator.class.getDeclaredField("fdbOperator");
		dbOperator.setAccessible(true);
		dbOperator.set(null, null);
		ClassUtil.fsInfo = null;
		ServiceHelp.countReceiveAdFail = 0;
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File external = Environment.getExternalStorageDirectory();
		external.mkdirs();
		ShadowStatFs.registerStats(external, 100000, 100000, 100000);
		Preference.init(app);
	}

	/** Runs what is due on the main looper, delivers started services to SpotService, keeps started activities. */
	public void step() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (mService == null) {
				mService = Robolectric.buildService(SpotService.class).create();
			}
			mService.withIntent(intent).startCommand(0, ++mStartId);
			shadowOf(Looper.getMainLooper()).idle();
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			activities.add(intent);
		}
	}

	/** Steps, with the clock running, until the condition holds; fails after the given seconds. */
	public void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The requests of this type that the stand-in ad server received. */
	public static List<JSONObject> requests(StandInServer server, int type) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject request : new ArrayList<JSONObject>(server.requests)) {
			if (request.optInt("type") == type) {
				found.add(request);
			}
		}
		return found;
	}

	/** The text of the app's download notification, or "". */
	public String downNotificationText(int appId) {
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("down", appId);
		return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Whether the SDK started the package installer. */
	public boolean hasInstaller() {
		step();
		for (Intent intent : activities) {
			if (Intent.ACTION_VIEW.equals(intent.getAction()) && "application/vnd.android.package-archive".equals(intent.getType())) {
				return true;
			}
		}
		return false;
	}

	/** The text of the SDK's last toast. */
	public static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
	}

	/** The last started activity of this class, or null. */
	public Intent started(Class<?> cls) {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (activities.get(i).getComponent() != null && activities.get(i).getComponent().getClassName().equals(cls.getName())) {
				return activities.get(i);
			}
		}
		return null;
	}
}
