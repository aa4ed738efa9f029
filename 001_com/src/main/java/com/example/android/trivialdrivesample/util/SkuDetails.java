/*
 * Reads the productId and the two price fields from one item's details JSON; missing fields become
 * empty strings, and malformed JSON throws JSONException.
 */
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One product's details as the billing service lists them (getSkuDetails' DETAILS_LIST). */
public class SkuDetails {
	String mSku;
	String mPriceAmountMicros;
	String mPriceCurrencyCode;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		// Kept as text; micros are millionths of the currency unit, e.g. 990000 for 0.99.
		mPriceAmountMicros = o.optString("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
	}

	public String getSku() { return mSku; }
	public String getPrice_amount_micros() { return mPriceAmountMicros; }
	public String getPrice_currency_code() { return mPriceCurrencyCode; }
}
