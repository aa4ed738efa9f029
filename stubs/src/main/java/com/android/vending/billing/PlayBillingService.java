// Stand-in for Google Play's billing service (what binding "com.android.vending.billing.InAppBillingService.BIND" reaches): unpaid; only a test's own completePurchase() completes a purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the products a caller sets, the purchases owned (by token) and the one purchase waiting on its
 * buy screen. Nothing is owned and no purchase completes until a test's own call of completePurchase();
 * PlayPurchaseActivity's buy button answers unpaid. What it sells is signed with its own RSA key pair,
 * whose public key getPublicKey() gives, to hand to the billing helper. Register it for the binding intent, e.g. under Robolectric
 * shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, name, service).
 */
public class PlayBillingService extends IInAppBillingService.Stub {

	private final Context context;
	private final Map<String, String> products = new LinkedHashMap<String, String>();
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private String[] pending;
	private int orders;
	private final KeyPair keys;

	public PlayBillingService(Context context) {
		this.context = context;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keys = generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The public key (base64, X.509) that verifies what this service signs. */
	public String getPublicKey() {
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/** Lists a product for getSkuDetails and makes it buyable. */
	public synchronized void setProduct(String sku, String title, String price, long priceMicros, String currency) throws JSONException {
		products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title).put("price", price)
				.put("price_amount_micros", priceMicros).put("price_currency_code", currency).toString());
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (ids == null) return response(5);
		ArrayList<String> details = new ArrayList<String>();
		for (String id : ids) {
			if (products.containsKey(id)) details.add(products.get(id));
		}
		Bundle b = response(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	/** 4: no such product, 7: already owned; else a PendingIntent to the buy screen. */
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!products.containsKey(sku)) return response(4);
		for (String[] p : owned.values()) {
			if (p[0].equals(packageName) && p[1].equals(sku)) return response(7);
		}
		pending = new String[] {packageName, sku, developerPayload};
		Bundle service = new Bundle();
		service.putBinder("service", this);
		Intent screen = new Intent(context, PlayPurchaseActivity.class).putExtras(service).putExtra("sku", sku);
		Bundle b = response(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return b;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] p : owned.values()) {
			if (!p[0].equals(packageName)) continue;
			data.add(p[2]);
			signatures.add(p[3]);
		}
		Bundle b = response(0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	/** 0 when the token was owned (it no longer is), 8 (not owned) otherwise. */
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		String[] p = owned.get(purchaseToken);
		if (p == null || !p[0].equals(packageName)) return 8;
		owned.remove(purchaseToken);
		return 0;
	}

	/** The purchases owned now, as their purchase JSON. */
	public synchronized ArrayList<String> getOwned() {
		ArrayList<String> list = new ArrayList<String>();
		for (String[] p : owned.values()) list.add(p[2]);
		return list;
	}

	/**
	 * Completes the purchase waiting on the buy screen: it becomes owned, and the returned Intent is the
	 * screen's result data (RESPONSE_CODE 0, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE). The signature is
	 * SHA1withRSA over the data with this service's private key, as Play signs.
	 */
	public synchronized Intent completePurchase() throws Exception {
		if (pending == null) throw new IllegalStateException("no purchase is waiting on the buy screen");
		String token = UUID.randomUUID().toString();
		String data = new JSONObject().put("orderId", "GPA.STANDIN-" + (++orders)).put("packageName", pending[0])
				.put("productId", pending[1]).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", pending[2]).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(token, new String[] {pending[0], pending[1], data, signature});
		pending = null;
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	/** The user backs out of the buy screen: the result data carries RESPONSE_CODE 1 (user canceled). */
	public synchronized Intent cancelPurchase() {
		pending = null;
		return new Intent().putExtra("RESPONSE_CODE", 1);
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
