/*
 * Stand-in for the SmartBeat crash-reporting SDK, which no registry serves: it logs each call.
 */
package com.smrtbeat;

import android.app.Application;
import android.util.Log;

public class SmartBeat {
	private static final String TAG = "SmartBeat";

	public static void initAndStartSession(Application app, String apiKey) {
		Log.i(TAG, "initAndStartSession " + app.getPackageName() + " " + apiKey);
	}

	public static void enableAutoScreenCapture() {
		Log.i(TAG, "enableAutoScreenCapture");
	}

	public static void enableLogCat() {
		Log.i(TAG, "enableLogCat");
	}
}
