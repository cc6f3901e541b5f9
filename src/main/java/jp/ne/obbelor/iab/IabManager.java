/*
 * Wraps the Google Play in-app billing service and a backend server behind one process-wide
 * singleton. initialize stores the context and user agent, and onResume then binds the billing
 * service. The connection callback records the supported product types as bits in _env; when
 * in-app items are supported, it also checks unconsumed purchases with the backend on a worker
 * thread. Query and buy methods call the bound _service directly, while setUrls and setSessionId
 * supply the endpoints and session pair used by connectToBackend, createDevPayload and
 * deleteDevPayload. onDestroy unbinds and marks the instance disposed until initialize is called
 * again.
 */
package jp.ne.obbelor.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class IabManager {

	/**
	 * Created eagerly in the static initializer, so commonInstance never returns null.
	 */
	private static IabManager _instance;

	public static IabManager commonInstance() {
		return _instance;
	}

	static {
		_instance = new IabManager();
	}

	private IabManager() {
		_serviceConn = null;
		_service = null;
		_env = 0;

		_disposed = false;
		_debugMode = false;
	}

	private Context _context;
	private IInAppBillingService _service;
	private ServiceConnection _serviceConn;

	private boolean _disposed;
	private boolean _debugMode;

	public boolean isDisposed() {
		return _disposed;
	}

	public boolean isDebugMode() {
		return _debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		_debugMode = debugMode;
	}

	/**
	 * Bit set of ENV_* flags, filled in when the billing service connects; for example, setup done
	 * with both types supported gives 1|2|4 = 7. onDestroy resets it to 0.
	 */
	private byte _env;

	public byte getEnv() {
		return _env;
	}

	public static final int RESPONSE_RESULT_OK = 0;
	public static final int RESPONSE_RESULT_BAD = -1;
	public static final int RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	/**
	 * Must run before onResume, since startService reads _context. It also clears _disposed, so a
	 * destroyed instance can be reused, and resets the session to an empty string.
	 */
	public void initialize(Context context, String userAgent) {
		_context = context;
		_userAgent = userAgent;
		_disposed = false;
		_sessionId = "";
	}

	public void onResume() {
		if (_disposed)
			return;
		// Binds only until setup has finished; once ENV_SETUP_DONE is set, later resumes do
		// nothing.
		if ((_env & ENV_SETUP_DONE) != 0)
			return;
		startService();
	}

	public void onDestroy() {
		// Unbinds only when a binding was made; startService leaves _serviceConn null when no
		// billing service resolves.
		if ((_serviceConn != null) && (_context != null))
			_context.unbindService(_serviceConn);
		_env = 0;
		_disposed = true;
		// 未初期化の場合でもnullセットする
		_context = null;
		_serviceConn = null;
		_service = null;
	}

	/**
	 * nextInt(9999) yields 0 to 9998, so the code lies in 1 to 9999 and is fixed once per process;
	 * onActivityResult should compare against it.
	 */
	public static final int REQUEST_CODE = new Random().nextInt(9999) + 1;

	/**
	 * A missing key or a value of any other type yields RESPONSE_RESULT_BAD (-1); a Long is
	 * narrowed to int.
	 */
	public int getResponseCodeFromBundle(Bundle bundle) {
		Object value = bundle.get("RESPONSE_CODE");
		int code = RESPONSE_RESULT_BAD;
		if (value instanceof Integer)
			code = (Integer)value;
		else if (value instanceof Long)
			code = (int)((long)(Long)value);
		return code;
	}

	public int getResponseCodeFromIntent(Intent data) {
		Bundle bundle = data.getExtras();
		return getResponseCodeFromBundle(bundle);
	}

	/**
	 * Returns null if the remote call fails; otherwise the caller reads the response code and
	 * pending intent from the returned bundle.
	 */
	public Bundle getBuyIntent(String itemId, String developerPayload, String type) {
		try {
			return _service.getBuyIntent(3, _context.getPackageName(), itemId, type, developerPayload);
		} catch (RemoteException e) {
		}
		return null;
	}

	/**
	 * Failures of the remote call are swallowed, so callers cannot tell whether the token was
	 * consumed.
	 */
	public void consumePurchase(String purchaseToken) {
		try {
			_service.consumePurchase(3, _context.getPackageName(), purchaseToken);
		} catch (RemoteException e) {
		}
	}

	/**
	 * Collects owned purchases page by page, passing each page's INAPP_CONTINUATION_TOKEN to the
	 * next call until it is null or empty. A RemoteException or a null _service before binding
	 * returns what was gathered so far. A non-OK code or a missing list key ends the loop the same
	 * way.
	 */
	public ArrayList<IabPurchase> getPurchases(String type) {
		ArrayList<IabPurchase> purchases = new ArrayList<IabPurchase>();
		String continuationToken = null;
		do {
             Bundle bundle = null;
             try {
				 bundle = _service.getPurchases(3, _context.getPackageName(), type, continuationToken);
			 } catch (RemoteException e) {
				 return purchases;
			 } catch (NullPointerException e) {
				 return purchases;
			 }
             if (getResponseCodeFromBundle(bundle) != IabManager.RESPONSE_RESULT_OK)
				 break;		
             if (!bundle.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
				 !bundle.containsKey("INAPP_PURCHASE_DATA_LIST") ||
				 !bundle.containsKey("INAPP_DATA_SIGNATURE_LIST"))
				 break;
             ArrayList<String> originalJsons = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
             ArrayList<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
             // The data and signature lists are paired by index; entries with unparsable JSON or
             // no purchaseToken are skipped.
             for (int i = 0; i < originalJsons.size(); ++i) {
				 String originalJson = originalJsons.get(i);
				 String signature = signatures.get(i);
				 try {
					 IabPurchase purchase = new IabPurchase(originalJson, signature);
					 if (!TextUtils.isEmpty(purchase.getPurchaseToken()))
						 purchases.add(purchase);
				 } catch (JSONException e) {
				 }
			 }
			 continuationToken = bundle.getString("INAPP_CONTINUATION_TOKEN");
		 } while (!TextUtils.isEmpty(continuationToken));
		return purchases;
	}

	/**
	 * Asks for a single product and returns the first detail whose productId matches. Returns null
	 * when the service is unbound or fails, the code is not OK, or no entry parses and matches.
	 */
	public IabSkuDetail getSkuDetails(String productId, String type) {
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(productId);

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = null;
		try {
			skuDetails = _service.getSkuDetails(3, _context.getPackageName(),
				type, querySkus);
		} catch (RemoteException e) {
		} catch (NullPointerException e) {
		}
		if (skuDetails == null)
			return null;
		int response = skuDetails.getInt("RESPONSE_CODE");

		if (response == RESPONSE_RESULT_OK) {
			ArrayList<String> detailsJsonList = skuDetails.getStringArrayList("DETAILS_LIST");
			for (String detailsJson: detailsJsonList) {
				try {
					IabSkuDetail detail = new IabSkuDetail(detailsJson);
					if (productId.equals(detail.getProductId()))
						return detail;
				} catch (JSONException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Binds explicitly to the Play Store package; if no service answers the intent, nothing is
	 * bound and setup never completes.
	 */
	private void startService() {
		final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> intentServices = _context.getPackageManager().queryIntentServices(serviceIntent, 0);
		if ((intentServices != null) && !intentServices.isEmpty()) {
			_serviceConn = new ServiceConnection() {
				public void onServiceDisconnected(ComponentName name) {
					_service = null;
				}
				public void onServiceConnected(ComponentName name, IBinder service) {
					// Ignores a connection that arrives after onDestroy.
					if (_disposed)
						return;
					_service = IInAppBillingService.Stub.asInterface(service);
					try {
						String packageName = _context.getPackageName();
						// 0 is the OK code; support for in-app items also starts the background
						// consume check.
						if (_service.isBillingSupported(3, packageName, "inapp") == 0) {
							_env |= ENV_SUPPORT_INAPP;
							consumeToPoint();
						}
						if (_service.isBillingSupported(3, packageName, "subs") == 0)
							_env |= ENV_SUPPORT_SUBS;
						// Set only if both support checks return without a RemoteException, so a
						// failure leaves onResume to try binding again.
						_env |= ENV_SETUP_DONE;
					} catch (RemoteException e) {
					}
				}
			};

			_context.bindService(serviceIntent, _serviceConn, Context.BIND_AUTO_CREATE);

		} else {
			_serviceConn = null;
		}
	}

	/*！
	 * バックエンドサーバーへのアクセス
	 */
	public static final String SCHEME_KEYWORD_INAPP = "iab-inapp:";
	public static final String SCHEME_KEYWORD_SUBS = "iab-subs:";

	private String _sessionId;
	private String _userAgent;

	private String _confUrl;
	private String _subsUrl;
	private String _createUrl;
	private String _deleteUrl;

	public void setUrls(String confUrl, String subsUrl, String createUrl, String deleteUrl) {
		_confUrl = confUrl;
		_subsUrl = subsUrl;
		_createUrl = createUrl;
		_deleteUrl = deleteUrl;
	}

	/**
	 * Keeps only the first P= followed by letters or digits, e.g. "x=1; P=ab12; y" becomes
	 * "P=ab12"; input with no match leaves the previous value.
	 */
	public void setSessionId(String sessionId) {
		String regexString = "P=[a-zA-Z0-9]+";
		Pattern pattern = Pattern.compile(regexString);
		Matcher m = pattern.matcher(sessionId);
		if (m.find())
			_sessionId = m.group();
	}

	/*! バックエンドサーバーへ接続する。
	 *
	 * @param url 接続先のurl
	 * @param params リクエストパラメータ。名前と値を=で繋ぎ、&で複数のパラメータを繋ぐ。
	 * @param responseHandler responseCode(200などの値)とレスポンスから受信したデータが格納された文字列が渡される。
	 * @return responseHandlerがtrueを返した場合は1、それ以外は0
	*/
	public int connectToBackend(String url, String params, IabResponse responseHandler) {

		// セッションIDがある場合は付与
		if (!TextUtils.isEmpty(_sessionId)) {
			// The session pair is appended so it is encoded and sent like any other parameter,
			// e.g. "a=1" becomes "a=1&P=ab12".
			if (TextUtils.isEmpty(params))
				params = _sessionId;
			else
				params += "&" + _sessionId;
		}

		// パラメータをURLエンコードする
		String encodedParams = "";

		String[] paramArray = params.split("&");

		for (int i=0; i<paramArray.length; i++)
		{
			// Each pair is split at its first '=', and only the value is URL-encoded; names are
			// sent as given.
			int delimiter = paramArray[i].indexOf("=");

			String name = paramArray[i].substring(0, delimiter);
			String value = paramArray[i].substring(delimiter+1);

			if (encodedParams.length() > 0)
				encodedParams += "&";

			encodedParams += name + "=" + URLEncoder.encode(value);
		}

		HttpURLConnection connection = null;
		boolean done = false;
		try {
			URL requestUrl = new URL(url);
			connection = (HttpURLConnection)requestUrl.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", _userAgent);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
			writer.write(encodedParams);
			writer.close();
			connection.connect();
			BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			StringBuffer sb = new StringBuffer();
			String line;
			// Lines are joined without their line breaks, so handlers see the body as one string.
			while ((line = reader.readLine()) != null)
				sb.append(line);
			reader.close();
			String received = sb.toString();
			int responseCode = connection.getResponseCode();
			done = responseHandler.response(responseCode, received);
		} catch (Exception ex) {
			done = false;
		}
		if (connection != null)
			connection.disconnect();

		return (done) ? 1 : 0;
	}

	/*!
	 * 課金処理を実行する。
	 *
	 * ProductId と決済スキーム(iab-inapp:, iab-subs:)から課金処理を実行する。
	 *
	 * @param activity アクティビティハンドラ
	 * @param productId 商品ID
	 * @param scheme 決済スキーム(iab-inapp:, iab-subs:)
	 */
	public void launchPurchaseFlow(Activity activity, String productId, String scheme) {
		// An unrecognised scheme adds neither confUrl nor type, so IabActivity receives only
		// productId. The result returns to the given activity under REQUEST_CODE.
		Intent intent = new Intent(_context, IabActivity.class);
		intent.putExtra("productId", productId);
		 if (SCHEME_KEYWORD_INAPP.equals(scheme)) {
			intent.putExtra("confUrl", _confUrl);
			intent.putExtra("type", "inapp");
		 } else if (SCHEME_KEYWORD_SUBS.equals(scheme)) {
			intent.putExtra("confUrl", _subsUrl);
			intent.putExtra("type", "subs");
		 }
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	// 未消費の購入をサブスレッドでバックエンドに確認し、確認できたものを消費する
	private void consumeToPoint() {
		 // Runs on its own thread because getPurchases and connectToBackend block. Each unconsumed
		 // in-app purchase is posted with its signature to _confUrl and consumed only when the
		 // body starts with YES. The handler always returns true, so the outcome is not used.
		 Runnable runnable = new Runnable() {
				 public void run() {
					 List<IabPurchase> purchaseList = getPurchases("inapp");
					 for (final IabPurchase purchase : purchaseList) {
						 final String originalJson = purchase.getOriginalJson();
						 final String signature = purchase.getSignature();
						 IabResponse responseHandler = new IabResponse() {
								 public boolean response(int responseCode, String received) throws Exception {
									 if (received.startsWith("YES"))
										 consumePurchase(purchase.getPurchaseToken());
									return true;
								 }
							};
						// URLエンコードはconnectToBackend内で行われる
						connectToBackend(_confUrl, "purchase=" + originalJson + "&signature=" + signature, responseHandler);
					 }
				 }
			 };
		(new Thread(runnable)).start();
	}
	
	
	/*!
	 * 開発者ペイロードを生成する。
	 *
	 *  非同期でペイロード生成結果が通知されるので、引数のリスナーでハンドリングする。
	 *
	 * @param productId 商品ID
	 * @param onCreateDevPayloadResultListener ペイロード生成結果ハンドラ
	*/
	public void createDevPayload(final String productId,
						   final OnCreateDevPayloadResultListener onCreateDevPayloadResultListener) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Builds the body here rather than through connectToBackend, so the session pair
				// is split and its value encoded by hand; setSessionId always yields a name before
				// '=', so delimiter is positive.
				String parameters = "product_id=" + URLEncoder.encode(productId);

				if(!TextUtils.isEmpty(_sessionId)) {
					int delimiter = _sessionId.indexOf("=");
					if(delimiter > 0) {
						if (parameters.length() > 0)
							parameters += "&";

						String name = _sessionId.substring(0, delimiter);
						String value = _sessionId.substring(delimiter+1);

						parameters += name + "=" + URLEncoder.encode(value);
					}
				}

				String devPayload = null;
				HttpURLConnection connection = null;
				try {
					URL url = new URL(_createUrl);
					connection = (HttpURLConnection)url.openConnection();
					connection.setRequestMethod("POST");
					connection.setRequestProperty("User-Agent", _userAgent);
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setUseCaches(false);
					OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
					writer.write(parameters);
					writer.close();
					connection.connect();
					BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));
					StringBuffer sb = new StringBuffer();
					String line;
					while ((line = reader.readLine()) != null)
						sb.append(line);
					reader.close();
					// The whole body becomes the payload. The status code is not checked, but an
					// error status makes getInputStream throw, which yields null.
					devPayload = sb.toString();
				} catch (Exception ex) {
					devPayload = null;
				}
				if (connection != null)
					connection.disconnect();
				return devPayload;
			}

			@Override
			protected void onPostExecute(String result) {
				// onPostExecute runs on the main thread, so the listener may touch views; it
				// receives null on failure.
				onCreateDevPayloadResultListener.onCreateDevPayloadResult(result);
			}
		};

		 // AsyncTask.execute must be called from the main thread.
		 task.execute();
	}


	/*!
	 * 開発者ペイロードをバックエンドサーバーから削除する。
	 *
	 * @param devPayload 開発者ペイロード
	*/
	public void deleteDevPayload(final String devPayload) {
		 // Runs in the background and is not waited on: the handler's HTTP 200 check decides
		 // connectToBackend's return value, which is discarded. The payload value is encoded
		 // inside connectToBackend.
		 Runnable runnable = new Runnable() {
				 public void run() {
					 String parameter = "dev_payload=" + devPayload;
					 IabResponse responseHandler = new IabResponse() {
							 public boolean response(int responseCode, String received) throws Exception {
								 return responseCode == HttpURLConnection.HTTP_OK;
							 }
						};
					 connectToBackend(_deleteUrl, parameter, responseHandler);
				 }
			 };
		(new Thread(runnable)).start();
	}
	
	
	/**
	 * Flag bits combined into _env; each occupies its own bit, so they are tested with &.
	 */
	public final static byte ENV_SETUP_DONE = 0x1;
	public final static byte ENV_SUPPORT_INAPP = 0x2;
	public final static byte ENV_SUPPORT_SUBS = 0x4;
	
	
	/**
	 * Callback for createDevPayload, invoked on the main thread after the request finishes.
	 */
	public interface OnCreateDevPayloadResultListener {
		/**
		 * devPayloadを受け取った際に呼び出されます。
		 *
		 * @param result null または devPayload
		 */
		public void onCreateDevPayloadResult(String result);
	}
	
	

}
