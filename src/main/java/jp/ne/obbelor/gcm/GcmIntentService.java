/*
 * For each intent handed to the IntentService worker thread, asks GoogleCloudMessaging for its
 * message type and gives the extras of plain data messages to the subclass's onRemoteNotification;
 * other types and intents without extras are dropped.
 */
package jp.ne.obbelor.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * GCMメッセージ受信サービス: hands a received message's extras to onRemoteNotification.
 */
public abstract class GcmIntentService extends IntentService {
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
		if (extras != null && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			onRemoteNotification(extras);
		}
	}

	public abstract void onRemoteNotification(Bundle extras);
}
