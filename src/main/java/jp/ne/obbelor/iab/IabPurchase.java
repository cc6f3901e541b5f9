/*
 * Holds one purchase: the raw JSON and signature as received, plus productId and purchaseToken
 * read from that JSON.
 */
package jp.ne.obbelor.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class IabPurchase {

	private final String _originalJson;
	private final String _signature;
	private final String _productId;
	private final String _purchaseToken;
	
	public String getOriginalJson() { return _originalJson; }
	public String getSignature() { return _signature; }
	public String getProductId() { return _productId; }
	public String getPurchaseToken() { return _purchaseToken; }
	
	public IabPurchase(String originalJson, String signature) throws JSONException {
		_originalJson = originalJson;
		_signature = signature;
        JSONObject object = new JSONObject(originalJson);
        // optString gives an empty string for a missing key, which getPurchases uses to drop
        // entries without a token; invalid JSON throws.
        _productId = object.optString("productId");
        _purchaseToken = object.optString("purchaseToken");
	}
}
