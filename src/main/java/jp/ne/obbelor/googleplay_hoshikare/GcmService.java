/*
 * Turns an incoming GCM message into a status-bar notification that opens Hoshikare. The message
 * must carry non-empty "title", "text" and "ticker" extras. Nothing is posted while the app's
 * process is in the foreground, and an optional numeric "id" extra picks the notification slot.
 */
package jp.ne.obbelor.googleplay_hoshikare;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.List;

import jp.ne.obbelor.gcm.GcmIntentService;

/**
 * GCMサービス
 */
public class GcmService extends GcmIntentService {

	/**
	 * Each missing piece ends the method silently; the foreground check comes before the ticker is
	 * read.
	 */
	@Override
	public void onRemoteNotification(Bundle extras) {
		// タイトル取得
		String title = extras.getString("title");
		if (TextUtils.isEmpty(title)) {
			return;
		}

		// メッセージ取得
		String text = extras.getString("text");
		if (TextUtils.isEmpty(text)) {
			return;
		}

		// 前面起動時は表示しない
		if (isForeground()) {
			return;
		}

		// ティッカー取得
		String ticker = extras.getString("ticker");
		if (TextUtils.isEmpty(ticker)) {
			return;
		}

		// 表示アクティビティー
		Intent intent = new Intent(this, Hoshikare.class);
		intent.putExtra("NotificationFlag", true);
		// Required because a Service has no task of its own to start the activity in.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	// 前面に表示
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

		// 表示オブジェクト構築
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(getApplicationInfo().icon);
		builder.setTicker(ticker);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setContentIntent(pendingIntent);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);

		// 通知ID
		int id = 0;
		// With no "id" the notification uses 0, so a later message with the same id replaces it;
		// for example, "7" gives 7. A non-numeric value makes parseInt throw
		// NumberFormatException.
		String idText = extras.getString("id");
		if (!TextUtils.isEmpty(idText)) {
			id = Integer.parseInt(idText);
		}

		// 表示
		NotificationManager notificationManager =  (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(id, builder.build());
	}

	/**
	 * 前面起動確認
	 * @return true: 前面起動
	 */
	private boolean isForeground() {
		boolean retVal = false;

		// アプリプロセス取得
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();

		// 生存チェック
		String packageName = getPackageName();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			// 前面で動作しているプロセスか判定
			if (info.processName.equals(packageName) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				retVal = true;

				// 確認できれば中止
				break;
			}
		}
		return retVal;
	}

}
