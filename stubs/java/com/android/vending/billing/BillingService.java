/*
 * Stand-in for the Play Store's billing service, which no registry serves. It answers unpaid: it
 * sells the products that a test adds, owns nothing, and a purchase is made only by a test's own
 * call to buy(), which answers as the store's purchase screen would. Owned products stay owned
 * until they are consumed.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingService extends Service {
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/** productId to its details: type, price and currency. */
	private static final Map<String, String[]> PRODUCTS = new LinkedHashMap<String, String[]>();
	/** purchaseToken to {productId, type, purchase data}. */
	private static final Map<String, String[]> OWNED = new LinkedHashMap<String, String[]>();
	private static String[] _pendingBuy;

	public static synchronized void addProduct(String productId, String type, long priceAmountMicros, String currency) {
		PRODUCTS.put(productId, new String[] { type, Long.toString(priceAmountMicros), currency });
	}

	/** Pays for the product of the last buy intent, as the user would on the store's screen. */
	public static synchronized Intent buy() {
		String productId = _pendingBuy[0];
		String token = UUID.randomUUID().toString();
		String data = "{\"orderId\":\"" + token.substring(0, 8) + "\",\"packageName\":\"" + _pendingBuy[3]
				+ "\",\"productId\":\"" + productId + "\",\"purchaseTime\":" + System.currentTimeMillis()
				+ ",\"purchaseState\":0,\"developerPayload\":\"" + _pendingBuy[2] + "\",\"purchaseToken\":\"" + token + "\"}";
		OWNED.put(token, new String[] { productId, _pendingBuy[1], data });
		_pendingBuy = null;
		Intent result = new Intent();
		result.putExtra("RESPONSE_CODE", RESULT_OK);
		result.putExtra("INAPP_PURCHASE_DATA", data);
		// The signature is always empty in this stub, whereas the Play Store returns a signature
		// of the purchase data made with the app's key.
		result.putExtra("INAPP_DATA_SIGNATURE", "");
		return result;
	}

	public static synchronized void reset() {
		PRODUCTS.clear();
		OWNED.clear();
		_pendingBuy = null;
	}

	private final IInAppBillingService.Stub _binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return "inapp".equals(type) || "subs".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			synchronized (BillingService.class) {
				for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
					String[] product = PRODUCTS.get(productId);
					if (product != null && product[0].equals(type)) {
						details.add("{\"productId\":\"" + productId + "\",\"type\":\"" + type + "\",\"price\":\""
								+ product[1] + " " + product[2] + "\",\"price_amount_micros\":\"" + product[1]
								+ "\",\"price_currency_code\":\"" + product[2] + "\"}");
					}
				}
			}
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", RESULT_OK);
			bundle.putStringArrayList("DETAILS_LIST", details);
			return bundle;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			synchronized (BillingService.class) {
				String[] product = PRODUCTS.get(sku);
				if (product == null || !product[0].equals(type)) {
					bundle.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
					return bundle;
				}
				for (String[] owned : OWNED.values()) {
					if (owned[0].equals(sku)) {
						bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
						return bundle;
					}
				}
				_pendingBuy = new String[] { sku, type, developerPayload, packageName };
			}
			Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
			bundle.putInt("RESPONSE_CODE", RESULT_OK);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> items = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			synchronized (BillingService.class) {
				for (String[] owned : OWNED.values()) {
					if (owned[1].equals(type)) {
						items.add(owned[0]);
						data.add(owned[2]);
						signatures.add("");
					}
				}
			}
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", RESULT_OK);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (BillingService.class) {
				return OWNED.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	/** Whether the product is owned, for a test to read. */
	public static synchronized boolean owns(String productId) {
		for (String[] owned : OWNED.values()) {
			if (owned[0].equals(productId)) {
				return true;
			}
		}
		return false;
	}
}
