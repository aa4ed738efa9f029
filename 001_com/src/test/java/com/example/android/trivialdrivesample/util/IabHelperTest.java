/*
 * Checks IabHelper's rules against a PlayBillingService that Robolectric binds as the Play billing
 * service, with product "gems" priced at 990000 micros. Fields are rebuilt for each test. setUp
 * first checks that an operation before setup throws IAPExceptionUtils, then runs setup and drains
 * its success result. Listeners append to results and purchases, so each check reads the latest
 * entry; the consume path runs off the main thread and is polled.
 */
package com.example.android.trivialdrivesample.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.welriria.androidsdk.util.IAPExceptionUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IabHelper's rules: the buy screen's result to IabResult, signatures, one operation at a time, consume codes. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

	Application app = RuntimeEnvironment.getApplication();
	PlayBillingService play = new PlayBillingService(app);
	/**
	 * The helper verifies signatures with play's public key, so purchase data play signs passes
	 * verification.
	 */
	IabHelper helper = new IabHelper(app, play.getPublicKey());
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	List<IabResult> results = new ArrayList<IabResult>();
	List<Purchase> purchases = new ArrayList<Purchase>();

	IabHelper.OnIabPurchaseFinishedListener onPurchase = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			results.add(result);
			purchases.add(info);
		}
	};

	IabHelper.OnConsumeFinishedListener onConsume = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			results.add(result);
		}
	};

	@Before
	public void setUp() throws Exception {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Routes bindService for the Play billing intent to play, so the helper's setup reaches
		// it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), play);
		play.setProduct("gems", "Gems", "$0.99", 990000, "USD");
		try {
			helper.queryInventoryAsync(null);
			fail("an operation before setup must not start");
		} catch (IAPExceptionUtils expected) {
		}
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				results.add(result);
			}
		});
		// The setup result is delivered on the main looper; removing it leaves results empty for
		// the tests.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.remove(0).isSuccess());
	}

	/**
	 * Launches with request code 5 and returns that same code, so handleActivityResult must claim
	 * it; answers the response of the newest result.
	 */
	int purchaseResult(int resultCode, Intent data) {
		helper.launchPurchaseFlow(activity, "gems", 5, onPurchase, "payload");
		assertTrue(helper.handleActivityResult(5, resultCode, data));
		return results.get(results.size() - 1).getResponse();
	}

	@Test
	public void buyScreenResultsBecomeIabResults() throws Exception {
		// A cancelled screen gives -1005; OK with Play's cancel data passes Play's 1 through; OK
		// with no data gives -1002, as does a RESPONSE_CODE sent as a long; a user-defined result
		// code gives -1006. None of these five yields a Purchase.
		assertEquals(-1005, purchaseResult(Activity.RESULT_CANCELED, play.cancelPurchase()));
		assertEquals(1, purchaseResult(Activity.RESULT_OK, play.cancelPurchase()));
		assertEquals(-1002, purchaseResult(Activity.RESULT_OK, null));
		assertEquals(-1002, purchaseResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0L)));
		assertEquals(-1006, purchaseResult(Activity.RESULT_FIRST_USER, new Intent()));
		for (Purchase p : purchases) assertNull(p);
		assertTrue(results.get(0).isFailure());

		helper.launchPurchaseFlow(activity, "gems", 5, onPurchase, "payload");
		Intent paid = play.completePurchase();
		// Request code 6 is not the flow's 5, so the helper returns false and the purchase flow
		// stays open.
		assertFalse(helper.handleActivityResult(6, Activity.RESULT_OK, paid));
		try {
			helper.consumeAsync(new Purchase("inapp", "{}", "s"), onConsume);
			fail("a second operation must not start while the purchase flow runs");
		} catch (IAPExceptionUtils expected) {
		}
		// Play's signature no longer fits data that was changed after signing
		String changed = paid.getStringExtra("INAPP_PURCHASE_DATA").replace("payload", "changed");
		// The edited data is sent with the original signature, so verification fails and the
		// listener gets a null Purchase.
		assertTrue(helper.handleActivityResult(5, Activity.RESULT_OK, paid.putExtra("INAPP_PURCHASE_DATA", changed)));
		assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, results.get(results.size() - 1).getResponse());
		assertNull(purchases.get(purchases.size() - 1));
	}

	@Test
	public void consumeNeedsAnOwnedToken() throws Exception {
		// Consuming runs on another thread, so each loop sleeps and drains the main looper, up to
		// 500 rounds of 10 ms. A purchase with no token gives -1007; a token play does not hold
		// gives Play's 8.
		helper.consumeAsync(new Purchase("inapp", "{\"productId\":\"gems\"}", "s"), onConsume);
		for (int i = 0; i < 500 && results.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		helper.consumeAsync(new Purchase("inapp", "{\"productId\":\"gems\",\"purchaseToken\":\"t\"}", "s"), onConsume);
		for (int i = 0; i < 500 && results.size() < 2; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(-1007, results.get(0).getResponse());
		assertEquals(8, results.get(1).getResponse());
	}
}
