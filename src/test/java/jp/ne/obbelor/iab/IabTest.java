/*
 * Robolectric tests of in-app billing. The Hoshikare game screen's WebView hands iab-inapp: and
 * iab-subs: URLs to IabActivity, which works with the BillingService stub as the store and the
 * GameServer stub as the purchase checker. setUp resets the stub store to item1 (inapp) and sub1
 * (subs) and turns the shared IabManager's debug mode off. installStore makes the Play Store's
 * bind intent resolve to the stub, so tests that skip it run with no store at all. A purchase test
 * opens the game, builds IabActivity from the intent the game started for a result, waits until it
 * launches the store's intent sender, then feeds onActivityResult by reflection with
 * BillingService.buy()'s reply.
 */
package jp.ne.obbelor.iab;

import static jp.ne.obbelor.googleplay_hoshikare.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import api.example.GameServer;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.IInAppBillingService;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class IabTest {
	/**
	 * The page the game screen loads, and the base of every loadUrl the stub server returns.
	 */
	private static final String GAME_URL = "http://api.example/index.php";
	private GameServer _server;
	private HttpServer _http;
	private IInAppBillingService _store;
	private ActivityController<Hoshikare> _game;

	@Before
	public void setUp() throws Exception {
		_server = Start.server();
		_http = ReflectionHelpers.getField(_server, "_server");
		Start.host();
		BillingService.reset();
		// Prices are in micros: 120000000 is 120 JPY and 500000000 is 500 JPY.
		BillingService.addProduct("item1", "inapp", 120000000, "JPY");
		BillingService.addProduct("sub1", "subs", 500000000, "JPY");
		// IabManager.commonInstance is shared by all tests, and the debug-mode test turns debug
		// mode on, so it is reset here.
		IabManager.commonInstance().setDebugMode(false);
	}

	@After
	public void tearDown() {
		if (_game != null) {
			// The game goes through pause, stop and destroy so that it tears down as a real
			// activity would.
			_game.pause().stop().destroy();
		}
		try {
			// The same ignored IllegalArgumentException as in TitleTest, for tests that never
			// override conf_inapp.php.
			_http.removeContext("/iab/conf_inapp.php");
		} catch (IllegalArgumentException e) {
		}
	}

	/** The phone's part: the Play Store's billing service is installed and binds. */
	private void installStore() {
		Application app = RuntimeEnvironment.getApplication();
		// The intent the app uses to bind the store, limited to the store's package.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = BillingService.class.getName();
		// Lets the package manager resolve the bind intent to a service, so the store counts as
		// installed.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		BillingService service = Robolectric.setupService(BillingService.class);
		// A bindService with this intent connects to the stub's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", BillingService.class.getName()), service.onBind(bind));
		// The same binder, wrapped as the AIDL interface, so the test can call the store directly
		// as the app does.
		_store = IInAppBillingService.Stub.asInterface(service.onBind(bind));
	}

	private Hoshikare openGame() throws Exception {
		_game = Robolectric.buildActivity(Hoshikare.class).setup();
		idleUntil(() -> true);
		return _game.get();
	}

	/** A purchase that the store holds, paid with the given payload. */
	private void own(String productId, String payload) throws Exception {
		// API version 3; the type is always inapp here, and buy() then pays for this product under
		// the given payload.
		_store.getBuyIntent(3, "jp.ne.obbelor.googleplay_hoshikare", productId, "inapp", payload);
		BillingService.buy();
	}

	private IabActivity purchase(String productId, String scheme) throws Exception {
		WebView webview = Hoshikare.getWebview();
		// The WebView client must consume the scheme URL (return true) rather than load it.
		assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, scheme + productId));
		// IabActivity is built from the very intent the game started for a result, so it gets the
		// same productId, confUrl and type extras.
		Intent intent = shadowOf(_game.get()).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(IabActivity.class, intent).setup().get();
	}

	private static String errorTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog has been shown yet.
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	private static boolean waitsForStore(IabActivity iab) {
		// A recorded intent-sender request means IabActivity has opened the store's purchase
		// screen.
		return shadowOf(iab).getLastIntentSenderRequest() != null;
	}

	private static void storeAnswers(IabActivity iab, int resultCode, Intent data) {
		// onActivityResult is called by reflection with the request code IabActivity used, as the
		// store's screen would answer.
		ReflectionHelpers.callInstanceMethod(iab, "onActivityResult",
				ClassParameter.from(int.class, shadowOf(iab).getLastIntentSenderRequest().requestCode),
				ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data));
	}

	@Test
	public void gameScreenShowsGamePageAndHandsPurchaseSchemesToIab() throws Exception {
		installStore();
		Hoshikare game = openGame();
		WebView webview = Hoshikare.getWebview();
		// The WebView must be the first child of the content view.
		assertSame(webview, ((android.view.ViewGroup)game.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(GAME_URL, shadowOf(webview).getLastLoadedUrl());
		WebViewClient client = shadowOf(webview).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(webview, "iab-inapp:item1"));
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(IabManager.REQUEST_CODE, started.requestCode);
		assertEquals("item1", started.intent.getStringExtra("productId"));
		// The scheme's type selects the confirmation URL: inapp goes to conf_inapp.php and subs to
		// conf_subs.php.
		assertEquals("http://api.example/iab/conf_inapp.php", started.intent.getStringExtra("confUrl"));
		assertEquals("inapp", started.intent.getStringExtra("type"));
		assertTrue(client.shouldOverrideUrlLoading(webview, "iab-subs:sub1"));
		started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("http://api.example/iab/conf_subs.php", started.intent.getStringExtra("confUrl"));
		assertEquals("subs", started.intent.getStringExtra("type"));
		// Ordinary pages must not be consumed, so the WebView loads them itself.
		assertFalse(client.shouldOverrideUrlLoading(webview, "http://api.example/page.php"));

		// The activity result's loadUrl extra must be loaded into the WebView.
		shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("loadUrl", GAME_URL + "?item=sub1"));
		assertEquals(GAME_URL + "?item=sub1", shadowOf(webview).getLastLoadedUrl());

		// When a page finishes, the game's cookie for GAME_URL is stored in IabManager's
		// _sessionId.
		CookieManager.getInstance().setCookie(GAME_URL, "P=abc123");
		client.onPageFinished(webview, GAME_URL);
		assertEquals("P=abc123", ReflectionHelpers.getField(IabManager.commonInstance(), "_sessionId"));

		_game.pause().stop().destroy();
		_game = null;
		// Destroying the game must clear the static WebView.
		assertNull(Hoshikare.getWebview());
	}

	@Test
	public void managerSetsUpWithStoreOnlyAndConsumesPendingPurchasesTheServerGrants() throws Exception {
		openGame();
		// Without a store, getEnv is 0; with the store installed it becomes 7.
		assertEquals(0, IabManager.commonInstance().getEnv());
		_game.pause().stop().destroy();

		installStore();
		BillingService.addProduct("item2", "inapp", 100000000, "JPY");
		// The server knows only the payload "granted", so it grants item1 and answers NO for
		// item2's "unknown".
		_server.payloads.add("granted");
		own("item1", "granted");
		own("item2", "unknown");
		openGame();
		assertEquals(7, IabManager.commonInstance().getEnv());
		// Granted pending purchases are consumed on setup; after 300 ms item2, which was not
		// granted, must still be owned.
		assertTrue(idleUntil(() -> !BillingService.owns("item1")));
		Thread.sleep(300);
		assertTrue(BillingService.owns("item2"));
	}

	@Test
	public void boughtItemIsVerifiedConsumedTrackedAndReturnsItsUrl() throws Exception {
		installStore();
		openGame();
		IabActivity iab = purchase("item1", IabManager.SCHEME_KEYWORD_INAPP);
		assertTrue(idleUntil(() -> waitsForStore(iab)));
		ShadowLog.clear();
		// buy() pays under the payload that IabActivity got from create_payload.php, so the server
		// grants the purchase.
		storeAnswers(iab, Activity.RESULT_OK, BillingService.buy());
		assertTrue(idleUntil(() -> iab.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(iab).getResultCode());
		assertEquals(GAME_URL + "?item=item1", shadowOf(iab).getResultIntent().getStringExtra("loadUrl"));
		assertFalse(BillingService.owns("item1"));
		String log = ShadowLog.getLogs().toString();
		// The tracked revenue is micros divided by 1,000,000: 120000000 gives 120.0.
		assertTrue(log.contains("af_purchase") && log.contains("af_content_id=item1") && log.contains("af_revenue=120.0"));
		assertTrue(log.contains("trackPurchase {\"productId\":\"item1\""));
	}

	@Test
	public void ungrantedPurchaseReturnsUrlUnconsumedAndOwnedItemIsCheckedAgain() throws Exception {
		installStore();
		openGame();
		IabActivity iab = purchase("item1", IabManager.SCHEME_KEYWORD_INAPP);
		assertTrue(idleUntil(() -> waitsForStore(iab)));
		// With the issued payload cleared the server answers NO; the result is still OK with the
		// URL, but item1 stays owned.
		_server.payloads.clear();
		storeAnswers(iab, Activity.RESULT_OK, BillingService.buy());
		assertTrue(idleUntil(() -> iab.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(iab).getResultCode());
		assertTrue(BillingService.owns("item1"));

		// Already owned: the store answers 7, and the owned purchase goes to the server.
		IabActivity again = purchase("item1", IabManager.SCHEME_KEYWORD_INAPP);
		assertTrue(idleUntil(() -> again.isFinishing()));
		// No store screen opens for an item that is already owned.
		assertFalse(waitsForStore(again));
		assertEquals(GAME_URL + "?item=item1", shadowOf(again).getResultIntent().getStringExtra("loadUrl"));
	}

	@Test
	public void storeCancelDeletesPayloadAndCancels() throws Exception {
		installStore();
		openGame();
		// Cleared so that the count below covers only the payload created for this purchase.
		_server.payloads.clear();
		IabActivity iab = purchase("sub1", IabManager.SCHEME_KEYWORD_SUBS);
		assertTrue(idleUntil(() -> waitsForStore(iab)));
		assertEquals(1, _server.payloads.size());
		// A cancelled store screen with response code 1 must finish IabActivity at once as
		// cancelled.
		storeAnswers(iab, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertTrue(iab.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(iab).getResultCode());
		// The cancel must ask delete_payload.php to drop the payload.
		assertTrue(idleUntil(() -> _server.payloads.isEmpty()));
	}

	@Test
	public void errorsShowTheirCodes() throws Exception {
		openGame();
		// With no store bound, a purchase shows error 1004; its button finishes IabActivity as
		// cancelled.
		IabActivity notReady = purchase("item1", IabManager.SCHEME_KEYWORD_INAPP);
		assertEquals("エラーコード:1004", errorTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(() -> notReady.isFinishing()));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(notReady).getResultCode());
		_game.pause().stop().destroy();

		installStore();
		openGame();
		// "none" is not a product of the store, which gives error 1002.
		purchase("none", IabManager.SCHEME_KEYWORD_INAPP);
		assertTrue(idleUntil(() -> "エラーコード:1002".equals(errorTitle())));

		// The third URL points at a path the stub server answers with 404, which gives error 3001.
		IabManager.commonInstance().setUrls(null, null, "http://api.example/missing.php", null);
		purchase("item1", IabManager.SCHEME_KEYWORD_INAPP);
		assertTrue(idleUntil(() -> "エラーコード:3001".equals(errorTitle())));
	}

	@Test
	public void serverErrorShows2002AndDebugModeShowsTheReply() throws Exception {
		installStore();
		openGame();
		_http.createContext("/iab/conf_inapp.php", exchange -> {
			// A 202 reply with no body gives error 2002.
			exchange.sendResponseHeaders(202, -1);
			exchange.close();
		});
		IabActivity iab = purchase("item1", IabManager.SCHEME_KEYWORD_INAPP);
		assertTrue(idleUntil(() -> waitsForStore(iab)));
		storeAnswers(iab, Activity.RESULT_OK, BillingService.buy());
		assertTrue(idleUntil(() -> "エラーコード:2002".equals(errorTitle())));

		_http.removeContext("/iab/conf_inapp.php");
		_http.createContext("/iab/conf_inapp.php", exchange -> {
			byte[] body = "MAINTENANCE".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		IabManager.commonInstance().setDebugMode(true);
		// Reset clears any ownership left by the first purchase, so the store sells item1 again
		// instead of answering 7; the product is added back because reset clears products as well.
		BillingService.reset();
		BillingService.addProduct("item1", "inapp", 120000000, "JPY");
		IabActivity debug = purchase("item1", IabManager.SCHEME_KEYWORD_INAPP);
		assertTrue(idleUntil(() -> waitsForStore(debug)));
		storeAnswers(debug, Activity.RESULT_OK, BillingService.buy());
		// In debug mode the server's reply is shown in a TextView, the first child of the content
		// view, which must hold the raw reply and the word DebugMode.
		TextView view = (TextView)((android.view.ViewGroup)debug.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(idleUntil(() -> view.getText().toString().contains("MAINTENANCE")));
		assertTrue(view.getText().toString().contains("DebugMode"));
	}
}
