/*
 * Runs one in-app purchase on its own screen and returns the outcome to the caller through
 * setResult. onCreate reads productId, confUrl and type from the launching intent, checks the
 * shared IabManager environment bits, then asks for a developer payload. onCreateDevPayloadResult
 * starts the billing purchase intent, and onActivityResult passes a successful purchase to
 * buyComplete, which verifies it with the server on a worker thread. An already-owned item goes
 * instead to launchOwnedItemConsumeFlow, which verifies the matching owned purchase the same way.
 * Worker threads post UI work back through a Handler, and _resultCode and _resultData are set
 * before finish() sends them.
 */
package jp.ne.obbelor.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.tapjoy.Tapjoy;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;

/**
 * アプリ内課金Activity
 * 
 */
public class IabActivity extends Activity implements IabManager.OnCreateDevPayloadResultListener {

	// リクエストコード
	private static final int REQUEST_CODE = new Random().nextInt(9999) + 1;
	
	// 購入プロダクトID
	private String _productId;
	
	// サーバー接続先確認URL
	private String _confUrl;

	// プロダクトタイプ
	private String _type;
	
	// デベロッパーペイロード
	private String _devPayload;

	// 表示用ビュー（デバッグ時はTextView）
	private View _view;

	// プログレスダイアログ
	private ProgressDialog _progressDialog;

	// 結果コード
	private int _resultCode;
	
	// 結果データ
	private Intent _resultData;

	/**
	 * エラー時のアラートダイアログを表示
	 */
	private void showErrorDialog(final int errorCode, final String errorMessage) {
		// Dismisses the progress dialog so the alert stands alone; pressing OK stores a cancelled
		// result with no data and closes the screen.
		_progressDialog.dismiss();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				_resultCode = Activity.RESULT_CANCELED;
				_resultData = null;
				IabActivity.this.finish();
			}
		};
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setTitle("エラーコード:" + errorCode);
		alertDialog.setMessage(errorMessage);
		alertDialog.setPositiveButton("OK", listener);
		// Because the alert is not cancelable, OK is the only way out, so finish() always runs
		// with RESULT_CANCELED after an error.
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/* キー入力処理(Override) */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// デバッグ時のみキー入力を通す（Backボタンで閉じられる）
		if (IabManager.commonInstance().isDebugMode()) {
			return super.dispatchKeyEvent(event);
		}
		// Outside debug mode every key event, Back included, is consumed, so the screen can only
		// close through finish().
		return true;
	}

	/* 終了処理(Override) */
	@Override
	public void finish() {
		// setResult must run before super.finish(); the last values stored in _resultCode and
		// _resultData are what the caller receives, and an unset _resultCode is 0, which equals
		// RESULT_CANCELED.
		setResult(_resultCode, _resultData);
		super.finish();
	}

	/**
	 * Activity起動時のリスナ
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 渡されたデータを展開
		_productId = getIntent().getExtras().getString("productId");
		// The launching intent must carry extras, since getExtras() is dereferenced for each of
		// the three values.
		_confUrl = getIntent().getExtras().getString("confUrl");
		_type = getIntent().getExtras().getString("type");

		// デバッグモード時はテキスト表示、それ以外は白背景
		if (IabManager.commonInstance().isDebugMode()) {
			TextView tv = new TextView(getApplicationContext());
			// Scrolling lets long server replies be read in the debug text view.
			tv.setMovementMethod(ScrollingMovementMethod.getInstance());
			_view = tv;
		} else {
			_view = new View(getApplicationContext()) {
				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					// Outside debug mode the screen is only painted white.
					canvas.drawColor(Color.WHITE);
				}
			};
		}
		setContentView(_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Fills the debug text with state only; _progressDialog is still null here, which is why
		// updateView checks it before dismissing.
		updateView(null);

		// プログレスダイアログ表示
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setMessage("Connecting...");
		_progressDialog.setCancelable(false);
		_progressDialog.show();

		// 受け付け可能かチェック
		IabManager manager = IabManager.commonInstance();
		// For a type that is neither "subs" nor "inapp", only ENV_SETUP_DONE is required.
		byte checkEnv = IabManager.ENV_SETUP_DONE;
		if ("subs".equals(_type)) {
			checkEnv = IabManager.ENV_SETUP_DONE | IabManager.ENV_SUPPORT_SUBS;
		} else if ("inapp".equals(_type)) {
			checkEnv = IabManager.ENV_SETUP_DONE | IabManager.ENV_SUPPORT_INAPP;
		}
		// checkEnv is a bit mask and every bit in it must be set in getEnv(). ENV_SETUP_DONE is
		// always required, "subs" also needs ENV_SUPPORT_SUBS and "inapp" ENV_SUPPORT_INAPP.
		if (manager.isDisposed() || (manager.getEnv() & checkEnv) != checkEnv) {
			showErrorDialog(1004, "サービスが有効ではありません");
			return;
		}//end

		// デベロッパーペイロード作成
		IabManager.commonInstance().createDevPayload(_productId, this);
	}

	/**
	 * デベロッパーペイロード生成後のコールバック
	 */
	@Override
	public void onCreateDevPayloadResult(String result) {
		/* ペイロード生成成功時（「OK」＋ペイロード） */
		if (TextUtils.isEmpty(result) == false && result.startsWith("OK")) {

			/* 購入フロー起動 */
			// デベロッパーペイロード
			_devPayload = result.substring(3);
			// The payload is result without its first three characters, e.g. "OK:abc" gives "abc";
			// a null bundle from getBuyIntent means no purchase flow could be built.
			Bundle buyIntentBundle = IabManager.commonInstance().getBuyIntent(_productId, _devPayload, _type);
			if (buyIntentBundle == null) {
				showErrorDialog(1001, "購入フローを開始できません");
				return;
			}
			int errorCode = IabManager.commonInstance().getResponseCodeFromBundle(buyIntentBundle);
			switch (errorCode) {
			case IabManager.RESPONSE_RESULT_OK: // 成功
				break;
			case IabManager.RESPONSE_RESULT_ITEM_ALREADY_OWNED: // アイテムがすでに所持されている
				// No new purchase will use the payload just created, so it is deleted before the
				// owned purchase is verified instead.
				IabManager.commonInstance().deleteDevPayload(_devPayload); // DevPayload削除
				launchOwnedItemConsumeFlow(_productId);
				return;
			default : // 不正終了
				showErrorDialog(1002, "購入フローを開始できません(" + errorCode + ")");
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			try {
				// The result comes back to onActivityResult with REQUEST_CODE; the progress dialog
				// is dismissed only once launch succeeds, and on failure the error dialog
				// dismisses it.
				this.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
				_progressDialog.dismiss(); // ※ここではDismiss
			} catch (IntentSender.SendIntentException e) {
				showErrorDialog(1003, "購入フローを開始できません");
			}
		}

		/* その他 */
		else {
			// In debug mode the reply is shown and the screen stays open for Back; otherwise
			// updateView returns false and error 3001 is shown.
			if (!updateView(result)) {
				showErrorDialog(3001, "Payloadの生成に失敗しました");
			}
		}
	}

	/**
	 * Google Play課金Activity起動の結果
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {

		// RequestCodeチェック
		if (requestCode != REQUEST_CODE) {
			// Results for other request codes are not this purchase flow and go to the default
			// handling.
			super.onActivityResult(requestCode, responseCode, data);
			return;
		}//end

		// 受け付け可能かチェック
		IabManager manager = IabManager.commonInstance();
		// The environment is checked again because the shared manager may have changed while the
		// purchase screen was in front.
		byte checkEnv = IabManager.ENV_SETUP_DONE;
		if ("subs".equals(_type)) {
			checkEnv = IabManager.ENV_SETUP_DONE | IabManager.ENV_SUPPORT_SUBS;
		} else if ("inapp".equals(_type)) {
			checkEnv = IabManager.ENV_SETUP_DONE | IabManager.ENV_SUPPORT_INAPP;
		}
		if (manager.isDisposed() || (manager.getEnv() & checkEnv) != checkEnv) {
			showErrorDialog(1005, "サービスが有効ではありません");
			return;
		}//end

		// レスポンスチェック
		if (data == null) {
			showErrorDialog(9001, "予期せぬエラーが発生しました");
			return;
		}//end

		// レスポンスコード
		int responseCodeFromData = manager.getResponseCodeFromIntent(data);
		// 購入成功時のメッセージ文字列(JSON形式)
		String responseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		// 購入成功時のメッセージの署名
		String responseSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// レスポンスチェック
		if (responseCode == Activity.RESULT_OK && responseCodeFromData == IabManager.RESPONSE_RESULT_OK) {
			// Server verification needs both the purchase JSON and its signature.
			if (responseData == null || responseSignature == null) {
				showErrorDialog(9002, "予期せぬエラーが発生しました");
				return;
			}//end

			try {
				// IabPurchase parses responseData as JSON; a parse failure ends in error 9003.
				IabPurchase iabPurchase = new IabPurchase(responseData, responseSignature);

				// サーバーベリファイ開始
				buyComplete(iabPurchase);
				// The dialog was dismissed when billing launched, so it is shown again while the
				// worker thread talks to the server.
				_progressDialog.show(); // ※ここでもShow
			} catch (JSONException e) {
				showErrorDialog(9003, "予期せぬエラーが発生しました");
			}
		}
		// 購入時の失敗
		else if (responseCode == Activity.RESULT_OK) {
			// The activity returned OK but billing reported a non-OK code, which is shown in the
			// message.
			showErrorDialog(9004, "予期せぬエラーが発生しました(" + responseCodeFromData + ")");
		}
		// キャンセル時
		else if (responseCode == Activity.RESULT_CANCELED) {
			// DevPayload削除
			if (!TextUtils.isEmpty(_devPayload)) {
				// A cancelled purchase will not use the payload, so it is removed.
				IabManager.commonInstance().deleteDevPayload(_devPayload);
			}
			// 定期購読でアイテムがすでに所持されている場合
			if ("subs".equals(_type) && responseCodeFromData == IabManager.RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
				// Only for subscriptions does a cancel carrying ITEM_ALREADY_OWNED lead to
				// verifying the owned item; every other cancel just returns RESULT_CANCELED.
				launchOwnedItemConsumeFlow(_productId);
			} else {
				_resultCode = Activity.RESULT_CANCELED;// CANCEL
				_resultData = null;
				IabActivity.this.finish();
			}
		}
		// その他
		else {
			// Any other activity result code is treated as unexpected.
			showErrorDialog(9005, "予期せぬエラーが発生しました");
		}
	}

	/**
	 * 購入完了処理
	 * 
	 * @param purchase
	 */
	private void buyComplete(final IabPurchase purchase) {

		// The Handler is created on the calling main thread, so runnables posted from the worker
		// run where dialogs and finish() may be used.
		final Handler handler = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// サーバーベリファイ
				String originalJson = purchase.getOriginalJson();
				String signature = purchase.getSignature();
				String urlParams = "purchase=" + originalJson + "&signature=" + signature;
				IabResponse iabResponse = new IabResponse() {

					/* リクエストのレスポンスをコールバック */
					@Override
					public boolean response(final int responseCode, final String responseString) throws Exception {
						// ret becomes true only for HTTP 200 and is returned to connectToBackend.
						boolean ret = false;
						if (responseCode == HttpURLConnection.HTTP_OK) {
							ret = true;
							// Only an "inapp" purchase with a "YES" reply is consumed;
							// subscriptions and "NO" replies leave the purchase unconsumed.
							boolean isReleased = responseString.startsWith("YES");
							// 消費型アイテムのみconsume
							if ("inapp".equals(_type) && isReleased) {
								IabManager.commonInstance().consumePurchase(purchase.getPurchaseToken());
							}

							// Either prefix leads to a successful result, so a "NO" reply also
							// returns RESULT_OK with its URL.
							if (isReleased | responseString.startsWith("NO")) {
								handler.post(new Runnable() {
									@Override
									public void run() {

										// The item details feed the purchase tracking calls made
										// before the result is returned.
										IabSkuDetail skuDetail = IabManager.commonInstance().getSkuDetails(_productId, _type);
										// AppsFlyer
										String productId = skuDetail.getProductId();
										// priceAmountMicrosを通貨単位に換算
										float revenue = new BigDecimal(skuDetail.getPriceAmountMicros()).divide(new BigDecimal("1000000")).stripTrailingZeros().floatValue();
										String currency = skuDetail.getPriceCurrencyCode();
										Map<String, Object> eventValues = new HashMap<String, Object>();
										eventValues.put("af_revenue", revenue);
										eventValues.put("af_content_id", productId);
										eventValues.put("af_currency", currency);
										AppsFlyerLib.trackEvent(IabActivity.this, "af_purchase", eventValues);
										// TapJoy
										Tapjoy.trackPurchase(skuDetail.getOriginalJson(), purchase.getOriginalJson(), purchase.getSignature(), null);
										// 結果返却処理
										String[] resholder = responseString.split("\\|"); // 「YES|loadURL」
										_progressDialog.dismiss();
										_resultData = new Intent();
										// The reply is split on '|' and the part after the first
										// bar becomes loadUrl, e.g. "YES|page" gives "page".
										_resultData.putExtra("loadUrl", resholder[1]);
										_resultCode = Activity.RESULT_OK;// OK
										IabActivity.this.finish();
									}
								});
							} else if (!responseString.startsWith("NO")) {
								// A reply starting with neither prefix is shown in debug mode;
								// otherwise error 2001 is shown.
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (!updateView(responseString)) {
											showErrorDialog(2001, "サーバー接続に失敗しました");
										}
									}
								});
							}
						} else {
							// エラー
							handler.post(new Runnable() {
								@Override
								public void run() {
									// A non-200 status is reported with its code through the UI
									// thread.
									showErrorDialog(2002, "サーバー接続に失敗しました(" + responseCode + ")");
								}
							});
						}
						return ret;
					}
				};
				final int errorcode = IabManager.commonInstance().connectToBackend(_confUrl, urlParams, iabResponse);
				// A negative return from connectToBackend is treated as a connection failure and
				// reported with its value.
				if (errorcode < 0) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showErrorDialog(2010, "サーバー接続に失敗しました(" + errorcode + ")");
						}
					});
				}
			}
		};
		// The network request runs off the main thread, so results reach the UI only through
		// handler posts.
		Thread thread = new Thread(r);
		thread.start();
	}

	/**
	 * 所持済みアイテムのサーバーベリファイ
	 * 
	 * @param productId
	 */
	private void launchOwnedItemConsumeFlow(final String productId) {

		// Shown again because the cancel path through onActivityResult arrives after the dialog
		// was dismissed at launch.
		_progressDialog.show(); // ※ここでもShow

		final Handler handler = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {

				// The first owned purchase of this type whose product ID matches is verified; if
				// none matches, error 4001 is posted.
				for (final IabPurchase purchase : IabManager.commonInstance().getPurchases(_type)) {
					// product id一致
					if (productId.equals(purchase.getProductId())) {
						// サーバーベリファイ
						String originalJson = purchase.getOriginalJson();
						String signature = purchase.getSignature();
						String urlParams = "purchase=" + originalJson + "&signature=" + signature;
						IabResponse iabResponse = new IabResponse() {

							/* リクエストのレスポンスをコールバック */
							@Override
							public boolean response(final int responseCode, final String responseString) throws Exception {
								boolean ret = false;
								if (responseCode == HttpURLConnection.HTTP_OK) {
									ret = true;
									boolean isReleased = responseString.startsWith("YES");
									// 消費型アイテムのみconsume
									if ("inapp".equals(_type) && isReleased) {
										// The consume rule matches buyComplete: only "inapp" items
										// with a "YES" reply.
										IabManager.commonInstance().consumePurchase(purchase.getPurchaseToken());
									}

									// Same reply handling as buyComplete, but without the purchase
									// tracking calls.
									if (isReleased | responseString.startsWith("NO")) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												// 結果返却処理
												String[] resholder = responseString.split("\\|"); // 「YES|loadURL」
												_progressDialog.dismiss();
												_resultData = new Intent();
												_resultData.putExtra("loadUrl", resholder[1]);
												_resultCode = Activity.RESULT_OK;// OK
												IabActivity.this.finish();
											}
										});
									} else if (!responseString.startsWith("NO")) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												if (!updateView(responseString)) {
													showErrorDialog(2003, "サーバー接続に失敗しました");
												}
											}
										});
									}
								} else {
									// エラー
									handler.post(new Runnable() {
										@Override
										public void run() {
											showErrorDialog(2004, "サーバー接続に失敗しました(" + responseCode + ")");
										}
									});
								}
								return ret;
							}
						};
						final int errorcode = IabManager.commonInstance().connectToBackend(_confUrl, urlParams, iabResponse);
						if (errorcode < 0) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showErrorDialog(2011, "サーバー接続に失敗しました(" + errorcode + ")");
								}
							});
						}
						// Returning after the first match sends at most one request and skips the
						// 4001 error.
						return;
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						showErrorDialog(4001, "購入済みアイテムが見つかりません");
					}
				});
			}
		};
		Thread thread = new Thread(r);
		thread.start();
	}

	/**
	 * デバッグ用テキスト更新
	 * 
	 * @param serverReturn
	 */
	private boolean updateView(String serverReturn) {
		if (_view instanceof TextView == false) {
			// Outside debug mode false is returned, and callers then show an error dialog instead.
			return false;
		}
		TextView view = (TextView) _view;
		// The environment bits are shown in binary, e.g. 5 becomes "101".
		String env = Integer.toBinaryString(IabManager.commonInstance().getEnv());
		StringBuilder sb = new StringBuilder();
		sb.append("【 DebugMode 】<br />");
		sb.append("[Env] = " + env + "<br />");
		sb.append("[Type] = " + _type + "<br />");
		sb.append("[ProductId] = " + _productId + "<br />");
		sb.append("[ConfUrl] = " + _confUrl + "<br />");
		sb.append("<br />");
		sb.append("Backキーで戻る<br />");
		sb.append("-----<br />");
		if (TextUtils.isEmpty(serverReturn) == false) {
			// The server text is appended as is and rendered as HTML by Html.fromHtml.
			sb.append(serverReturn);
		}
		view.setText(Html.fromHtml(sb.toString()));
		view.invalidate();
		if (_progressDialog != null) {
			// In debug mode a shown reply ends the wait, so the progress dialog is dismissed here.
			_progressDialog.dismiss();
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch event that reaches the activity is consumed.
		return true;
	}//end
}
