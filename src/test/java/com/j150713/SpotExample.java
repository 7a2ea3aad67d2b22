/*
 * Runs the SDK's whole path as an embedding app would, printing each step: it starts the test ad
 * server from stubs/data/ads.json, initialises Preference and checks the manifest, fires the fetch
 * alarm until registration gives a uid, then calls loadShowData until the SDK starts SpotActivity.
 * It builds that activity, lets the close delay pass and draws its window into
 * target/spot-example.png. NATIVE graphics mode is what makes that drawing produce real pixels.
 * The server is stopped in finally whether or not a step fails.
 */
package com.j150713;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.j150713.storage.Preference;
import com.j150713.utils.AndroidUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import stub.StandInServer;

/**
 * The start: an app that embeds the SDK, run against the stand-in servers until the spot ad is on screen,
 * whose picture is written to target/spot-example.png. Run: mvn test -Dtest=SpotExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpotExample {

	/**
	 * Prints a step with a "== " prefix so it stands out among the SDK's log lines.
	 */
	private static void say(String what) {
		System.out.println("== " + what);
	}

	@Test
	public void showASpotAd() throws Exception {
		// Sends the SDK's android.util.Log output to the console alongside the steps.
		ShadowLog.stream = System.out;
		StandInServer server = new StandInServer(new File("stubs/data/ads.json")).start();
		try {
			// Built after the server starts; its constructor resets the SDK's singletons and
			// grants permissions and storage.
			Host host = new Host();
			Context app = host.app;
			say("app: Preference.init, checkValidManifest");
			Preference.init(app);
			// A null handler: the check gives its answer only as the return value.
			assertTrue(AndroidUtil.checkValidManifest(app, null));

			say("app: autoReceiveAd; Android: the alarm fires");
			AndroidUtil.autoReceiveAd(app);
			AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
			// Starting the alarm's saved intent stands for the alarm firing; with no uid yet, this
			// start registers.
			app.startService(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
			host.await("registration", 10, () -> Preference.getAppUid() > 0);
			say("registered, uid " + Preference.getAppUid());

			say("app: loadShowData(context, true, false)");
			// With a uid in place this call fetches the ads and asks to show one.
			AndroidUtil.loadShowData(app, true, false);
			host.await("the spot ad activity", 20, () -> host.started(SpotActivity.class) != null);
			Intent spot = host.started(SpotActivity.class);
			say("Android: starting " + spot.getComponent().getClassName() + " for " + ClassUtil.fsInfo.getAppName());
			Activity activity = Robolectric.buildActivity(SpotActivity.class, spot).setup().get();
			// Runs the main clock past the close delay so the close button is visible in the
			// picture.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Preference.getCloseDelayTime()));

			View screen = activity.getWindow().getDecorView();
			// The bitmap is the size of the laid-out window; the dark grey fill shows through any
			// transparent parts.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.DKGRAY);
			screen.draw(canvas);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect on it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			Files.write(Paths.get("target/spot-example.png"), png.toByteArray());
			assertNotNull(activity.findViewById(100001));
			say("the spot ad is up: target/spot-example.png");
		} finally {
			server.stop();
		}
	}
}
