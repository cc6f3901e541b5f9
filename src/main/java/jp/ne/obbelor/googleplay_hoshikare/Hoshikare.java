/*
 * Shows the game as a WebView page from the server, with JavaScript on and a User-Agent that adds
 * the app name and version. Links starting with the in-app or subscription scheme start a purchase
 * through IabManager instead of loading. Each finished page hands its cookie to IabManager as the
 * session id, and a purchase result carrying loadUrl is loaded into the page. Creation also starts
 * GCM registration and makes the BGM, SE and voice SoundMng instances that the static getters
 * share. Static helpers read resources through Basic.Cipher_Decode, stage sounds for MediaPlayer
 * and keep a per-install UUID.
 */
package jp.ne.obbelor.googleplay_hoshikare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import jp.ne.obbelor.gcm.GcmHelper;
import jp.ne.obbelor.iab.IabManager;

/**
 * ゲーム画面
 */
public class Hoshikare extends Activity {
	public static final String SERVER_URL = "http://api.example/";
	private static final String GAME_URL = SERVER_URL + "index.php";
	private static final String GCM_SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";

	/**
	 * Static so other classes reach them through the getters; each onCreate replaces them, so they
	 * refer to the latest game screen.
	 */
	private static WebView _webview;
	private static int _dlState = 0;
	private static SoundMng _bgmMng;
	private static SoundMng _seMng;
	private static SoundMng _voiceMng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 通知から起動した場合もTitleのUser Agent(とネイティブライブラリ)を用意する
		if (Title._userAgent == null) {
			Title._userAgent = UserAgent(this, "");
		}
		// Default volumes are in tenths and are used until a volume is saved under the key: 3
		// gives 0.3.
		_bgmMng = new SoundMng(this, "BGMVol", 3);
		_seMng = new SoundMng(this, "SEVol", 5);
		_voiceMng = new SoundMng(this, "VoiceVol", 10);

		_webview = new WebView(this);
		_webview.getSettings().setJavaScriptEnabled(true);
		_webview.getSettings().setUserAgentString(UserAgent(this, _webview.getSettings().getUserAgentString()));
		_webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 課金スキーム
				for (String scheme : new String[] { IabManager.SCHEME_KEYWORD_INAPP, IabManager.SCHEME_KEYWORD_SUBS }) {
					if (url.startsWith(scheme)) {
						// Only the rest of the URL is passed on: for the scheme followed by item01
						// it is item01. Returning true keeps the WebView from loading the URL.
						IabManager.commonInstance().launchPurchaseFlow(Hoshikare.this, url.substring(scheme.length()), scheme);
						return true;
					}
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Null when the page has no cookie; the session id then stays as it was.
				String cookie = CookieManager.getInstance().getCookie(url);
				if (cookie != null) {
					IabManager.commonInstance().setSessionId(cookie);
				}
			}
		});
		setContentView(_webview);

		IabManager iab = IabManager.commonInstance();
		iab.initialize(this, Title._userAgent);
		iab.setUrls(SERVER_URL + "iab/conf_inapp.php", SERVER_URL + "iab/conf_subs.php",
				SERVER_URL + "iab/create_payload.php", SERVER_URL + "iab/delete_payload.php");

		new GcmHelper(this).transmission(GCM_SENDER_ID, SERVER_URL + "gcm_regist.php", Title._userAgent);

		// Loaded last, after the client and IabManager are set up, so the first page's links
		// already go through the client.
		_webview.loadUrl(GAME_URL);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IabManager.commonInstance().onResume();
		// playSound stops any current player first, so each resume restarts the BGM from the
		// beginning, looping.
		_bgmMng.playSound(R.raw.bgm_01, true);
	}

	@Override
	protected void onPause() {
		_bgmMng.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		IabManager.commonInstance().onDestroy();
		_seMng.stop();
		_voiceMng.stop();
		_webview = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 課金結果のURLを表示
		if (requestCode == IabManager.REQUEST_CODE && data != null && !TextUtils.isEmpty(data.getStringExtra("loadUrl"))) {
			_webview.loadUrl(data.getStringExtra("loadUrl"));
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static WebView getWebview() {
		return _webview;
	}

	public static int getDlState() {
		return _dlState;
	}

	public static void resetDlState() {
		_dlState = 0;
	}

	public static SoundMng getBGMMng() {
		return _bgmMng;
	}

	public static SoundMng getSEMng() {
		return _seMng;
	}

	public static SoundMng getVoiceMng() {
		return _voiceMng;
	}

	/**
	 * リソース(raw, drawable)を復号して読み込む
	 */
	public static byte[] readCipherResource(Context context, int resId) throws IOException {
		return readCipher(context.getResources().openRawResource(resId));
	}

	public static Bitmap readCipherBitmap(Context context, int resId) {
		try {
			byte[] data = readCipherResource(context, resId);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			return null;
		}
	}

	public static byte[] readCipherAsset(Context context, String fileName) {
		try {
			return readCipher(context.getAssets().open(fileName));
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] readCipher(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int read; (read = is.read(buf)) != -1;) {
				out.write(buf, 0, read);
			}
			return Basic.Cipher_Decode(out.toByteArray());
		} finally {
			is.close();
		}
	}

	/**
	 * 復号したサウンドをキャッシュファイル経由でMediaPlayerに用意する
	 */
	public static MediaPlayer createCipherSound(Context context, int resId) {
		try {
			// MediaPlayer is given a file path, so the decoded bytes go to one cache file per
			// resource id, rewritten on each call.
			File f = new File(context.getCacheDir(), "sound_" + resId);
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(readCipherResource(context, resId));
			fos.close();
			MediaPlayer mp = new MediaPlayer();
			mp.setDataSource(f.getAbsolutePath());
			// prepare runs synchronously; any IO failure along the way returns null instead of a
			// partly set up player.
			mp.prepare();
			return mp;
		} catch (IOException e) {
			return null;
		}
	}

	public static String UserAgent(Context context, String userAgent) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// With app_name App, version 1.2 and an empty userAgent, " App/1.2" trims to "App/1.2"; if
		// the package lookup fails, the string ends in a slash.
		return (userAgent + " " + context.getString(R.string.app_name) + "/" + version).trim();
	}

	public static String getUUID(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String uuid = sp.getString("UUID", "");
		// Empty means no UUID yet: the first call makes one and commits it synchronously, so every
		// later call returns the same value.
		if (uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			sp.edit().putString("UUID", uuid).commit();
		}
		return uuid;
	}
}
