/*
 * Tests the Google Play pay screen with a PlayBillingService bound as the billing service. On its
 * first call, openPay creates that service with one product, gives IapUtils its public key, and
 * routes the billing bind intent to it. It then quick-logs in and keeps the screen's intent. buy
 * waits for the screen to launch the purchase flow, then returns the completed purchase as the
 * activity result. The tests cover reporting and consuming a purchase, rejecting a forged
 * signature, resubmitting a failed order with the same callback, and back reported as failure.
 */
package com.welriria.androidsdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;

import com.android.vending.billing.PlayBillingService;
import com.welriria.androidsdk.SdkTest;
import com.welriria.androidsdk.util.IapUtils;
import com.welriria.androidsdk.util.ViewUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The Google Play pay screen, against the Play billing stand-in. */
public class PaymentActivityTest extends SdkTest {

	PlayBillingService play;
	Intent intent;

	PaymentActivity openPay() throws Exception {
		// Runs once per test, so repeated openPay calls reuse one account, billing service and
		// intent.
		if (play == null) {
			play = new PlayBillingService(game.getApplication());
			// 1,200,000,000 micros / 1,000,000 = 1200 KRW, which the first test expects as "1200".
			play.setProduct("gold_60", "60 Gold", "₩1,200", 1200000000L, "KRW");
			// Purchases are checked against this key, so only those the service signs verify.
			IapUtils.base64EncodedPublicKey = play.getPublicKey();
			// Binding the Play billing action now connects the screen to play.
			shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
					new ComponentName("com.android.vending", "Billing"), play);
			intent = new Intent().putExtra("userid", quickLogin().split(":")[2]).putExtra("roleid", "r1")
					.putExtra("serverid", "s1").putExtra("remark", "note").putExtra("sku", "gold_60");
		}
		return open(PaymentActivity.class, intent);
	}

	static boolean payResult(String result) {
		return ShadowLog.getLogsForTag("info").stream().anyMatch(l -> l.msg.equals("TestActivity iospayResult:     " + result));
	}

	/** Waits for the screen to reach the buy screen, then buys there. */
	void buy(PaymentActivity pay) throws Exception {
		// Robolectric records the intent sender the screen launches for the purchase flow.
		waitFor(() -> shadowOf(pay).getLastIntentSenderRequest() != null);
		// The request code must be RC_REQUEST for the screen to take the result as its purchase.
		shadowOf(pay).callOnActivityResult(PaymentBaseActivity.RC_REQUEST, Activity.RESULT_OK, play.completePurchase());
	}

	@Test
	public void buysReportsAndConsumes() throws Exception {
		PaymentActivity pay = openPay();
		buy(pay);
		assertEquals("1200", pay.proArrayList.get(0).getPrice_amount_micros());
		// An empty owned list means the purchase was consumed after the report.
		waitFor(() -> payResult("00000001:") && play.getOwned().isEmpty());
		assertTrue(server.paid("00000001") && pay.isFinishing());
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("sdk.payok.php") && r.contains("productid=gold_60")));
	}

	@Test
	public void purchaseWhoseSignatureDoesNotVerifyIsReportedFailedAndNotPaid() throws Exception {
		PaymentActivity pay = openPay();
		waitFor(() -> shadowOf(pay).getLastIntentSenderRequest() != null);
		// Purchase data with a signature that cannot verify against the key.
		shadowOf(pay).callOnActivityResult(PaymentBaseActivity.RC_REQUEST, Activity.RESULT_OK, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"FORGED-1\",\"productId\":\"gold_60\",\"purchaseToken\":\"t\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "not-a-signature"));
		waitFor(() -> payResult("fail:") && pay.isFinishing());
		// Neither a pay-ok request nor a payment reached the server.
		assertFalse(server.requests.stream().anyMatch(r -> r.startsWith("sdk.payok.php")) || server.paid("00000001"));
	}

	@Test
	public void failedOrderIsResubmittedAndBackReportsFailure() throws Exception {
		server.unavailable.add("sdk.payok.php");
		buy(openPay());
		// The order is kept for later while the purchase is still consumed.
		waitFor(() -> !ViewUtil.sp.getString("fail_order", "").isEmpty() && play.getOwned().isEmpty());
		server.unavailable.clear();
		openPay();
		waitFor(() -> "Your earlier order has been delivered.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.paid("00000001"));
		List<String> callbacks = server.requests.stream().filter(r -> r.startsWith("sdk.payok.php"))
				.map(r -> r.replaceAll(".*&callback=([^&]*)&.*", "$1")).collect(Collectors.toList());
		// The first and last pay-ok requests carry the same callback, so the resubmission is the
		// same order.
		assertEquals(callbacks.get(0), callbacks.get(callbacks.size() - 1));

		PaymentActivity back = openPay();
		// Back before buying reports failure.
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(payResult("fail:") && back.isFinishing());
	}
}
