/*
 * Base for a Google Play in-app purchase activity. initIapData starts the billing helper and
 * queries the inventory, then getPrice fetches store prices on a worker thread and message 0 calls
 * the subclass's preparePay. pay() either resubmits a stored failed order or clears any pending
 * purchase of sku, asks the server for an order id and launches the purchase flow. The result goes
 * to onActivityResult and then mPurchaseFinishedListener, which reports the purchase to the
 * server, keeps it in fail_order if that fails, and consumes it. Worker threads hand each outcome
 * to the handler as a message code from 0 to 6, so all UI work runs on the main thread.
 */
package com.welriria.androidsdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.welriria.androidsdk.util.ConstantUtil;
import com.welriria.androidsdk.util.HttpTool;
import com.welriria.androidsdk.util.IAPExceptionUtils;
import com.welriria.androidsdk.util.IapUtils;
import com.welriria.androidsdk.util.MD5;
import com.welriria.androidsdk.util.ResourceUtil;
import com.welriria.androidsdk.util.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public abstract class PaymentBaseActivity extends Activity {

	/**
	 * Log tag used by every log call in this class; subclasses may replace it.
	 */
	protected String TAG = "PaymentFatherActivity";

	protected static final int RC_REQUEST = 10001; // request code for the purchase flow

	/**
	 * Becomes true only after billing setup succeeds; message 3 refuses to launch a purchase while
	 * it is false.
	 */
	protected boolean iap_is_ok = false;

	/**
	 * Product catalog from IapUtils. getPrice overwrites each entry's amount and currency with
	 * store values, and the payload and server parameters are read from it.
	 */
	protected ArrayList<ProductBean> proArrayList = null;

	protected IabHelper mHelper;

	/**
	 * The user, role, server and remark fields are not set here; they must be filled before pay(),
	 * because they go into the order request, the payload and the signatures.
	 */
	protected String userid;

	protected String roleid;

	protected String serverid;

	protected  String remark;

	/**
	 * Set from the server's "ok:<id>" reply in getOrderId on a worker thread and read on the main
	 * thread when message 3 builds the payload.
	 */
	protected String orderId;

	/**
	 * This and purchaseData are copied from the purchase result intent in onActivityResult; the
	 * purchase listener stops early while either is null.
	 */
	protected String dataSignature;

	protected String purchaseData;

	protected IInAppBillingService billingservice;

	/**
	 * Product that pay() buys when no failed order is waiting.
	 */
	protected String sku;

	protected ArrayList<String> skus;

	/**
	 * Sent as the "platform" parameter and included in both order signatures.
	 */
	protected static final String PLATFORM = "google";

	protected Context mContext;

	protected static int selectFlag = 0;

	/**
	 * "*"-joined record of a purchase the server did not confirm, kept in shared preferences under
	 * "fail_order"; a non-empty value makes pay() resubmit it instead of buying.
	 */
	protected String fail_order;

	abstract void initData();

	/**
	 * Called from initIapData before billing setup starts.
	 */
	abstract void initView();

	/**
	 * Called through handler message 0 once getPrice has filled in store prices.
	 */
	abstract void preparePay();

	/**
	 * Must run before pay(), because it creates mHelper and loads fail_order; setup finishes
	 * asynchronously, so iap_is_ok stays false until the listener runs.
	 */
	protected void initIapData() {

		// The shared preferences are kept in a static field of ViewUtil and created only on first
		// use.
		if (ViewUtil.sp == null) {

			ViewUtil.sp = PreferenceManager.getDefaultSharedPreferences(this);
		}
		Integer sdk_version = Integer.valueOf(Build.VERSION.SDK);
		if (sdk_version >= Build.VERSION_CODES.HONEYCOMB)
			this.setFinishOnTouchOutside(false);

		fail_order = ViewUtil.sp.getString("fail_order", "");
		if ("".equals(fail_order) || "" == fail_order) {

			Log.i("info", "fail_order:    " + fail_order);
		}

		String base64EncodedPublicKey = IapUtils.base64EncodedPublicKey;

		mHelper = new IabHelper(ViewUtil.mContext,base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);
		Log.d(TAG, "Starting setup.");

		proArrayList = IapUtils.getProductBeanList();

		initView();

		// On success the inventory query chains into mGotInventoryListener, and from there to
		// getPrice and preparePay.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// The helper can be disposed and nulled in onDestroy while setup is still running,
				// so a late callback does nothing.
				if (mHelper == null)
					return;

				iap_is_ok = true;
				try {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (IAPExceptionUtils e) {
					e.printStackTrace();
					handleException(e);
				}
			}
		});
	}

	/**
	 * Every worker thread in this class reports here, so toasts, dialogs and the purchase launch
	 * run on the main thread. Codes: 0 prices ready, 1 network error, 2 order id refused, 3 order
	 * id received, 4 payment report reply, 5 recovery reply, 6 billing helper exception.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					preparePay();
					break;
				case 1:

					Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "network_not_good"), Toast.LENGTH_LONG).show();
					break;
				case 2:

					Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "getorderid_fail"), Toast.LENGTH_LONG).show();
					break;
				// Order id received: builds the developer payload for the purchase and launches
				// the flow. msg.obj carries the product id.
				case 3:
					String sku = (String) msg.obj;
					StringBuilder extraData = new StringBuilder();

					// "*"-separated order fields, read back by pay() when recovering a failed order
					extraData.append(userid + "*"
							+ roleid + "*"
							+ ViewUtil.mGameid
							+ "*" + serverid
							+ "*" + orderId
							+ "*" + sku
							+ "*");

					// Appends the catalog fields of the matching product, giving 11 fields in all,
					// indices 0 to 10, which pay() reads back by position.
					for (int i = 0; i < proArrayList.size(); i++) {
						ProductBean productBean = proArrayList.get(i);
						if (sku.equals(productBean.getProductId())) {

							extraData.append(productBean.getDescription()
									+ "*" + productBean.getPrice() + "*"
									+ productBean.getPrice_amount_micros()
									+ "*"
									+ productBean.getPrice_currency_code()
									+ "*" + productBean.getGold());
						}
					}
					Log.i(TAG, "extraData:   " + extraData.toString());

					if (iap_is_ok) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The purchase launch needs the activity in mContext, so it is skipped
						// while any of these is null.
						if (!(mHelper == null || mContext == null || mPurchaseFinishedListener == null)) {
							try {
								mHelper.launchPurchaseFlow(((Activity) mContext), sku, RC_REQUEST, mPurchaseFinishedListener, extraData.toString());
							} catch (IAPExceptionUtils e) {
								e.printStackTrace();
								handleException(e);
							}
						}
					} else {
						showMessage(getResources().getString(ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "prompt")),
										getResources().getString(ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "init_fail")));
					}
					break;
				// Server reply to the payment report; only a reply starting with "ok" reports
				// success to the game through ViewUtil.
				case 4:
					String result = (String) msg.obj;
					if (result.split(":")[0].equals("ok")) {
						Log.i(TAG, "4  orderId:   " + orderId);
						ViewUtil.notifybillingResult(orderId + ":"
								+ ViewUtil.pay_extradata);

						finish();
						showMessage(getResources().getString(ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "prompt")),
								getResources().getString(ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "pay_ok")));
					} else {
						Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "submit_fail"), Toast.LENGTH_LONG).show();
					}
					break;
				// The stored failed order is cleared before the reply is checked, so one
				// resubmission is tried whether or not the server accepts it.
				case 5:
					ViewUtil.sp.edit().putString("fail_order", "").commit();
					String recoverResult = (String) msg.obj;
					if (recoverResult.split(":")[0].equals("ok")) {

						Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "recover_ok"), Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "submit_fail"), Toast.LENGTH_LONG).show();
					}
					break;

				case 6:
					String exceptionMsg = msg.getData().getString("exceptionMsg", "");

					Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "try_later"), Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	/**
	 * Receives the outcome of the purchase flow. A failure reports "fail" to the game and closes
	 * the activity; a success is reported to the server and then consumed.
	 */
	protected IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (mHelper == null) return;

			if (result.isFailure()) {
				ViewUtil.notifybillingResult("fail:"+ViewUtil.pay_extradata);
				finish();
				return;
			} else {

				Log.i(TAG, "purchase.getOrderId():   " + purchase.getOrderId());

				// Both fields come from onActivityResult; without them there is nothing to send,
				// and the purchase is left unconsumed.
				if (purchaseData == null || dataSignature == null)
					return;

				String timestamp = ConstantUtil.getTimestamp();

				// Record kept for recovery: the 11 payload fields, then purchase data, timestamp,
				// signature and public key, all joined by "*". pay() splits it back apart by
				// position.
				String extraData = purchase.getDeveloperPayload() + "*"
						+ purchaseData + "*"
						+ timestamp + "*"
						+ dataSignature + "*"
						+ IapUtils.base64EncodedPublicKey;

				if (result.isSuccess()) {
					Log.i(TAG, "purchase.toString():    " + purchase);
					for (int i = 0; i < proArrayList.size(); i++) {
						ProductBean productBean = proArrayList.get(i);
						if (purchase.getSku().equals(productBean.getProductId())) {

							ViewUtil.TrackPayment(productBean);

							// Report sent to sdk.payok.php; the callback field joins purchase
							// data, signature and key with "!" so the server can check the
							// purchase.
							final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

							params.add(new BasicNameValuePair("timestamp", timestamp));
							params.add(new BasicNameValuePair("userid", userid));
							params.add(new BasicNameValuePair("roleid", roleid));
							params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
							params.add(new BasicNameValuePair("serverid", serverid));
							params.add(new BasicNameValuePair("platform", PLATFORM));
							// The server gets "-1" when no order id was obtained.
							if (orderId == null || "".equals(orderId)) {

								orderId = "-1";
							}
							params.add(new BasicNameValuePair("orderid", orderId));
							params.add(new BasicNameValuePair("productid", productBean.getProductId()));
							params.add(new BasicNameValuePair("description", productBean.getDescription()));
							params.add(new BasicNameValuePair("price", productBean.getPrice()));
							params.add(new BasicNameValuePair("amount", productBean.getPrice_amount_micros()));
							params.add(new BasicNameValuePair("currency", productBean.getPrice_currency_code()));
							params.add(new BasicNameValuePair("gold", productBean.getGold()));
							params.add(new BasicNameValuePair("callback", purchaseData + "!" + dataSignature + "!" + IapUtils.base64EncodedPublicKey));
							params.add(new BasicNameValuePair("paytime", timestamp));
							params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(ViewUtil.mContext)));
							params.add(new BasicNameValuePair("sdkversion",ConstantUtil.getSdkversion(ViewUtil.mContext)));
							// The signature is the MD5 of the timestamp, the ids, platform, order,
							// product, amount, currency and gold, then the timestamp again and the
							// key, in this order; the server must build the same string.
							params.add(new BasicNameValuePair("sign", MD5.encryption(timestamp + userid + roleid + ViewUtil.mGameid + serverid + PLATFORM + orderId + productBean.getProductId() + productBean.getPrice_amount_micros() + productBean.getPrice_currency_code() + productBean.getGold() + timestamp + "YOUR_SIGN_KEY")));

							new Thread() {
								public void run() {
									try {
										String payResult = HttpTool.getRequestInfo(IapUtils.BASE_URL + "sdk.payok.php", params, 2);
										// A "fail" reply or a network error stores the record in
										// fail_order, so the next pay() resubmits it.
										if ("fail".equals(payResult.split(":")[0])) {
											ViewUtil.sp.edit().putString("fail_order", extraData).commit();
										}
										Message message = handler.obtainMessage();
										message.what = 4;
										message.obj = payResult;
										handler.sendMessage(message);
									} catch (IOException e) {
										ViewUtil.sp.edit().putString("fail_order", extraData).commit();
										handler.sendEmptyMessage(1);
									}
								}
							}.start();
						}
					}
				} else {
					ViewUtil.sp.edit().putString("fail_order", extraData).commit();
				}
				// The purchase is consumed whether or not the server confirmed it; fail_order
				// keeps what is needed to claim it later.
				try {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch (IAPExceptionUtils e) {
					e.printStackTrace();
					handleException(e);
				}
			}
		}
	};

	/**
	 * Closes the activity once the purchase is consumed.
	 */
	protected IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.i("info", "mConsumeFinishedListener");
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (mHelper == null) return;

			finish();
			return;
		}
	};

	/**
	 * After setup, looks at each catalog product in the inventory and consumes any purchase found,
	 * then loads prices off the main thread, because getSkuDetails is a blocking call to the
	 * billing service.
	 */
	protected IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			if (mHelper == null) return;

			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			for (int i = 0; i < proArrayList.size(); i++) {
				inventory.erasePurchase(proArrayList.get(i).getProductId());

				if (inventory.hasPurchase(proArrayList.get(i).getProductId())) {
					Log.i(TAG, "inventory.hasPurchase(sku):    " + proArrayList.get(i).getProductId());

					try {
						mHelper.consumeAsync(inventory.getPurchase(proArrayList.get(i).getProductId()), new IabHelper.OnConsumeFinishedListener() {
							public void onConsumeFinished(Purchase purchase, IabResult result) {
								Log.e(TAG, "Set up and custom the purchase!purchase = " + purchase.toString());
							}
						});
					} catch (IAPExceptionUtils e) {
						e.printStackTrace();
						handleException(e);
					}
				}
			}

			new Thread() {
				@Override
				public void run() {
					getPrice();
				}
			}.start();
		}
	};

	/**
	 * Requests an order id from sdk.getorderid.php on a worker thread. A reply "ok:<id>" stores
	 * the id and posts message 3 with productId, "fail" posts 2, a network error posts 1, and any
	 * other reply posts nothing.
	 */
	protected void getOrderId(final String productId) {
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		String timestamp = ConstantUtil.getTimestamp();

		params.add(new BasicNameValuePair("timestamp", timestamp));
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("roleid", roleid));
		params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
		params.add(new BasicNameValuePair("serverid", serverid));
		params.add(new BasicNameValuePair("remark", remark));
		params.add(new BasicNameValuePair("platform", PLATFORM));
		params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(ViewUtil.mContext)));
		params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(ViewUtil.mContext)));
		// Signed over timestamp, user, role, game, server, remark and platform, followed by the
		// key.
		params.add(new BasicNameValuePair("sign", MD5.encryption(timestamp + userid + roleid + ViewUtil.mGameid + serverid + remark + PLATFORM + "YOUR_SIGN_KEY")));
		new Thread() {
			public void run() {
				try {
					String orderIdResult = HttpTool.getRequestInfo(IapUtils.BASE_URL + "sdk.getorderid.php", params, 1);
					Log.e(TAG, "orderIdResult = " + orderIdResult);
					final Message message = handler.obtainMessage();
					if (orderIdResult.split(":")[0].equals("ok")) {
						orderId = orderIdResult.split(":")[1];
						message.what = 3;
						message.obj = productId;
						handler.sendMessage(message);
					} else if (orderIdResult.split(":")[0].equals("fail")) {
						handler.sendEmptyMessage(2);
					}
				} catch (IOException e) {
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	/**
	 * Trims trailing zeros, and then a trailing dot, only when the string has a dot after its
	 * first character. For example "2.50" becomes "2.5", "2.0" becomes "2", and "100" stays as it
	 * is.
	 */
	protected String subZeroAndDot(String s) {
		if (s.indexOf(".") > 0) {
			s = s.replaceAll("0+?$", "");
			s = s.replaceAll("[.]$", "");
		}
		return s;
	}

	/**
	 * Fallback when the store returned an empty amount or currency: the entry among the first
	 * eight whose product id is the same String reference as productId gets a fixed amount and
	 * currency. Index k is read only when the list holds more than k entries.
	 */
	protected void initMicrosAndCode(ProductBean productBean, String productId) {

		if (proArrayList.get(0).getProductId() == productId) {
			proArrayList.get(0).setPrice_amount_micros("1000");
			proArrayList.get(0).setPrice_currency_code("KRW");
		} else if (proArrayList.get(1).getProductId() == productId) {
			proArrayList.get(1).setPrice_amount_micros("5000");
			proArrayList.get(1).setPrice_currency_code("KRW");
		} else if (proArrayList.get(2).getProductId() == productId) {
			proArrayList.get(2).setPrice_amount_micros("10000");
			proArrayList.get(2).setPrice_currency_code("KRW");
		} else if (proArrayList.get(3).getProductId() == productId) {
			proArrayList.get(3).setPrice_amount_micros("20000");
			proArrayList.get(3).setPrice_currency_code("KRW");
		} else if (proArrayList.get(4).getProductId() == productId) {
			proArrayList.get(4).setPrice_amount_micros("50000");
			proArrayList.get(4).setPrice_currency_code("KRW");
		} else if (proArrayList.get(5).getProductId() == productId) {
			proArrayList.get(5).setPrice_amount_micros("100000");
			proArrayList.get(5).setPrice_currency_code("KRW");
		} else if (proArrayList.get(6).getProductId() == productId) {
			proArrayList.get(6).setPrice_amount_micros("80000");
			proArrayList.get(6).setPrice_currency_code("KRW");
		} else if (proArrayList.get(7).getProductId() == productId) {
			proArrayList.get(7).setPrice_amount_micros("100000");
			proArrayList.get(7).setPrice_currency_code("KRW");
		}
	}

	/**
	 * Runs on a worker thread. It asks the billing service (API version 3, "inapp") for details of
	 * every catalog product id and copies each returned price into the matching ProductBean.
	 */
	protected void getPrice() {
		skus = new ArrayList<String>();
		int i = 0;
		while (i < proArrayList.size()) {
			skus.add(proArrayList.get(i).getProductId());
			i++;
		}
		billingservice = mHelper.getService();
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skus);
		try {
			Log.i(TAG, "ViewUtil.mContext.getPackageName()::   " + ViewUtil.mContext.getPackageName());
			// Each entry of DETAILS_LIST is one JSON string parsed by SkuDetails; an entry that
			// fails to parse is skipped.
			ArrayList<String> responseList = billingservice.getSkuDetails(3, ViewUtil.mContext.getPackageName(), "inapp", querySkus).getStringArrayList("DETAILS_LIST");
			if (responseList != null) {
				Log.i(TAG, "responseList.size():   " + responseList.size());
				for (String thisResponse : responseList) {
					try {

						SkuDetails d = new SkuDetails(thisResponse);
						i = 0;
						while (i < proArrayList.size()) {
							ProductBean p = proArrayList.get(i);
							if (p.getProductId().equals(d.getSku())) {

								if (!"".equals(d.getPrice_amount_micros())
										&& !"".equals(d.getPrice_currency_code())) {
									// micros to units, rounded to one decimal
									float price_micros = (float) Math.round((Float.parseFloat(d.getPrice_amount_micros()) / 1000000) * 10) / 10;

									p.setPrice_amount_micros(subZeroAndDot(String.valueOf(price_micros)));
									p.setPrice_currency_code(d.getPrice_currency_code());
								} else {
									initMicrosAndCode(p, proArrayList.get(i).getProductId());
								}
							}
							i++;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// preparePay runs only when the service returned a details list; a null list or a
				// RemoteException posts no message.
				handler.sendEmptyMessage(0);
				Log.i(TAG, "proArrayList.size():  " + proArrayList.size());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used by pay(). A purchase of sku that is still owned is consumed first, so a new purchase of
	 * that product can start; either way the flow goes on to getOrderId(sku).
	 */
	protected IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result,
											 Inventory inventory) {

			if (mHelper == null)
				return;

			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			if (inventory.hasPurchase(sku)) {
				try {
					mHelper.consumeAsync(inventory.getPurchase(sku),
							new IabHelper.OnConsumeFinishedListener() {

								@Override
								public void onConsumeFinished(
										Purchase purchase, IabResult result) {
									Log.e(TAG, "onConsumeFinished!");
									getOrderId(sku);
								}
							});
				} catch (IAPExceptionUtils e) {
					e.printStackTrace();
					handleException(e);
				}
			} else {
				getOrderId(sku);

			}

		}
	};

	/**
	 * With a stored failed order, resubmits it to sdk.payok.php and reports through message 5.
	 * Without one, starts a new purchase by querying the inventory for sku.
	 */
	protected void pay() {
		if (!"".equals(fail_order) && fail_order != null) {

			// resubmit the stored failed order: payload fields, then purchase data, timestamp, signature and key
			final String[] fail_order_arr = fail_order.split("\\*");
			Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "recover_order"), Toast.LENGTH_SHORT).show();
			final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("timestamp", ConstantUtil
					.getTimestamp()));
			// Indices 0 to 10 are the payload fields in the order message 3 wrote them.
			params.add(new BasicNameValuePair("userid", fail_order_arr[0]));
			params.add(new BasicNameValuePair("roleid", fail_order_arr[1]));
			params.add(new BasicNameValuePair("gameid", fail_order_arr[2]));
			params.add(new BasicNameValuePair("serverid", fail_order_arr[3]));
			params.add(new BasicNameValuePair("platform", PLATFORM));
			if (orderId == null) {

				orderId = "-1";
			}
			if ("".equals(orderId)) {

				orderId = "-1";
			}
			params.add(new BasicNameValuePair("orderid", fail_order_arr[4]));
			params.add(new BasicNameValuePair("productid", fail_order_arr[5]));
			params.add(new BasicNameValuePair("description",
					fail_order_arr[6]));
			params.add(new BasicNameValuePair("price", fail_order_arr[7]));
			params.add(new BasicNameValuePair("amount", fail_order_arr[8]));
			params.add(new BasicNameValuePair("currency",
					fail_order_arr[9]));
			params.add(new BasicNameValuePair("gold", fail_order_arr[10]));
			// the purchase data holds the "*"-separated payload too, so it is all between field 11 and the last three
			params.add(new BasicNameValuePair("callback",
					TextUtils.join("*", Arrays.copyOfRange(fail_order_arr, 11, fail_order_arr.length - 3)) + "!"
					+ fail_order_arr[fail_order_arr.length - 2] + "!"
					+ fail_order_arr[fail_order_arr.length - 1]));
			params.add(new BasicNameValuePair("paytime", ConstantUtil
					.getTimestamp()));
			params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(ViewUtil.mContext)));
			params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(ViewUtil.mContext)));
			// Same field order as the signature in the purchase listener, with amount, currency
			// and gold read from indices 8, 9 and 10.
			params.add(new BasicNameValuePair("sign", MD5.encryption(ConstantUtil
					.getTimestamp() + fail_order_arr[0] + fail_order_arr[1]
					+ fail_order_arr[2] + fail_order_arr[3]
					+ PLATFORM + fail_order_arr[4]
					+ fail_order_arr[5] + fail_order_arr[8]
					+ fail_order_arr[9] + fail_order_arr[10] + ConstantUtil
							.getTimestamp() + "YOUR_SIGN_KEY")));

			new Thread() {
				public void run() {
					try {
						String msgrecover = HttpTool.getRequestInfo(IapUtils.BASE_URL + "sdk.payok.php", params, 1);
						Message message = handler.obtainMessage();
						message.what = 5;
						message.obj = msgrecover;
						handler.sendMessage(message);
					} catch (IOException e) {
						handler.sendEmptyMessage(1);
					}
				}
			}.start();
		} else {
			try {
				mHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
			} catch (IAPExceptionUtils e) {
				e.printStackTrace();
				handleException(e);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Disposing the helper and nulling it makes the billing callbacks that are still pending
		// return early.
		if (mHelper != null && mHelper.getIsSetup()) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back press cancels the payment: the game is told "fail" before the activity closes.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			ViewUtil.notifybillingResult("fail:"+ViewUtil.pay_extradata);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Logs the error and shows it in a dialog with a single OK button.
	 */
	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Dialog with a title and a confirm button, built on ViewUtil.mContext rather than on this
	 * activity.
	 */
	private void showMessage(String title, String message) {
		new AlertDialog.Builder(ViewUtil.mContext)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(getResources().getString(ResourceUtil.getResourcesIdByName(this, "string", "sure")), null)
				.show();
	}

	/**
	 * Billing helper exceptions can happen inside callbacks, so the message is passed to the
	 * handler as code 6, which shows a "try later" toast on the main thread.
	 */
	protected void handleException(IAPExceptionUtils e) {
		String exceptionMsg = e.getMessage();
		Message msg = handler.obtainMessage();
		msg.what = 6;
		Bundle bundle = new Bundle();
		bundle.putString("exceptionMsg", exceptionMsg);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	protected void showProgress() {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(android.R.style.Widget_DeviceDefault_ProgressBar_Small);
		progressDialog.setMessage("please try again later...");
		progressDialog.show();
	}
	
	/**
	 * Purchase data and signature are read from the intent before handleActivityResult gets it,
	 * because the purchase listener that the helper reports to needs both of them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		if (mHelper == null) return;

		dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

		Log.i(TAG, "dataSignature:    " + dataSignature);
		Log.i(TAG, "purchaseData:    " + purchaseData);

		// Results the helper does not handle go on to the Activity default.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
}
