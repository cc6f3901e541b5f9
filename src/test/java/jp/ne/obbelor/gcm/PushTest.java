/*
 * Robolectric tests of push messaging against the test game server. Registration from the game
 * screen stores the id and version and posts the stored id again on a later call, while a reply
 * other than OK stores nothing. A missing Play services package shows an AlertDialog and posts
 * nothing. A received message becomes a notification that opens the game screen, unless title,
 * text or ticker is missing or the app is in front.
 */
package jp.ne.obbelor.gcm;

import static jp.ne.obbelor.googleplay_hoshikare.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import api.example.GameServer;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import jp.ne.obbelor.googleplay_hoshikare.GcmService;
import jp.ne.obbelor.googleplay_hoshikare.Hoshikare;
import jp.ne.obbelor.googleplay_hoshikare.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String REG_URL = "http://api.example/gcm_regist.php";
	private GameServer _server;
	private HttpServer _http;
	private ActivityController<Hoshikare> _game;
	private Context _app;

	@Before
	public void setUp() throws Exception {
		_server = Start.server();
		// Reads the server's private HttpServer so a test can put its own handler on the
		// registration path.
		_http = ReflectionHelpers.getField(_server, "_server");
		// The server lives across tests, so the list of posted ids is cleared before each one.
		_server.regIds.clear();
		Start.host();
		_app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (_game != null) {
			_game.destroy();
		}
		try {
			// HttpServer throws IllegalArgumentException when no such context exists, as after any
			// test that added none.
			_http.removeContext("/gcm_regist.php");
		} catch (IllegalArgumentException e) {
		}
	}

	/** The phone's part: Play services are installed. */
	private void installPlayServices() {
		// Installs a package under the Play services name so the game screen finds them present.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(_app.getPackageManager()).installPackage(gms);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(_app);
	}

	@Test
	public void gameScreenRegistersPostsAndStoresIdThenResendsIt() throws Exception {
		installPlayServices();
		_game = Robolectric.buildActivity(Hoshikare.class).create();
		// Idles the looper and runs started services until the id is stored, for up to ten
		// seconds.
		assertTrue(idleUntil(() -> prefs().contains("jp.ne.obbelor.gcm_reg_id")));
		String regId = prefs().getString("jp.ne.obbelor.gcm_reg_id", "");
		// The id is expected to begin with the sender id and a colon.
		assertTrue(regId.startsWith("GCM_SENDER_ID_PLACEHOLDER:"));
		assertEquals(Arrays.asList(regId), _server.regIds);
		assertEquals(1, prefs().getInt("jp.ne.obbelor.gcm_reg_ver", 0));

		// A second transmission with the same sender id posts the stored id again rather than a
		// new one.
		new GcmHelper(_game.get()).transmission("GCM_SENDER_ID_PLACEHOLDER", REG_URL, "agent");
		assertTrue(idleUntil(() -> _server.regIds.size() == 2));
		assertEquals(Arrays.asList(regId, regId), _server.regIds);
	}

	@Test
	public void replyOtherThanOkStoresNothing() throws Exception {
		installPlayServices();
		final AtomicInteger posts = new AtomicInteger();
		// Answers every registration post with NG and counts the posts.
		_http.createContext("/gcm_regist.php", exchange -> {
			byte[] body = "NG".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			posts.incrementAndGet();
		});
		_game = Robolectric.buildActivity(Hoshikare.class).create();
		assertTrue(idleUntil(() -> posts.get() == 1));
		// Waits past the post and idles once more, so a late write to the preferences would show
		// before the check.
		Thread.sleep(200);
		idleUntil(() -> true);
		assertFalse(prefs().contains("jp.ne.obbelor.gcm_reg_id"));
	}

	@Test
	public void missingPlayServicesShowsErrorAndSendsNothing() throws Exception {
		// No Play services package is installed in this test.
		_game = Robolectric.buildActivity(Hoshikare.class).create();
		idleUntil(() -> true);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Thread.sleep(200);
		assertTrue(_server.regIds.isEmpty());
	}

	private void setInFront(boolean front) {
		// Lists only this app's process, as foreground or background, for the in-front check.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.processName = _app.getPackageName();
		info.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager)_app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(info));
	}

	private Notification receive(String title, String text, String ticker, String id, int expectedId) throws Exception {
		// Sent as a GCM receive broadcast to this package, carrying title, text, ticker and id
		// extras.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(_app.getPackageName());
		message.putExtra("title", title).putExtra("text", text).putExtra("ticker", ticker).putExtra("id", id);
		_app.sendBroadcast(message);
		NotificationManager nm = (NotificationManager)_app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The result is ignored here; a notification that never came shows up as null in the
		// return.
		idleUntil(() -> shadowOf(nm).getNotification(expectedId) != null);
		Thread.sleep(100);
		return shadowOf(nm).getNotification(expectedId);
	}

	@Test
	public void messageShowsNotificationThatOpensGameScreen() throws Exception {
		setInFront(false);
		Notification n = receive("お知らせ", "新しいイベント", "ティッカー", "12", 12);
		assertEquals("お知らせ", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("新しいイベント", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("ティッカー", n.tickerText.toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Hoshikare.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("NotificationFlag", false));

		// Without an id extra the notification is expected under id 0.
		assertEquals("ID無し", receive("ID無し", "text", "ticker", null, 0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void noNotificationWithoutTitleTextTickerOrWhileInFront() throws Exception {
		setInFront(false);
		// Calls onRemoteNotification directly, skipping the broadcast and the receiver.
		GcmService service = Robolectric.setupService(GcmService.class);
		for (String missing : new String[] { "title", "text", "ticker" }) {
			Bundle extras = new Bundle();
			extras.putString("title", "title");
			extras.putString("text", "text");
			extras.putString("ticker", "ticker");
			// Each round drops one of the three fields, and then a complete message arrives while
			// the app is in front; none of the four may post a notification.
			extras.remove(missing);
			service.onRemoteNotification(extras);
		}
		setInFront(true);
		Bundle extras = new Bundle();
		extras.putString("title", "title");
		extras.putString("text", "text");
		extras.putString("ticker", "ticker");
		service.onRemoteNotification(extras);
		assertEquals(0, shadowOf((NotificationManager)_app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
