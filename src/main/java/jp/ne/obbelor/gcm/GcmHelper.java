/*
 * Registers the device with Google Cloud Messaging and posts the resulting registration id to an
 * app server over HTTP. Both public entry points first check Google Play services, then read the
 * id cached in default SharedPreferences, which counts as valid only when it was saved under the
 * current app version code. With a valid id, transmission re-posts it on a background thread;
 * without one, registration obtains a fresh id in the background, posts it, and caches it only if
 * the server answered "OK". The sender id, URL and user agent are held in fields so the background
 * work can read them.
 */
package jp.ne.obbelor.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * GCM ヘルパー
 */
public class GcmHelper {
	// SharePreference保存名: Registration Id
	private static final String PREFS_KEY_GCM_REG_ID = "jp.ne.obbelor.gcm_reg_id";

	// SharePreference保存名: Current Version Code
	private static final String PREFS_KEY_GCM_REG_VER = "jp.ne.obbelor.gcm_reg_ver";

	// メンバ
	private Activity _activity;
	/**
	 * Set only just before background work starts; registerInBackground reads the sender id, and
	 * the POST reads the URL and user agent.
	 */
	private String _senderId;
	private String _postUrl;
	private String _userAgent;

	// Play servicesレゾリューションリクエスト
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * 初期化
	 *
	 * @param activity アクティビティ
	 */
	public GcmHelper(Activity activity) {
		// Used as the Context for preferences, package lookup, GCM and the Play services error
		// dialog.
		_activity = activity;
	}

	/**
	 * Registration Idをサーバーに送信(無ければGCMサービス登録)
	 */
	public void transmission(String senderId, String postUrl, String userAgent) {
		// Play servicesレゾリューションチェック
		if (checkPlayServices()) {
			// Registration Id取得
			String regId = getRegistrationId();

			// Registration Idがあれば
			if (!TextUtils.isEmpty(regId)) {
				// サーバーに登録させる
				_senderId = senderId;
				_postUrl = postUrl;
				_userAgent = userAgent;
				// The stored id is re-posted on a worker thread; the POST result is discarded and
				// preferences are not rewritten.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						sendRegistrationIdToBackend(regId);
						return null;
					}
				}.execute();
			}
			else {
				// 登録ここから
				register(senderId, postUrl, userAgent);
			}
		}
	}

	/**
	 * (Registration Idが無ければ)GCMサービス登録
	 */
	public void register(String senderId, String postUrl, String userAgent) {
		// Play servicesレゾリューションチェック
		if (checkPlayServices()) {
			// Registration Id取得
			String regId = getRegistrationId();

			// Registration Idが無ければ
			if (TextUtils.isEmpty(regId)) {
				// GCMサービス登録
				_senderId = senderId;
				_postUrl = postUrl;
				_userAgent = userAgent;
				// Reached only when there is no valid cached id; with one, register does nothing.
				registerInBackground();
			}
		}
	}

	/**
	 * アプリケーションバージョン取得
	 */
	private int getCurrentVersionCode() {
		// Stays 0 if the package lookup fails, so ids are then cached and compared under version
		// 0.
		int version = 0;
		try {
			PackageInfo packageInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
			version = packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	/**
	 * Play servicesレゾリューションチェック
	 */
	private boolean checkPlayServices() {
		boolean ret = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity);
		// Any result other than SUCCESS makes callers skip all GCM work, whether or not a dialog
		// is shown.
		if (resultCode != ConnectionResult.SUCCESS) {
			ret = false;
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// The request code comes back to the activity's onActivityResult once the user
				// finishes the resolution.
				Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, _activity, PLAY_SERVICES_RESOLUTION_REQUEST);
				if (errorDialog != null) {
					errorDialog.show();
				}
			}
		}
		return ret;
	}

	/**
	 * 保存済みトークン取得
	 */
	private String getRegistrationId() {
		// 静的トークン返却
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
		String registrationId = prefs.getString(PREFS_KEY_GCM_REG_ID, "");
		String retVal;
		if (TextUtils.isEmpty(registrationId)) {
			retVal = "";
		}
		else {
			// アプリのバージョンが異なる場合は、作り直し
			int registeredVersion = prefs.getInt(PREFS_KEY_GCM_REG_VER, -2147483647);
			// An id saved without a version reads back -2147483647 and is dropped. Example: cached
			// under version 3 with the app now at 4, the method returns "" and the caller
			// registers again.
			int currentVersion = getCurrentVersionCode();
			retVal = registeredVersion == currentVersion ? registrationId : "";
		}
		return retVal;
	}

	/**
	 * バックグランドでGCMサービス登録
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(_activity);
					// Blocking network call; an IOException ends the task with nothing cached.
					String regId = gcm.register(_senderId);
					// The id is cached only after the server accepts it, so a failed POST leaves
					// the cache empty and the next transmission call registers again.
					if (sendRegistrationIdToBackend(regId)) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(PREFS_KEY_GCM_REG_ID, regId);
						editor.putInt(PREFS_KEY_GCM_REG_VER, getCurrentVersionCode());
						// Synchronous commit is acceptable here because this runs on the worker
						// thread.
						editor.commit();
					}
				}
				catch (IOException e) {
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Registration Idをサーバーに送信
	 *
	 * @param regId	Registration Id
	 */
	private boolean sendRegistrationIdToBackend(String regId) {
		// ポスト文字列生成
		List<NameValuePair> postParam = new ArrayList<NameValuePair>();
		postParam.add(new BasicNameValuePair("reg_id", regId));
		String query = "";
		Iterator<NameValuePair> it = postParam.iterator();
		while (it.hasNext()) {
			NameValuePair pair = it.next();
			if (query.length() > 0) {
				query += "&";
			}
			// With the single pair the body is "reg_id=" plus the form-encoded id; for example, an
			// id "a b" becomes "reg_id=a+b".
			query += pair.getName() + "=" + URLEncoder.encode(pair.getValue());
		}

		// ポスト
		HttpURLConnection con = null;
		boolean retVal = false;
		try {
			// HTTP接続アクセス設定
			con = (HttpURLConnection)new URL(_postUrl).openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", _userAgent);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			// 「HTTP Status-Code 200: OK」確認後にレスポンスが「OK」の場合に登録成功とする
			// POSTデータ送信
			OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());
			out.write(query);
			out.close();

			// 接続
			con.connect();

			// レスポンス解析
			InputStream is = new BufferedInputStream(con.getInputStream());
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			String line;
			// Lines are joined without separators, so a body "OK\nx" becomes "OKx".
			while (null != (line = br.readLine())) {
				sb.append(line);
			}
			br.close();
			String resBody = sb.toString();
			// Success needs both status 200 and a body starting with "OK"; any exception leaves
			// false.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK && resBody.startsWith("OK")) {
				retVal = true;
			}
		}
		catch (Exception e) {
		}
		// Runs after the try whether or not it threw, releasing the connection.
		if (con != null) {
			con.disconnect();
		}
		return retVal;
	}
}
