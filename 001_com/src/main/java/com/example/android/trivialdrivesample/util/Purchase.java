/*
 * Parses one purchase's JSON once, in the constructor. optString turns missing fields into empty
 * strings, so a purchase without a token has an empty token, which consumeAsync refuses; malformed
 * JSON throws JSONException. The JSON text and the signature are kept as given, so the signature
 * can be checked against exactly those characters.
 */
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase as the billing service reports it: its JSON data and the signature over it. */
public class Purchase {
	String mItemType;
	String mOrderId;
	String mSku;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		// productId is the SKU that Inventory uses as its key.
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getSku() { return mSku; }
	public String getOrderId() { return mOrderId; }
	public String getToken() { return mToken; }
	public String getSignature() { return mSignature; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
