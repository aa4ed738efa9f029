/*
 * Tests the platform points pay screen against the test server. openPay quick-logs in, sets the
 * user's point balance on the server, and opens the screen with user, role, server and remark
 * extras. buyFirst taps the first product row, checks it is 60 Gold, and confirms the dialog.
 * payResult watches the "info" log for the result line. The tests cover an exchange that lowers
 * the balance and refusal when points fall short. They also cover refresh, the recharge page, and
 * back reported as failure. A last test stores an order in preferences when the pay-ok request
 * fails and resubmits it on the next buy.
 */
package com.welriria.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.welriria.androidsdk.platform.pay.PlatformPayActivity;
import com.welriria.androidsdk.util.ViewUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The platform points pay screen. */
public class PlatformPayActivityTest extends SdkTest {

	/**
	 * Set by openPay and later used to read and change this user's points on the server.
	 */
	String userid;

	PlatformPayActivity openPay(long points) throws Exception {
		userid = quickLogin().split(":")[2];
		server.setPoints(userid, points);
		return open(PlatformPayActivity.class, new Intent().putExtra("userid", userid).putExtra("roleid", "r1")
				.putExtra("serverid", "s1").putExtra("remark", "note"));
	}

	static String text(PlatformPayActivity pay, String id) {
		return ((TextView) view(pay, id)).getText().toString();
	}

	/** Taps the first product and confirms. */
	static void buyFirst(PlatformPayActivity pay) {
		ListView list = (ListView) view(pay, "platform_pay_listview");
		// Row 0 is built through the adapter; clicking the title's parent view taps the row, and
		// the dialog that opens is confirmed with its positive button.
		TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(
				pay.getResources().getIdentifier("product_title_textview", "id", pay.getPackageName()));
		assertEquals("60 Gold", title.getText().toString());
		((android.view.View) title.getParent()).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static boolean payResult(String result) {
		// The match uses equals, so the spacing after the colon must be exactly as logged.
		return ShadowLog.getLogsForTag("info").stream().anyMatch(l -> l.msg.equals("TestActivity iospayResult:     " + result));
	}

	@Test
	public void exchangesWhenPointsSufficeRefreshesRechargesAndBack() throws Exception {
		PlatformPayActivity pay = openPay(150);
		// The balance loads asynchronously, so the test polls until the label reads "150".
		waitFor(() -> "150".equals(text(pay, "platform_pay_balance")));
		buyFirst(pay);
		waitFor(() -> payResult("00000001:"));
		// 150 − 100 = 50, so the first product costs 100 points.
		assertEquals(50, server.points(userid));
		assertTrue(server.paid("00000001"));

		PlatformPayActivity again = open(PlatformPayActivity.class, pay.getIntent());
		buyFirst(again);
		// A second buy with 50 points left is refused with a toast.
		waitFor(() -> "Not enough points.".equals(ShadowToast.getTextOfLatestToast()));
		server.setPoints(userid, 500);
		click(again, "platform_refresh");
		waitFor(() -> "500".equals(text(again, "platform_pay_balance")));
		click(again, "platform_pay_recharge");
		// Recharge opens the web page with type=5 through the game activity.
		assertTrue(shadowOf(game).getNextStartedActivity().getDataString().contains("sdk.weburl.php?type=5"));
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back without buying reports "fail:" and finishes the screen.
		assertTrue(payResult("fail:") && again.isFinishing());
	}

	@Test
	public void failedOrderIsStoredAndResubmitted() throws Exception {
		server.unavailable.add("sdk.payok.php");
		PlatformPayActivity pay = openPay(100);
		buyFirst(pay);
		// The failed order lands in preferences under "platform_fail_order" as "*"-separated
		// fields.
		waitFor(() -> !ViewUtil.sp.getString("platform_fail_order", "").isEmpty());
		// split takes a regex, so the "*" is escaped.
		String[] order = ViewUtil.sp.getString("platform_fail_order", "").split("\\*");
		assertEquals(13, order.length);
		assertEquals(userid + " r1 1 s1 00000001 points_gold_60 100 points 00000001",
				String.join(" ", order[0], order[1], order[2], order[3], order[4], order[5], order[7], order[12]));

		server.unavailable.clear();
		buyFirst(open(PlatformPayActivity.class, pay.getIntent()));
		waitFor(() -> "Your earlier order has been delivered.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.paid("00000001"));
		// The balance goes from the 100 set by openPay to 0.
		assertEquals(0, server.points(userid));
		// After delivery the stored order is set to "" rather than removed; a removed key would
		// return the null default.
		assertEquals("", ViewUtil.sp.getString("platform_fail_order", null));
	}
}
