/*
 * Binds the billing service through startSetup, which sets mSetupDone only when isBillingSupported
 * answers OK. Every later operation first calls requireSetUp and then startOperation, which claims
 * the single mOperation slot until endOperation frees it. Inventory and consume talk to the
 * service on a new thread and post back through mHandler, where endOperation runs before the
 * listener is called. The purchase flow instead stays open until handleActivityResult, matched by
 * mRequestCode and the operation name. dispose unbinds and clears the context and service, after
 * which requireNotDisposed throws.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.welriria.androidsdk.util.IAPExceptionUtils;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing (version 3) through Google Play's billing service: binds the service, reads the owned
 * purchases, runs the purchase flow (the service's buy screen, whose result comes back through
 * handleActivityResult) and consumes purchases. A purchase counts only when its signature verifies
 * with the app's public key. Listeners are called on the main thread. Only one
 * asynchronous operation (inventory, purchase flow, consume) may run at a time; starting a second, or
 * any before setup, throws IAPExceptionUtils.
 */
public class IabHelper {

	/**
	 * Response codes as the service returns them; the helper also reports 3 itself when the
	 * service cannot be bound or wrapped.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// the helper's own result codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	/**
	 * Every service call and every Purchase made here uses this type, so only in-app items are
	 * handled.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	static final int API_VERSION = 3;

	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";
	boolean mSetupDone = false;
	boolean mDisposed = false;
	/**
	 * Name of the running asynchronous operation, or null when none runs. handleActivityResult
	 * compares it with "launchPurchaseFlow", so that string must match the one passed to
	 * startOperation.
	 */
	String mOperation = null;

	Context mContext;
	/**
	 * Set in onServiceConnected; cleared again on disconnect and on dispose.
	 */
	public IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper: worker threads post their results here, so listeners run on the
	 * main thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Request code of the buy screen now open; handleActivityResult ignores results with any other
	 * code.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	/** The app's public key (base64, X.509): each purchase's signature is verified with it. */
	String mSignatureBase64;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept so the helper holds no activity, and the binding does
		// not belong to a screen.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds the billing service; the listener hears whether in-app billing can be used. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		requireNotDisposed();
		// A setup the service answered with anything but OK leaves mSetupDone false, so this check
		// lets startSetup be called again.
		if (mSetupDone) throw new IAPExceptionUtils("billing is already set up");
		logDebug("setup");
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is dropped without calling the listener.
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "no billing service on this device"));
					return;
				}
				try {
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					// Only OK marks setup done. For example, a response of 3 reaches the listener
					// as 3 with "in-app billing not supported", and mSetupDone stays false.
					if (response == BILLING_RESPONSE_RESULT_OK) mSetupDone = true;
					listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "billing set up" : "in-app billing not supported"));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "billing service failed during setup"));
				}
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// A true return means the connection will arrive later through conn; the connection is
		// kept so dispose can unbind it. On false the listener is called before startSetup
		// returns.
		if (mContext.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = conn;
		} else {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "no billing service on this device"));
		}
	}

	public void dispose() {
		logDebug("dispose");
		mSetupDone = false;
		// mServiceConn is nulled below, so a second dispose does not unbind again.
		if (mServiceConn != null && mContext != null) mContext.unbindService(mServiceConn);
		// With mDisposed set, results still running on worker threads skip their listeners, and
		// further calls throw.
		mDisposed = true;
		mContext = null;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public boolean getIsSetup() {
		return mSetupDone;
	}

	public IInAppBillingService getService() {
		return mService;
	}

	/**
	 * Opens the billing service's buy screen for sku; the activity must hand its onActivityResult to
	 * handleActivityResult, which tells the listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		requireSetUp("launchPurchaseFlow");
		// Claimed before the service call and held while the buy screen is open, until
		// handleActivityResult releases it.
		startOperation("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// A bundle without RESPONSE_CODE counts as OK (see getResponseCode).
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "the buy screen could not be had");
			} else {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Saved before the screen starts, so that handleActivityResult can match the
				// result and find the listener.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// Returns with the operation still claimed; handleActivityResult ends it.
				return;
			}
		} catch (SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "the buy screen could not be opened");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "billing service failed opening the buy screen");
		}
		// Every failure path releases the slot before the listener runs, so the listener can start
		// another operation; the purchase is null.
		endOperation();
		if (listener != null) listener.onIabPurchaseFinished(result, null);
	}

	/** Finishes the purchase flow with the buy screen's result; false if requestCode is not the flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Both checks are needed: a result with the same request code while no purchase flow runs
		// is not taken. A false return lets the activity pass the result on.
		if (requestCode != mRequestCode || !"launchPurchaseFlow".equals(mOperation)) return false;
		// Released before the listener is called, so the listener may start the next operation.
		endOperation();
		IabResult result;
		Purchase purchase = null;
		// Cancel is checked before missing data, so a cancel with no intent reports -1005, not
		// -1002.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "the user backed out");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "the buy screen gave no data");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "the buy screen gave an unknown result");
		} else {
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "the purchase failed");
			} else if (purchaseData == null || dataSignature == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "the purchase came without its data or signature");
			} else if (!verifyPurchase(purchaseData, dataSignature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "the purchase's signature does not verify");
			} else {
				try {
					purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "purchased");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "the purchase data does not parse");
				}
			}
		}
		logDebug("purchase: " + result);
		// Cleared before the call so the helper drops its reference to the listener.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (listener != null) listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/** Reads the owned purchases. The inventory keeps no details: callers read them through getService(). */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		requireSetUp("queryInventory");
		startOperation("refresh inventory");
		// Read on the calling thread, before dispose can null mContext.
		final String packageName = mContext.getPackageName();
		// Service calls block, so they run on a new thread and not on the main thread.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv, packageName);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "billing service failed reading the inventory");
				}
				final IabResult done = result;
				mHandler.post(new Runnable() {
					public void run() {
						// Runs even after dispose, so the slot is freed; the inventory is handed
						// over only on success.
						endOperation();
						if (!mDisposed && listener != null) listener.onQueryInventoryFinished(done, done.isSuccess() ? inv : null);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through the owned purchases: each page's INAPP_CONTINUATION_TOKEN is passed to the
	 * next getPurchases call, and a failing page ends the read with its code.
	 */
	IabResult queryPurchases(Inventory inv, String packageName) throws RemoteException {
		String continuation = null;
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuation);
			int response = getResponseCode(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "the owned purchases could not be read");
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (purchaseDataList == null || signatureList == null) return new IabResult(IABHELPER_BAD_RESPONSE, "the owned purchases came without their lists");
			// Signatures are matched to data by index. A purchase that does not verify is logged
			// and left out without failing the read, but one that does not parse ends it with
			// -1002.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					Log.w(mDebugTag, "an owned purchase's signature does not verify: not listed");
					continue;
				}
				try {
					// Keyed by SKU, so a later purchase of the same SKU replaces an earlier one.
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
				} catch (JSONException e) {
					return new IabResult(IABHELPER_BAD_RESPONSE, "an owned purchase does not parse");
				}
			}
			continuation = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuation != null && continuation.length() > 0);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "inventory read");
	}

	/** Consumes the purchase at the billing service, so that its item can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		requireSetUp("consume");
		startOperation("consume");
		final String packageName = mContext.getPackageName();
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				// A missing or empty token gives -1007 without calling the service.
				String token = purchase.getToken();
				if (token == null || token.length() == 0) {
					result = new IabResult(IABHELPER_MISSING_TOKEN, "no token to consume " + purchase.getSku());
				} else {
					try {
						// The service's code becomes the result's code, so any non-zero answer
						// reaches the listener as a failure.
						int response = mService.consumePurchase(API_VERSION, packageName, token);
						result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "consumed " : "could not consume ") + purchase.getSku());
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "billing service failed consuming " + purchase.getSku());
					}
				}
				final IabResult done = result;
				mHandler.post(new Runnable() {
					public void run() {
						endOperation();
						if (!mDisposed && listener != null) listener.onConsumeFinished(purchase, done);
					}
				});
			}
		}).start();
	}

	/** Whether signature (base64) is the public key's SHA1withRSA signature of signedData, as Play signs purchases. */
	boolean verifyPurchase(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The public key is decoded and built again on every call.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// a key or signature that does not decode verifies nothing
			return false;
		}
	}

	static int getResponseCode(Bundle b) {
		// A null bundle or a missing key gives 0 (OK). The service may store the code as Integer
		// or Long; a Long is narrowed to int.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o == null) return BILLING_RESPONSE_RESULT_OK;
		return o instanceof Long ? (int) ((Long) o).longValue() : (Integer) o;
	}

	void requireNotDisposed() {
		if (mDisposed) throw new IAPExceptionUtils("billing was disposed of");
	}

	void requireSetUp(String operation) {
		requireNotDisposed();
		if (!mSetupDone) throw new IAPExceptionUtils("billing is not set up: " + operation);
	}

	synchronized void startOperation(String operation) {
		// Synchronized with endOperation on the helper. A clash throws with a message such as
		// "consume while refresh inventory runs".
		if (mOperation != null) throw new IAPExceptionUtils(operation + " while " + mOperation + " runs");
		mOperation = operation;
		logDebug("start " + operation);
	}

	synchronized void endOperation() {
		logDebug("end " + mOperation);
		mOperation = null;
	}

	void logDebug(String msg) {
		// Logs only after enableDebugLogging(true).
		if (mDebugLog) Log.d(mDebugTag, msg);
	}
}
