/*
 * Stand-in for the Noah ad SDK's activity layer, which no registry serves. It logs its calls;
 * the banner is a plain "AD" strip at the bottom of the screen, 50dp high like an ad banner,
 * and touching it reports onBanner(902) as the SDK does.
 */
package jp.ne.obbelor.sega_noah;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SegaNoahActivity extends Activity {
	private static final String TAG = "Noah";

	private TextView _banner;

	public void noahInit(String appId, String secretKey, String offerId, String userId, boolean debug) {
		Log.i(TAG, "noahInit " + appId + " " + offerId + " " + userId + " " + debug);
	}

	public void noahShowBanner() {
		if (_banner == null) {
			_banner = new TextView(this);
			_banner.setText("AD");
			_banner.setGravity(Gravity.CENTER);
			_banner.setTextColor(Color.WHITE);
			_banner.setBackgroundColor(Color.rgb(0x00, 0x60, 0x30));
			_banner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBanner(902);
				}
			});
			int height = (int)(50 * getResources().getDisplayMetrics().density);
			addContentView(_banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
		}
		_banner.setVisibility(View.VISIBLE);
	}

	public void noahCloseBanner() {
		if (_banner != null) {
			_banner.setVisibility(View.GONE);
		}
	}

	public void noahLog(String message) {
		Log.d(TAG, message);
	}

	public void onBanner(int eventCode) {
		Log.i(TAG, "onBanner " + eventCode);
	}

	public void onCommit(int status, String actionId) {
		Log.i(TAG, "onCommit " + status + " " + actionId);
	}
}
