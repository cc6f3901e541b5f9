/*
 * Parses one product detail JSON string into its id, display price, price in micros and currency
 * code, keeping the raw text.
 */
package jp.ne.obbelor.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class IabSkuDetail {

	private final String _originalJson;
	private final String _productId;
	private final String _price;
	private final String _priceAmountMicros;
	private final String _priceCurrencyCode;
	
	public String getOriginalJson() { return _originalJson; }
	public String getProductId() { return _productId; }
	public String getPrice() { return _price; }
	public String getPriceAmountMicros() { return _priceAmountMicros; }
	public String getPriceCurrencyCode() { return _priceCurrencyCode; }

	public IabSkuDetail(String originalJson) throws JSONException {
		_originalJson = originalJson;
        JSONObject object = new JSONObject(originalJson);
        // getString throws JSONException when any of the four keys is missing, so getSkuDetails
        // skips such entries rather than returning partial data.
        _productId = object.getString("productId");
        _price = object.getString("price");
        _priceAmountMicros = object.getString("price_amount_micros");
        _priceCurrencyCode = object.getString("price_currency_code");
	}
	
}
