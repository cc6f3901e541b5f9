/*
 * Runs the title screen. On creation it checks the version through DownloadService; the version
 * receiver either skips to the next screen, starts the music, touch prompt and banner, or asks the
 * user to update. A tap after an accepted check, or a nonzero download state reported by
 * Hoshikare, starts the "text" download. Its receiver drives the AnimeView progress and then moves
 * on to Hoshikare through nextActivity. Both downloads share downloadIntent, serviceConnection and
 * one broadcast action, and a set of boolean flags records which stage the screen has reached.
 */
package jp.ne.obbelor.googleplay_hoshikare;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Random;

import jp.ne.obbelor.OggPlayer;
import jp.ne.obbelor.sega_noah.SegaNoahActivity;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Most of the fields below are stage flags that are read across touch events, broadcast receivers
 * and lifecycle callbacks, all of which run on the main thread.
 */
public class Title extends SegaNoahActivity
{
	private final String			TAG						= "Title";

	private ImageView				_topImg;
	private AnimeView				_animeView;
	private DownloadService			downloadService;
	private Intent					downloadIntent;
	private TouchEffect				_touchEffect;
	/**
	 * The random welcome voice is picked from okaeri_01 up to okaeri_12.
	 */
	private final int				VOICE_MAX_NUM			= 12;
	/**
	 * Compared with the first comma-separated field of the version reply; a match goes straight to
	 * nextActivity.
	 */
	private final String			VER_CHECK_FLG_MAINTE	= "2";

	/**
	 * Holds the "now" value of the latest text progress broadcast, compared with "total" to decide
	 * completion.
	 */
	private int						_downloadNow			= 0;				// 前回と現在のDLデータサイズ経過

	/**
	 * Stays true until the version reply is accepted, so taps before then never start a download.
	 */
	private boolean					_tapFlg					= true;
	/**
	 * Set once the text download starts; it blocks a second start and tells onDestroy which
	 * receiver to release.
	 */
	private boolean					_download				= false;
	/**
	 * Read from the FIRST_FLG preference, which defaults to true, and read again when the version
	 * reply arrives.
	 */
	private boolean					_firstFlg				= false;
	/**
	 * Set when the text download finishes; a state-1 tap only proceeds while it is set, and clears
	 * it.
	 */
	private boolean					_finFlg					= false;
	/**
	 * Requests exactly one setAnime call once the version reply is in; the call may wait for the
	 * layout size.
	 */
	private boolean					_setAnimeFlg			= false;
	/**
	 * Makes the first progress broadcast switch the anime into download state only once.
	 */
	private boolean					_startAnimeFlg			= false;
	/**
	 * Both stay 0 until onWindowFocusChanged measures the layout, and setAnime waits for them.
	 */
	private int						_deviceWidth			= 0;
	private int						_deviceHeight			= 0;

	private boolean					_titleTouchFlg			= false;			// タイトルタッチまち表示
	/**
	 * When still false, the version receiver leaves the prompt views alone and the next focus
	 * change shows them.
	 */
	private boolean					_titleTouchSizeFlg		= false;			// タイトルタッチまち表示サイズ
	private final static int		TAG_TITLE_TOUCH_BG		= 101;				// タッチまち背景タグ
	private final static int		TAG_TITLE_TOUCH_MSG		= 102;				// タッチまちタグ

	static
	{
		// Runs once, when the class is first initialized, before any instance exists.
		System.loadLibrary("Exe");
	}

	/**
	 * Set to 0 by nextActivity and to 1 by nextActivityHikitugi just before Hoshikare starts.
	 */
	public static int				_nextStart;

	private OggPlayer _bgm; /* BGM再生管理 */
	/**
	 * Built in advance, by the version receiver or a tap, and started later by the tap handler.
	 */
	private Intent					_seIntent;							/* SE再生用サービス */
	private ProgressDialog			_progressDialog;					// ダウンロード中ダイアログ

	private ImageButton				_btnHikitsugi;

	/**
	 * Replaced with a new filter on every registration.
	 */
	private IntentFilter			_intentFilter;

	private textDownloadProgressBroadcastReceiver	_progressReceiver_text;
	private verDownloadProgressBroadcastReceiver	_progressReceiver_ver;
	
	/**
	 * The default user agent of a WebView; the log posts pass it to Hoshikare.UserAgent.
	 */
	private String					_userAgentTID;
	private String					_userAgentUID;
	
	/**
	 * Static, so it keeps its value after this activity finishes; it is set on every onCreate.
	 */
	public static String _userAgent;

	/**
	 * Must run after setContentView, or both lookups return null.
	 */
	private void findView()
	{
		_topImg = (ImageView)findViewById(R.id.topImg);
		_animeView = (AnimeView)findViewById(R.id.animeView);
	}

	/**
	 * Steps run in this order: set the wakeup bit, build the layout with two hidden, tagged prompt
	 * images, show it, scale the background, read the first-launch flag, start the version check,
	 * then call noahInit with the encoded UUID.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		HoshikareApplication app = (HoshikareApplication)getApplication();
		// Sets bit 0, which onDestroy toggles back with XOR.
		app._wakeup |= 1;
		_userAgent = Hoshikare.UserAgent(this, "");
		
		// 音量調整
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// コントロールとimageviewのタグ用意
		FrameLayout itemLayout = new FrameLayout(this);
		// With a parent given, inflate returns the FrameLayout itself, so the title RelativeLayout
		// is looked up inside it.
		View layout = getLayoutInflater().inflate(R.layout.title, itemLayout);
		RelativeLayout l = (RelativeLayout)layout.findViewById(R.id.title);
		// タッチまち下地
		ImageView iv = (ImageView) l.findViewWithTag(TAG_TITLE_TOUCH_BG);
		// The tag is an Integer, and findViewWithTag matches by equals, so the image is added only
		// when the layout lacks it.
		if (iv == null) {
			iv = new ImageView(this);
			iv.setTag(TAG_TITLE_TOUCH_BG);
			iv.setImageBitmap(Hoshikare.readCipherBitmap(this, R.drawable.title_touch_bg));
			l.addView(iv);
		}
		// The image stays hidden until onWindowFocusChanged sizes it and the version reply asks
		// for it to be shown.
		iv.setVisibility(View.GONE);
		// タッチまちテキスト
		iv = (ImageView) l.findViewWithTag(TAG_TITLE_TOUCH_MSG);
		if (iv == null) {
			iv = new ImageView(this);
			iv.setTag(TAG_TITLE_TOUCH_MSG);
			iv.setImageBitmap(Hoshikare.readCipherBitmap(this, R.drawable.title_touch));
			l.addView(iv);
		}
		iv.setVisibility(View.GONE);
		setContentView(layout);
		findView();
		// 背景画像読み込み
		Bitmap backBitmap = Hoshikare.readCipherBitmap(this, R.drawable.title_back);
		// A rate of 1 scales the bitmap to the full display width.
		Bitmap resizedBackBitmap = resizeBitmapToDisplaySize(this, backBitmap, 1F);
		_topImg.setImageBitmap(resizedBackBitmap);
		_bgm = null;
		_seIntent = null;

		// 初回起動かどうか
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		_firstFlg = sp.getBoolean("FIRST_FLG", true);
		
		// The check runs asynchronously, and its reply comes back later through
		// verDownloadProgressBroadcastReceiver.
		verCheck();
		
		_touchEffect			= (TouchEffect)findViewById(R.id.touchEffectTitle);
		
		// The WebView is created only to read its default user agent string.
		_userAgentTID = new WebView( this ).getSettings().getUserAgentString();
		_userAgentUID = Hoshikare.getUUID(this);
	    /*Noah初期化*/
		noahInit("APP_ID_PLACEHOLDER",
				"KEY_PLACEHOLDER",
				"OFFER_ID_PLACEHOLDER",
				Base64.encodeToString(Basic.Cipher_Encode(_userAgentUID.getBytes()), Base64.NO_WRAP),
				false);
	}
	/**
	 * Scales the prompt images from a 1136-pixel design height to the measured layout. Example: a
	 * height of 1704 gives mag 1.5, so the background becomes 960 by 118 with a top margin of
	 * 1380; at a width of 1080 each side margin is (1080 - 960) / 2 = 60.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// レイアウトサイズ取得
		RelativeLayout l = (RelativeLayout)findViewById(R.id.title);
		_deviceWidth = l.getWidth();
		_deviceHeight = l.getHeight();
		// タッチ誘導
		float mag = (float)_deviceHeight / 1136f;
		// タッチまち背景
		View v = l.findViewWithTag(TAG_TITLE_TOUCH_BG);
		if( v != null ){
			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.width = (int) (640f * mag);
			params.height = (int) (79f * mag);
			((ViewGroup.MarginLayoutParams) params).setMargins( ((_deviceWidth - params.width) / 2), (int) (920f * mag), ((_deviceWidth - params.width) / 2), 0);
			v.setLayoutParams(params);
			if(_titleTouchFlg){
				v.setVisibility(View.VISIBLE);
			}else{
				v.setVisibility(View.INVISIBLE);
			}
		}
		// タッチまちテキスト
		v = l.findViewWithTag(TAG_TITLE_TOUCH_MSG);
		if( v != null ){
			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.width = (int) (226f * mag);
			params.height = (int) (97f * mag);
			((ViewGroup.MarginLayoutParams) params).setMargins( ((_deviceWidth - params.width) / 2), (int) (911f * mag), ((_deviceWidth - params.width) / 2), 0);
			v.setLayoutParams(params);
			if(_titleTouchFlg){
				// アニメーションをつける
				if(v.getVisibility() != View.VISIBLE){
					if( v.getAnimation() != null ){
						v.getAnimation().cancel();
					}
		            // Fades from 1 to 0 over 1000 ms and back, forever, which gives a blink with a
		            // two-second cycle.
		            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		            animation.setDuration(1000);
		            animation.setRepeatMode(Animation.REVERSE);
		            animation.setRepeatCount(Animation.INFINITE);
		            v.setAnimation(animation);
				}
				v.setVisibility(View.VISIBLE);
			}else{
				// アニメーションをやめる
				if( v.getAnimation() != null ){
					v.getAnimation().cancel();
				}
				// アニメ用意
	            AlphaAnimation animation = new AlphaAnimation(0.0f, 0.0f);
	            animation.setDuration(10);
	            animation.setRepeatCount(1);
	            v.setAnimation(animation);
				v.setVisibility(View.INVISIBLE);
				
			}
		}
		// From here on, the version receiver may show the prompt views directly.
		_titleTouchSizeFlg = true;
		// タッチ誘導関係
		setAnime();
	}
	
	
	/**
	 * On ACTION_DOWN the position is handed to AnimeView. On ACTION_UP AnimeView returns a state:
	 * 1 continues to the next screen once the download has finished, and 2 plays se_02 and either
	 * continues on first launch or calls downloadService.TestMessage. Every event also goes to the
	 * touch effect and is consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		float xPos = event.getX();
		float yPos = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (_animeView != null) {
				_animeView.setTouchDown(xPos, yPos);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (_animeView != null) {
				int state = _animeView.onTouch(xPos, yPos);
				switch (state) {
				case 1: {
					// start
					if ( _finFlg ||  (_finFlg && _firstFlg) ) {
						_finFlg = false;
						// SE再生
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// The SE volume defaults to 5 here and to 10 in the version receiver.
						int volume = sp.getInt("SEVol", 5);
						int resourceId = getResources().getIdentifier("se_03",
								"raw", getPackageName());

						_seIntent = new Intent(getApplicationContext(), SEService.class);
						_seIntent.putExtra("resource", resourceId);
						_seIntent.putExtra("volume", volume);
				        startService(_seIntent);
				        
						nextActivity();
					}
					break;
				}
				// dl開始
				case 2: {
					_finFlg = false;
					// SE再生
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					int volume = sp.getInt("SEVol", 5);
					int resourceId = getResources().getIdentifier("se_02",
							"raw", getPackageName());

					_seIntent = new Intent(getApplicationContext(), SEService.class);
					_seIntent.putExtra("resource", resourceId);
					_seIntent.putExtra("volume", volume);
			        startService(_seIntent);
			        
					if (_firstFlg) {
						nextActivity();
					} else {
						// Uses the service reference that the bind stored; it stays null until
						// onServiceConnected has run.
						downloadService.TestMessage("");
					}
					break;
				}
				default:
					break;
				}
			}
			// Only the first tap after an accepted version check, with no download yet, reaches
			// this branch. The SE started here is whichever intent was assigned last: the version
			// receiver's voice, or se_03 or se_02 from a state-1 or state-2 tap.
			if (_tapFlg == false && _download == false) {
				// 引継ぎボタン隠し
				if (_btnHikitsugi != null) {
					_btnHikitsugi.setVisibility(View.GONE);
				}
				// SE(上記で使用)
				startService(_seIntent);

				// Set before Download so that later taps skip this branch and onDestroy releases
				// the text receiver.
				_download = true;
				// タッチまち表示隠し
				_titleTouchFlg = false;
				RelativeLayout l = (RelativeLayout)findViewById(R.id.title);
				View v = l.findViewWithTag(TAG_TITLE_TOUCH_BG);
				if( v != null ){
					v.setVisibility(View.INVISIBLE);
				}
				v = l.findViewWithTag(TAG_TITLE_TOUCH_MSG);
				if( v != null ){
					// アニメーションをやめる
					if( v.getAnimation() != null ){
						v.getAnimation().cancel();
					}
					// アニメ用意
		            AlphaAnimation animation = new AlphaAnimation(0.0f, 0.0f);
		            animation.setDuration(10);
		            animation.setRepeatCount(1);
		            v.setAnimation(animation);
					v.setVisibility(View.INVISIBLE);
				}
				// バナー隠す
				noahCloseBanner();
				_topImg.setVisibility(View.INVISIBLE);
				_animeView.setAnimeState(AnimeView.ANIME_STATE.ANIME_STATE_NOW_LOADING);
				// Registered before the bind, because the service is started only after the bind
				// connects and its progress is then already heard.
				registerDownloadBroadcastReceiver(_progressReceiver_text = new textDownloadProgressBroadcastReceiver());
				Download("text");
			}
			break;
		}
		// The touch effect gets every event, whatever the state.
		_touchEffect.onTouch(null, event);
		return true;
	}

	/**
	 * Back and Menu are swallowed on this screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		case KeyEvent.KEYCODE_MENU:
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}

	// 最初だけフラグ削除
	private void firstFlgWrite() {
		if (_firstFlg) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("FIRST_FLG", false);
			editor.commit();
		}
	}

	private void nextActivity() {
		nextActivity(0);
	}
	
	/**
	 * When Hoshikare has a WebView, reports the DLCV_FLG change since DLCV_FLGLAST to its script.
	 * Example: LAST 3 and FLG 5 give a volume of 2; code 0 calls saveDLCV(0,2,5), while code 1
	 * first rolls FLG back to 3 and calls saveDLCV(1,2,3). When there is no rise, removeDLCV
	 * receives the negated volume.
	 */
	private void nextActivity(int code) {
		_nextStart = 0;
		Intent intent = new Intent(this, Hoshikare.class);
		Hoshikare.resetDlState();
		WebView webview = Hoshikare.getWebview();
		if(webview != null){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			int dlCvFlgLast = sp.getInt("DLCV_FLGLAST", 0);
			int dlCvFlg = sp.getInt("DLCV_FLG", 0);
			// The volume is taken before any rollback, so the reported amount is the change that
			// was made.
			int dlCvVolume = dlCvFlg - dlCvFlgLast;
			boolean save_flg = false;
			if(dlCvVolume > 0){
				save_flg = true;
			}
			if(code != 0){
				dlCvFlg = dlCvFlgLast;
				sp.edit().putInt("DLCV_FLG", dlCvFlg).commit();
			}
			if(save_flg){
				webview.loadUrl("javascript:webview_callback_saveDLCV(" + code + "," + dlCvVolume + "," + dlCvFlg + ")");
			}
			else
			{
				webview.loadUrl("javascript:webview_callback_removeDLCV(" + code + "," + dlCvVolume * -1 + "," + dlCvFlg + ")");
			}
		}
		// finish removes the title screen from the back stack after the next screen starts.
		startActivity(intent);
		finish();
	}

	/**
	 * Moves on like nextActivity, but with _nextStart set to 1 and without the WebView DLCV
	 * report.
	 */
	private void nextActivityHikitugi() {
		_nextStart = 1;
		Intent intent = new Intent(this, Hoshikare.class);

		Hoshikare.resetDlState();

		startActivity(intent);
		finish();
	}

	/**
	 * Shared by the version download and the text download. The service is started only after
	 * binding, with the current downloadIntent, so it receives that intent's extra.
	 */
	private ServiceConnection	serviceConnection	= new ServiceConnection() {

														@Override
														public void onServiceConnected(ComponentName className, IBinder service) {
															Log.d(TAG, "onServiceConnected");
															// サービスとバインド
															downloadService = ((DownloadService.LocalBinder)service).getService();

															startService(downloadIntent);
														}

														@Override
														public void onServiceDisconnected(ComponentName className) {
															Log.d(TAG, "onServiceDisconnected");
															// Cleared when the service disconnects unexpectedly;
															// a later TestMessage call would then find no
															// service.
															downloadService = null;
														}
													};

	/**
	 * Handles progress from the "text" download. An empty "err" counts as success; anything else
	 * shows the retry dialog.
	 */
	class textDownloadProgressBroadcastReceiver extends BroadcastReceiver {

		@Override
		public synchronized void onReceive(final Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.getString("err").equalsIgnoreCase("") == true) {
				int fullTotal = bundle.getInt("total");

				_downloadNow = bundle.getInt("now");
				// Progress is shown once the total is known, or on first launch even while the
				// total is still 0.
				if (fullTotal > 0 || _firstFlg == true) {
					if (_startAnimeFlg == false) {
						_animeView.setDownloadMaxNum(100);
						_animeView.setAnimeState(AnimeView.ANIME_STATE.ANIME_STATE_APP_DOWNLOAD);
						_startAnimeFlg = true;
					}

					// Percent of the text download. Example: now 750 of total 3000 gives 25. An
					// unknown total on first launch gives 0 until the download finishes.
					_animeView.setDownloadNowMax(fullTotal > 0 ? (int) ((float) _downloadNow / (float)fullTotal * 100.0f) : 0);
				}

				boolean finish = bundle.getBoolean("fin");
				// 終了時
				if (finish == true && fullTotal <= _downloadNow) {
					_animeView.setDownloadNowMax(100);
					_finFlg = true;
					// Releases itself and the binding before any screen change, so onDestroy finds
					// nothing left to release.
					unregisterReceiver(_progressReceiver_text);
					unbindService(serviceConnection);

					// 初回起動フラグ書き込み
					if (_firstFlg == true) {
						firstFlgWrite();
					}

					// アニメーションなし、または初回以外は次画面へ
					if( !_startAnimeFlg || (_finFlg && !_firstFlg) ){
						if (bundle.getBoolean("cancel")) {
							nextActivity(1);
							
						}else{
							nextActivity();
						}
					}
				}

			} else {
				// A non-cancelable dialog; retry releases the current receiver and binding, then
				// registers a fresh receiver and binds again.
				final CustomDialog dlg = new CustomDialog(context, R.style.CustomDialog);
				dlg.setTitle("通信に失敗しました");
				dlg.setText("通信の状態を確認し、\n電波の状態が良いところで\nもう１度お試しください。");
				dlg.setButton("リトライ");
				dlg.setCanceledOnTouchOutside(false);
				dlg.setCancelable(false);
				dlg.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				dlg.show();
				View btn = dlg.getButton();
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						unregisterReceiver(_progressReceiver_text);
						unbindService(serviceConnection);

						registerDownloadBroadcastReceiver(_progressReceiver_text = new textDownloadProgressBroadcastReceiver());
						Download("text");
						dlg.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Both receivers use this one action; the version receiver reads "ver", and the text one reads
	 * "err", "total", "now", "fin" and "cancel".
	 */
	protected void registerDownloadBroadcastReceiver(BroadcastReceiver receiver) {
		_intentFilter = new IntentFilter();
		_intentFilter.addAction("DOWNLOAD_PROGRESS_ACTION");
		registerReceiver(receiver, _intentFilter);
	}

	/**
	 * The key and the value of the extra are both the name. downloadIntent and serviceConnection
	 * are shared, so every bind must be paired with one unbindService in the receivers, or in
	 * onDestroy while a download still runs.
	 */
	private void Download(String name) {
		downloadIntent = new Intent(getBaseContext(), DownloadService.class);
		downloadIntent.putExtra(name, name);

		// The service is started only after this bind connects, in onServiceConnected.
		bindService(downloadIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Shows a spinner that cannot be dismissed until the version reply arrives; called from
	 * onCreate and from the retry button.
	 */
	private void verCheck() {
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setMessage("バージョンチェック中です。\nしばらくお待ちください。");
		_progressDialog.setIndeterminate(false);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setCancelable(false);
		_progressDialog.show();

		registerDownloadBroadcastReceiver(_progressReceiver_ver = new verDownloadProgressBroadcastReceiver());
		Download("ver");
	}

	/**
	 * Dismisses the spinner and unbinds on every reply before looking at it. Example:
	 * "1,HOSHIKARE_ver01" does not match the first field, and the second field matches, so the
	 * normal path runs; a first field of "2" goes straight to nextActivity without reading the
	 * second field.
	 */
	class verDownloadProgressBroadcastReceiver extends BroadcastReceiver {

		@Override
		public synchronized void onReceive(final Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			_progressDialog.dismiss();
			unbindService(serviceConnection);
			String ver = bundle != null ? bundle.getString("ver") : null;
			if (ver != null && ver.equalsIgnoreCase("") != true) {
				String[] verSplit = ver.split(",");

				if( verSplit[0].equalsIgnoreCase(VER_CHECK_FLG_MAINTE) ){
					nextActivity();
					
				}else if (verSplit[1].equalsIgnoreCase("HOSHIKARE_ver01") == true) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					_firstFlg = sp.getBoolean("FIRST_FLG", true);

					// BGM
					int volume = sp.getInt("BGMVol", 3);
					_bgm = new OggPlayer(getApplicationContext());
					_bgm.loadFromResId(R.raw.bgm_01);
					_bgm.setLooping(true);
					// Volumes are stored on a 0 to 10 scale; the default of 3 gives a player
					// volume of 0.3.
					_bgm.setVolume((float)volume / 10.0f);
					_bgm.play();

					// 音声
					volume = sp.getInt("VoiceVol", 10);
					Hoshikare.getDlState();
					int resourceId;
					// First launch plays se_04 at the SE volume. Otherwise a random voice plays at
					// the voice volume: nextInt returning 4 gives num 5 and "okaeri_05".
					if(_firstFlg == true){
						volume = sp.getInt("SEVol", 10);
						resourceId = getResources().getIdentifier("se_04",
								"raw", getPackageName());
					}else{
						Random rnd = new Random();
						int num = rnd.nextInt(VOICE_MAX_NUM) + 1;
						resourceId = getResources().getIdentifier(String.format("okaeri_%02d",num),
								"raw", getPackageName());
					}

					// Only built here; onTouchEvent starts it when the first tap arrives.
					_seIntent = new Intent(getApplicationContext(), SEService.class);
					_seIntent.putExtra("resource", resourceId);
					_seIntent.putExtra("volume", volume);

					// タッチまち表示
					_setAnimeFlg = true;
					setAnime();

					_tapFlg = false;
					// A nonzero download state resumes the text download right away, without
					// waiting for a tap.
					if (_download == false && Hoshikare.getDlState() != 0) {
						_download = true;
						if (_btnHikitsugi != null) {
							_btnHikitsugi.setVisibility(View.GONE);
						}

						_topImg.setVisibility(View.INVISIBLE);
						_animeView.setAnimeState(AnimeView.ANIME_STATE.ANIME_STATE_NOW_LOADING);

						registerDownloadBroadcastReceiver(_progressReceiver_text = new textDownloadProgressBroadcastReceiver());
						Download("text");
					} else {
						// バナー処理
							// タッチまち表示
							_titleTouchFlg = true;
							// If the views are not sized yet, onWindowFocusChanged shows them
							// later because _titleTouchFlg is now true.
							if( _titleTouchSizeFlg == true ){
								RelativeLayout l = (RelativeLayout)findViewById(R.id.title);
								View v = l.findViewWithTag(TAG_TITLE_TOUCH_BG);
								if( v != null ){
									v.setVisibility(View.VISIBLE);
								}
								v = l.findViewWithTag(TAG_TITLE_TOUCH_MSG);
								if( v != null ){
									v.setVisibility(View.VISIBLE);
									// アニメーションをつける
									if( v.getAnimation() != null ){
										v.getAnimation().cancel();
									}

									AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
						            animation.setDuration(1000);
						            animation.setRepeatMode(Animation.REVERSE);
						            animation.setRepeatCount(Animation.INFINITE);
						            v.setAnimation(animation);
								}
							}
							noahShowBanner();
					}
				} else {
					// アップデート通知ダイアログ
					final CustomDialog dlg = new CustomDialog(context, R.style.CustomDialog);
					dlg.setTitle("アップデート");
					dlg.setText("最新版が公開されています。\nバージョンアップしてください。");
					dlg.setButton("更新");
					dlg.setCanceledOnTouchOutside(false);
					dlg.setCancelable(false);
					dlg.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					dlg.show();
					View btn = dlg.getButton();
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// アップデート
							finish();
							Uri uri = Uri.parse( "market://details?id=jp.ne.obbelor.googleplay_hoshikare" );
							Intent i = new Intent( Intent.ACTION_VIEW, uri );
							startActivity( i );
							dlg.dismiss();
						}
					});
				}
				// Released only after a reply. On failure the receiver stays registered until the
				// retry button, or onDestroy, releases it.
				unregisterReceiver(_progressReceiver_ver);
			} else {
				// Retry resets the progress counters, releases this receiver and starts a fresh
				// version check with a new spinner.
				final CustomDialog dlg = new CustomDialog(context, R.style.CustomDialog);
				dlg.setTitle("通信に失敗しました");
				dlg.setText("通信の状態を確認し、\n電波の状態が良いところで\nもう１度お試しください。");
				dlg.setButton("リトライ");
				dlg.setCanceledOnTouchOutside(false);
				dlg.setCancelable(false);
				dlg.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				dlg.show();
				View btn = dlg.getButton();
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_animeView.setDownloadNowNum(0);
						_animeView.setDownloadMaxNum(0);
						unregisterReceiver(_progressReceiver_ver);
						verCheck();
						dlg.dismiss();
					}
				});
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (_animeView != null) {
			_animeView.scheduleStart();
		}
		// 画面ロック中はロック解除後にBGMを再開する
		KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		if (km.inKeyguardRestrictedInputMode()) {

			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
			registerReceiver(unlockReceiver, intentFilter);
		} else if (_bgm != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			int volume = sp.getInt("BGMVol", 3);
			_bgm.stop();
			_bgm.release();
			_bgm = new OggPlayer(getApplicationContext());
			_bgm.loadFromResId(R.raw.bgm_01);
			_bgm.setLooping(true);
			_bgm.setVolume((float)volume / 10.0f);
			_bgm.play();
		}
	}

	@Override
	public void onPause() {
		if (_animeView != null) {
			_animeView.scheduleStop();
		}

		if (_bgm != null)
		{
			_bgm.pause();
		}
		// A receiver still waiting for the unlock is registered again by onResume.
		try {
			unregisterReceiver(unlockReceiver);
		} catch (IllegalArgumentException e) {
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		HoshikareApplication app = (HoshikareApplication)getApplication();
		app._wakeup ^= 1;
		if(_animeView != null){
			// AnimeView is shut down and dropped here, so later null checks skip it.
			_animeView.scheduleShutdown();
			_animeView = null;
		}
		if (_bgm != null) {
			_bgm.stop();
			_bgm.release();
			_bgm = null;
		}
		// A version check or text download that still runs releases its receiver (the text one once
		// the text download has begun) and its binding with the screen.
		try {
			unregisterReceiver(_download ? _progressReceiver_text : _progressReceiver_ver);
			unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
		}
		super.onDestroy();
	}

	/**
	 * BitmapオブジェクトをActivityで指定された表示領域の幅に合わせてリサイズする。
	 * 
	 * @param activity Activityオブジェクト
	 * @param src Bitmapオブジェクト
	 * @param rate 画面サイズ対する割合
	 * @return リサイズ済みBitmapオブジェクト
	 */
	private Bitmap resizeBitmapToDisplaySize(Activity activity, Bitmap src, float rate) {
		// Bitmapの幅と高さを取得
		int width = src.getWidth();
		int height = src.getHeight();

		// 設定された幅にリサイズするための比率を算出
		Matrix matrix = new Matrix();

		// ディスプレイサイズを取得
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float displayWidth = (float)metrics.widthPixels;

		// ディスプレイサイズを基準をに指定された比率を掛ける
		float displayLimitWidth = displayWidth * rate;

		float scaleWidth = displayLimitWidth / width;

		matrix.postScale(scaleWidth, scaleWidth);

		// リサイズ後のBitmapを取得
		Bitmap resizedBitmap = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);

		return resizedBitmap;
	}

	private void setAnime()
	{
		// Needs both the version reply and the measured size; whichever arrives last runs it, and
		// clearing the flag makes it run once.
		if (_setAnimeFlg && _deviceWidth > 0 && _deviceHeight > 0) {
			_animeView.setting(_deviceWidth, _deviceHeight, _firstFlg);
			_animeView.setVisibility(View.VISIBLE);
			_setAnimeFlg = false;
		}
	}

	/** 画面ロック解除を受けてBGMを再開する */
	private UnLockReceiver unlockReceiver	= new UnLockReceiver();

	/**
	 * Unregisters itself first, so each registration from onResume handles one unlock, then
	 * rebuilds the music player.
	 */
	private class UnLockReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			unregisterReceiver(unlockReceiver);
			if (_bgm != null) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				int volume = sp.getInt("BGMVol", 3);
				_bgm.stop();
				_bgm.release();
				_bgm = new OggPlayer(getApplicationContext());
				_bgm.loadFromResId(R.raw.bgm_01);
				_bgm.setLooping(true);
				_bgm.setVolume((float)volume / 10.0f);
				_bgm.play();
			}
		}
	}
	
	@Override
	public void onBanner(int eventCode) {
		super.onBanner(eventCode);
		// バナータッチ時
		 if(eventCode == 902){
			noahLog("AmbDebug$ onBanner::Noah.STATUS_TOUCHED begin");
			final Runnable runnable = new Runnable(){
			    public void run(){
					// ログを送信
					ArrayList<NameValuePair> postParamList = new ArrayList<NameValuePair>();
					postParamList.add( new BasicNameValuePair( "category"	, "CATEGORY_BANNER_TOUCH" ));
					DefaultHttpClient httpClient = new DefaultHttpClient();
					try {
						HttpPost req = new HttpPost( "http://api.example/noah_pass_log.php" );
						// User Agent
						req.addHeader("User-Agent",Hoshikare.UserAgent(Title.this,_userAgentTID));
						// パラメータを設定
						req.setEntity(new UrlEncodedFormEntity( postParamList, "UTF-8"));
						// httpリクエストを送信
						httpClient.execute(req);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Reached after success or after a caught failure, so the client's connections
					// are always closed.
					httpClient.getConnectionManager().shutdown();
					}
				};
			Thread noahLogThread = new Thread(runnable);
			noahLogThread.start();
			noahLog("AmbDebug$ onBanner::Noah.STATUS_TOUCHED end");
			
		}
	}
	
	@Override
	public void onCommit(int status, String actionid) {
		super.onCommit(status, actionid);
		// インストール報告
		if(status == 900){
			noahLog("AmbDebug$ onCommit::Noah.STATUS_SUCCESS begin");
			final Runnable runnable = new Runnable(){
			    public void run(){
					// ログを送信
					ArrayList<NameValuePair> postParamList = new ArrayList<NameValuePair>();
					postParamList.add( new BasicNameValuePair( "category"	, "CATEGORY_INSTALL_COMMIT" ));
					DefaultHttpClient httpClient = new DefaultHttpClient();
					try {
						HttpPost req = new HttpPost( "http://api.example/noah_pass_log.php" );
						// User Agent
						req.addHeader("User-Agent",Hoshikare.UserAgent(Title.this,_userAgentTID));
						// パラメータを設定
						req.setEntity(new UrlEncodedFormEntity( postParamList, "UTF-8"));
						// httpリクエストを送信
						httpClient.execute(req);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					httpClient.getConnectionManager().shutdown();
				}
			};
			Thread noahLogThread = new Thread(runnable);
			noahLogThread.start();
			noahLog("AmbDebug$ onCommit::Noah.STATUS_SUCCESS end");
	    }
	}
}
