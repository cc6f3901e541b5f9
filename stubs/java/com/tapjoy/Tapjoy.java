/*
 * Stand-in for the Tapjoy SDK, which no registry serves: it logs the purchases it is given.
 */
package com.tapjoy;

import android.util.Log;

public class Tapjoy {
	public static void trackPurchase(String skuDetails, String purchaseData, String dataSignature, String campaignId) {
		Log.i("Tapjoy", "trackPurchase " + skuDetails + " " + purchaseData + " " + dataSignature + " " + campaignId);
	}
}
