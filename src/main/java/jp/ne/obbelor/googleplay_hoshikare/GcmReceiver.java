/*
 * Copies the incoming intent with its action and extras, retargets it at GcmService and starts
 * that service to handle the message.
 */
package jp.ne.obbelor.googleplay_hoshikare;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * GCMメッセージを受けてGcmServiceを起動する
 */
public class GcmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setComponent(new ComponentName(context, GcmService.class)));
	}
}
