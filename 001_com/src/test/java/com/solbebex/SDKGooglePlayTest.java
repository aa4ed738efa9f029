/*
 * Drives SDKGooglePlay's static calls as Lua makes them, with AppActivity built and Lua handler 7
 * registered. Each event reaches Lua as "call 7 <json>" in Cocos2dxLuaJavaBridge.CALLS, and lua(n)
 * waits for the nth and parses its JSON. Billing reaches PlayBillingService only after bindPlay
 * routes the bind intent to it, so a test that skips it sees init fail. Purchases launch the buy
 * screen with request code 10001, and their results come back through callOnActivityResult.
 */
package com.solbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.kx.football.engoogleandroid.AppActivity;
import com.welriria.androidsdk.util.IapUtils;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SDKGooglePlay's static calls as Lua makes them, against the Play billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SDKGooglePlayTest {

	Application app;
	PlayBillingService play;
	AppActivity activity;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		play = new PlayBillingService(app);
		play.setProduct("gems", "Gems", "$0.99", 990000, "USD");
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Cleared after the activity is built, so events from startup are not counted; handler 7
		// then receives each event.
		Cocos2dxLuaJavaBridge.CALLS.clear();
		SDKGooglePlay.registerScriptHandler(7);
	}

	void bindPlay() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), play);
	}

	/** Runs the main looper until Lua has received n events; returns the last. */
	JSONObject lua(int n) throws Exception {
		// Billing work runs off the main thread, so the loop drains the looper and sleeps up to
		// 500 times; the exact-count check then fails on any extra event, and "call 7 " is cut off
		// before parsing.
		for (int i = 0; i < 500 && Cocos2dxLuaJavaBridge.CALLS.size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(n, Cocos2dxLuaJavaBridge.CALLS.size());
		return new JSONObject(Cocos2dxLuaJavaBridge.CALLS.get(n - 1).substring("call 7 ".length()));
	}

	JSONObject init() throws Exception {
		// Using play's own key lets purchases that play signs verify.
		SDKGooglePlay.initGoogle(play.getPublicKey(), "gems_coins");
		return lua(1);
	}

	@Test
	public void initReportsProductsAndOwnedPurchases() throws Exception {
		bindPlay();
		// A purchase completed before init, with payload "earlier", must show up under
		// "unconfirmed", its payload in the field spelled "playload".
		play.getBuyIntent(3, app.getPackageName(), "gems", "inapp", "earlier");
		play.completePurchase();
		JSONObject init = init();
		assertEquals("init", init.getString("state"));
		assertEquals(1, init.getInt("result"));
		assertEquals(1, init.getJSONArray("products").length());
		assertEquals("990000", init.getJSONArray("products").getJSONObject(0).getString("price_amount_micros"));
		JSONObject owned = init.getJSONArray("unconfirmed").getJSONObject(0);
		assertEquals("gems", owned.getString("productId"));
		assertEquals("earlier", owned.getString("playload"));
	}

	@Test
	public void initWithoutPlayFails() throws Exception {
		JSONObject init = init();
		assertEquals("init", init.getString("state"));
		assertEquals(0, init.getInt("result"));
	}

	@Test
	public void purchaseReportsPurchasedCancelledOrFailed() throws Exception {
		bindPlay();
		init();
		SDKGooglePlay.startPurchase("gems", "pay1");
		// startPurchase launches the buy screen for result with request code 10001, the code the
		// results below must use.
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, play.completePurchase());
		JSONObject done = lua(2);
		assertEquals("purchased", done.getString("state"));
		assertEquals("pay1", done.getJSONObject("transaction").getString("playload"));
		// signture_data carries the purchase data string that play holds for the owned item.
		assertEquals(play.getOwned().get(0), done.getJSONObject("transaction").getString("signture_data"));

		SDKGooglePlay.startPurchase("gems", "pay2"); // already owned: Play answers 7
		assertEquals("failed", lua(3).getString("state"));
		// Calling lua(3) again returns the same third event.
		assertEquals(7, lua(3).getInt("errorCode"));

		play.setProduct("coins", "Coins", "$1.99", 1990000, "USD");
		int n = 3;
		// Each row holds the activity result, Play's RESPONSE_CODE and whether "failed" is
		// expected. A cancelled screen and OK with code 1 both give "cancelled"; OK with code 6
		// gives "failed". n counts events 4 to 6.
		for (int[] result : new int[][] {{Activity.RESULT_CANCELED, 1, 0}, {Activity.RESULT_OK, 1, 0}, {Activity.RESULT_OK, 6, 1}}) {
			SDKGooglePlay.startPurchase("coins", "pay3");
			shadowOf(activity).callOnActivityResult(10001, result[0], new Intent().putExtra("RESPONSE_CODE", result[1]));
			assertEquals(result[2] == 0 ? "cancelled" : "failed", lua(++n).getString("state"));
		}
		// Only the earlier "gems" purchase is owned; no "coins" purchase went through.
		assertEquals(1, play.getOwned().size());
	}

	@Test
	public void purchasesWhoseSignatureDoesNotVerifyAreRefused() throws Exception {
		bindPlay();
		play.getBuyIntent(3, app.getPackageName(), "gems", "inapp", "earlier");
		play.completePurchase();
		SDKGooglePlay.initGoogle(IapUtils.base64EncodedPublicKey, "gems_coins"); // the shipped placeholder
		// Under the placeholder key the earlier purchase fails verification and is left out of
		// "unconfirmed".
		assertEquals(0, lua(1).getJSONArray("unconfirmed").length());
		SDKGooglePlay.initGoogle(play.getPublicKey(), "gems_coins"); // with Play's key it is listed
		assertEquals(1, lua(2).getJSONArray("unconfirmed").length());
		play.setProduct("coins", "Coins", "$1.99", 1990000, "USD");
		SDKGooglePlay.startPurchase("coins", "pay1");
		// Data with a signature that does not verify is refused: "failed" with -1003.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"FORGED-1\",\"productId\":\"coins\",\"purchaseToken\":\"t\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "not-a-signature"));
		JSONObject done = lua(3);
		assertEquals("failed", done.getString("state"));
		assertEquals(-1003, done.getInt("errorCode"));
	}

	@Test
	public void confirmOrderConsumesThePurchase() throws Exception {
		bindPlay();
		init();
		play.getBuyIntent(3, app.getPackageName(), "gems", "inapp", "pay1");
		Intent data = play.completePurchase();
		SDKGooglePlay.confirmOrder(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		// confirmOrder leaves SDKGooglePlay busy until the consume finishes off the main thread;
		// the loop waits up to 500 rounds, after which play owns nothing.
		assertTrue(!SDKGooglePlay.isIdle());
		for (int i = 0; i < 500 && !SDKGooglePlay.isIdle(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(SDKGooglePlay.isIdle());
		assertTrue(play.getOwned().isEmpty());
	}
}
