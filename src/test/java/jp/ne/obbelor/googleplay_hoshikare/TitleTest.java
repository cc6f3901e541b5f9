/*
 * Robolectric tests of the Title activity against the local GameServer stub. Each test sets the
 * server's version line or text, launches the title screen through Start, idles until a state is
 * reached, then checks the screen, dialogs, started activities and services, preferences or the
 * server's logs. setUp reaches the stub's raw HttpServer by reflection so a test can add its own
 * /text.php handler. HttpServer picks the longest matching context, so that handler wins over the
 * stub's catch-all "/" one. The private helpers tap by dispatching touch events, read private
 * fields, draw one install-screen frame to learn where its button lies, and find the ad banner by
 * its "AD" text.
 */
package jp.ne.obbelor.googleplay_hoshikare;

import static jp.ne.obbelor.googleplay_hoshikare.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import api.example.GameServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.ne.obbelor.OggPlayer;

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
public class TitleTest {
	private GameServer _server;
	private HttpServer _http;

	@Before
	public void setUp() throws Exception {
		_server = Start.server();
		// The stub keeps its HttpServer in the private field _server; holding it lets tests create
		// and remove path contexts directly.
		_http = ReflectionHelpers.getField(_server, "_server");
		// Restores the current version line and the default text before each test, because several
		// tests below change the version.
		_server.version = "1,HOSHIKARE_ver01";
		_server.text = "ほしかれ\nテキスト\n";
		Start.host();
	}

	@After
	public void tearDown() {
		// removeContext throws IllegalArgumentException when /text.php has no context of its own,
		// as in every test that never called holdText or that removed it already; that case is
		// ignored.
		try {
			_http.removeContext("/text.php");
		} catch (IllegalArgumentException e) {
		}
	}

	private ActivityController<Title> launch() throws Exception {
		return Start.launch();
	}

	/**
	 * A down and an up at the same point make one full tap for whatever view lies under (x, y);
	 * both events use time 0 and meta state 0.
	 */
	private static void tap(Activity activity, float x, float y) {
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * The cast to T is unchecked, so a wrong expected type fails at the caller with
	 * ClassCastException.
	 */
	private static <T> T field(Object object, String name) {
		return ReflectionHelpers.getField(object, name);
	}

	/** Draws one frame of the install screen, as the surface would, and gives its button's area. */
	private static RectF drawnButton(AnimeView view) {
		// Calls the private draw(Canvas) of the view's _runnable on an off-screen 320 by 470 ARGB
		// bitmap, and reads the touch area only after that draw so it matches this frame.
		Object frame = field(view, "_runnable");
		ReflectionHelpers.callInstanceMethod(frame, "draw",
				ReflectionHelpers.ClassParameter.from(Canvas.class, new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888))));
		return view.getTouchNextArea();
	}

	private static View banner(Activity activity) {
		View banner = null;
		// Keeps the last touchable TextView whose text is exactly "AD"; the result is null when
		// there is none, so callers that use it then fail with NullPointerException.
		for (View v : activity.getWindow().getDecorView().getTouchables()) {
			if (v instanceof TextView && "AD".contentEquals(((TextView)v).getText())) {
				banner = v;
			}
		}
		return banner;
	}

	/**
	 * Window coordinates let views that sit in different parents be compared; index 1 is the y of
	 * the top edge.
	 */
	private static int top(View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return location[1];
	}

	private static TextView dialogText(int id) {
		// Looks in the most recently shown dialog only; with no dialog shown yet this throws
		// NullPointerException.
		return (TextView)ShadowDialog.getLatestDialog().findViewById(id);
	}

	/** A text reply that stops halfway until the latch opens, or that fails with 500. */
	private CountDownLatch holdText(final boolean fail) {
		final CountDownLatch latch = new CountDownLatch(1);
		// Registered on the raw server, so this handler answers /text.php in place of the stub's
		// text.
		_http.createContext("/text.php", exchange -> {
			byte[] half = new byte[2048];
			// With fail the reply is 500 and length -1, which means no body. Otherwise it is 200
			// with 4096 bytes announced, of which the first 2048 zero bytes go out before the
			// wait.
			exchange.sendResponseHeaders(fail ? 500 : 200, fail ? -1 : half.length * 2);
			if (!fail) {
				OutputStream out = exchange.getResponseBody();
				out.write(half);
				out.flush();
				try {
					// The wait is capped at 10 seconds, so a held reply still completes if the
					// test never counts the latch down.
					latch.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				out.write(half);
				out.close();
			}
			exchange.close();
		});
		return latch;
	}

	@Test
	public void versionCheckShowsTitleWithBgmPromptAndBanner() throws Exception {
		Title title = launch().get();
		// Start.waitsForTap reports when the version check has passed and the title waits for the
		// first tap.
		assertTrue(idleUntil(() -> Start.waitsForTap(title)));
		assertFalse(((android.app.ProgressDialog)field(title, "_progressDialog")).isShowing());
		OggPlayer bgm = field(title, "_bgm");
		assertTrue(bgm.isPlaying());
		assertTrue(Start.describe(title).contains("\"AD\""));
		View prompt = title.findViewById(R.id.title).findViewWithTag(102);
		// The prompt (tag 102) must end at or above the banner's top edge, so the banner never
		// covers it.
		assertTrue(top(prompt) + prompt.getHeight() <= top(banner(title)));
		ImageView back = (ImageView)title.findViewById(R.id.topImg);
		// An identity matrix and a width equal to the drawable's intrinsic width mean the
		// background image is shown unscaled.
		assertTrue(back.getImageMatrix().isIdentity());
		assertEquals(back.getWidth(), back.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void maintenanceGoesStraightToGameScreen() throws Exception {
		// A leading "2" in the version line marks maintenance, which skips the title and opens
		// Hoshikare directly.
		_server.version = "2,HOSHIKARE_ver01";
		Title title = launch().get();
		assertTrue(idleUntil(() -> title.isFinishing()));
		assertEquals(Hoshikare.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void otherVersionShowsUpdateDialogThatOpensMarket() throws Exception {
		// The version name differs from the one the app treats as current, so an update dialog
		// appears and its button opens the store page for the package.
		_server.version = "1,HOSHIKARE_ver02";
		Title title = launch().get();
		assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog));
		assertEquals("アップデート", dialogText(R.id.dialogTitle).getText().toString());
		assertEquals("更新", dialogText(R.id.dialogButton).getText().toString());
		dialogText(R.id.dialogButton).performClick();
		assertTrue(title.isFinishing());
		Intent market = shadowOf(title).getNextStartedActivity();
		assertEquals("market://details?id=jp.ne.obbelor.googleplay_hoshikare", market.getDataString());
	}

	@Test
	public void emptyReplyShowsRetryThatChecksAgain() throws Exception {
		// An empty version reply counts as a failed check and shows the retry dialog.
		_server.version = "";
		Title title = launch().get();
		assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog));
		assertEquals("通信に失敗しました", dialogText(R.id.dialogTitle).getText().toString());
		assertEquals("リトライ", dialogText(R.id.dialogButton).getText().toString());
		// The server is fixed before the retry is clicked, so the title reaching its tap wait
		// proves that retry runs the version check again.
		_server.version = "1,HOSHIKARE_ver01";
		dialogText(R.id.dialogButton).performClick();
		assertTrue(idleUntil(() -> Start.waitsForTap(title)));
	}

	@Test
	public void replyWithoutExtrasShowsRetry() throws Exception {
		Title title = launch().get();
		// A download-progress broadcast that carries no extras; the main looper is idled to
		// deliver it, and the failure dialog must appear.
		title.sendBroadcast(new Intent("DOWNLOAD_PROGRESS_ACTION"));
		shadowOf(title.getMainLooper()).idle();
		assertEquals("通信に失敗しました", dialogText(R.id.dialogTitle).getText().toString());
	}

	@Test
	public void firstLaunchDownloadsTextPagesThroughAndStartsGame() throws Exception {
		Title title = launch().get();
		assertTrue(idleUntil(() -> Start.waitsForTap(title)));
		tap(title, 100, 100);
		// The tap asks SEService to play the raw resource se_04, which is read back from the
		// started service intent.
		Intent voice = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(SEService.class.getName(), voice.getComponent().getClassName());
		assertEquals(title.getResources().getIdentifier("se_04", "raw", title.getPackageName()), voice.getIntExtra("resource", 0));
		View prompt = title.findViewById(R.id.title).findViewWithTag(102);
		assertEquals(View.INVISIBLE, prompt.getVisibility());
		assertEquals(View.INVISIBLE, title.findViewById(R.id.topImg).getVisibility());
		AnimeView anime = title.findViewById(R.id.animeView);
		// Right after the tap the animation shows the loading state; once _finFlg is set it turns
		// to the install pages.
		assertEquals(AnimeView.ANIME_STATE.ANIME_STATE_NOW_LOADING, field(anime, "_animeState"));
		assertTrue(idleUntil(() -> (Boolean)field(title, "_finFlg")));
		assertEquals(AnimeView.ANIME_STATE.ANIME_STATE_APP_DOWNLOAD, field(anime, "_animeState"));
		// The text must be saved unchanged as UTF-8 text.txt in the app's files directory.
		assertEquals(_server.text, new String(Files.readAllBytes(new File(title.getFilesDir(), "text.txt").toPath()), "UTF-8"));
		// FIRST_FLG is false after the first download, so later launches skip the install pages.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(title).getBoolean("FIRST_FLG", true));
		// On a first launch the title stays open on the install pages instead of moving on.
		assertFalse(title.isFinishing());

		// A tap off the button turns to the next install page.
		tap(title, 10, 10);
		// The page title moves from page 1 to "はじめに 2/8", showing that a tap outside the button
		// turns the page.
		assertTrue(idleUntil(() -> "はじめに 2/8".equals(field(anime, "_msgBoxTitle"))));

		assertTrue(idleUntil(() -> (Boolean)field(anime, "_downloadFin")));
		// Once the download is finished, the button in the drawn frame starts the game.
		RectF start = drawnButton(anime);
		tap(title, start.centerX(), start.centerY());
		assertTrue(title.isFinishing());
		assertEquals(Hoshikare.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void laterLaunchGoesOnByItselfWhenDone() throws Exception {
		// With FIRST_FLG already false there are no install pages, so the title opens the game by
		// itself once the download ends.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("FIRST_FLG", false).commit();
		Title title = launch().get();
		assertTrue(idleUntil(() -> Start.waitsForTap(title)));
		tap(title, 100, 100);
		assertTrue(idleUntil(() -> title.isFinishing()));
		assertEquals(Hoshikare.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelDuringDownloadGoesOnAndCallsGameScreen() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// DLCV_FLG 5 and DLCV_FLGLAST 3 are preset; after the cancel, DLCV_FLG must equal 3.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("FIRST_FLG", false)
				.putInt("DLCV_FLG", 5).putInt("DLCV_FLGLAST", 3).commit();
		// The game activity is created first so that Hoshikare.getWebview returns a WebView for
		// the callback checked below.
		ActivityController<Hoshikare> game = Robolectric.buildActivity(Hoshikare.class).create();
		// The held text reply stops halfway, which keeps the animation in APP_DOWNLOAD while the
		// cancel button is tapped.
		CountDownLatch held = holdText(false);
		Title title = launch().get();
		assertTrue(idleUntil(() -> Start.waitsForTap(title)));
		tap(title, 100, 100);
		AnimeView anime = title.findViewById(R.id.animeView);
		assertTrue(idleUntil(() -> field(anime, "_animeState") == AnimeView.ANIME_STATE.ANIME_STATE_APP_DOWNLOAD));
		RectF cancel = drawnButton(anime);
		tap(title, cancel.centerX(), cancel.centerY());
		// The reply is released only after the cancel, so the download ends after the user has
		// cancelled.
		held.countDown();
		assertTrue(idleUntil(() -> title.isFinishing()));
		WebView webview = Hoshikare.getWebview();
		assertEquals("javascript:webview_callback_saveDLCV(1,2,3)", shadowOf(webview).getLastLoadedUrl());
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("DLCV_FLG", 0));
		game.destroy();
	}

	@Test
	public void failedDownloadShowsRetryThatDownloadsAgain() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("FIRST_FLG", false).commit();
		// Every text download now fails with 500, so the tap leads to the failure dialog.
		holdText(true);
		Title title = launch().get();
		assertTrue(idleUntil(() -> Start.waitsForTap(title)));
		tap(title, 100, 100);
		assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog));
		assertEquals("通信に失敗しました", dialogText(R.id.dialogTitle).getText().toString());
		// With the override removed the stub answers the text normally, so the retry succeeds and
		// the title finishes.
		_http.removeContext("/text.php");
		dialogText(R.id.dialogButton).performClick();
		assertTrue(idleUntil(() -> title.isFinishing()));
	}

	@Test
	public void bgmFollowsPauseResumeAndUnlockWhileKeysAreSwallowed() throws Exception {
		ActivityController<Title> controller = launch();
		Title title = controller.get();
		assertTrue(idleUntil(() -> Start.waitsForTap(title)));
		OggPlayer first = field(title, "_bgm");
		// Pausing must stop the music; resuming must start a new OggPlayer rather than restart the
		// old one.
		controller.pause();
		assertFalse(first.isPlaying());
		controller.resume();
		OggPlayer second = field(title, "_bgm");
		assertTrue(second != first && second.isPlaying());

		controller.pause();
		// Restricted input mode stands for a locked screen, so resume must leave the music off.
		shadowOf((KeyguardManager)title.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		controller.resume();
		assertFalse(second.isPlaying());
		// ACTION_USER_PRESENT (the user unlocked the screen) must start another new player.
		title.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertTrue(idleUntil(() -> field(title, "_bgm") != second && ((OggPlayer)field(title, "_bgm")).isPlaying()));

		// Back and menu must be consumed (onKeyDown returns true) without finishing the title.
		assertTrue(title.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(title.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertFalse(title.isFinishing());
	}

	@Test
	public void bannerTouchAndInstallCommitPostTheirLog() throws Exception {
		Title title = launch().get();
		assertTrue(idleUntil(() -> Start.waitsForTap(title)));
		// Earlier Noah log entries from the launch are cleared so the final count covers only this
		// test's posts.
		_server.noahLog.clear();
		banner(title).performClick();
		assertTrue(idleUntil(() -> _server.noahLog.contains("CATEGORY_BANNER_TOUCH")));
		// onCommit with 900 must post CATEGORY_INSTALL_COMMIT.
		title.onCommit(900, "action");
		assertTrue(idleUntil(() -> _server.noahLog.contains("CATEGORY_INSTALL_COMMIT")));
		// Commit 901 and banner 903 must post nothing: after 300 ms for any background post to
		// land, the log still holds exactly the two entries above.
		title.onCommit(901, "action");
		title.onBanner(903);
		Thread.sleep(300);
		assertEquals(2, _server.noahLog.size());
	}
}
