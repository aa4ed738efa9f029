/*
 * Calls the SDKFeiDouAndroid entry points as Lua would. It checks what reaches Lua through
 * Cocos2dxLuaJavaBridge.CALLS, what the server received, and which screens start. The tests cover
 * the init event, quick and cookie logins, logout, and the email-bind prompt on the third quick
 * login. They also cover refused logins, the stored guest name after a restart, addrole, and the
 * forum and recharge pages.
 */
package com.welriria.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.at.plat_sdk.feidou.SDKFeiDouAndroid;
import com.welriria.androidsdk.ui.BindEmailActivity;
import com.welriria.androidsdk.ui.LoginAgainActivity;
import com.welriria.androidsdk.ui.LoginWelcomeActivity;
import com.welriria.androidsdk.util.ViewUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Start, login, logout, addrole and the platform pages, as Lua calls them. */
public class SDKFeiDouAndroidTest extends SdkTest {

	@Test
	public void startReportsInitAndLogsTheKeyHash() {
		// "call 5" carries the handler id 5 that SdkTest registered.
		assertEquals("call 5 {\"name\":\"SDKFEIDOU_INIT_FINISHED_NOTIFY\", \"code\":\"ok\"}", lua("INIT"));
		// The first KeyHash log line must be a 28-character Base64 string.
		assertTrue(ShadowLog.getLogsForTag("KeyHash").get(0).msg.matches("[A-Za-z0-9+/=]{28}"));
	}

	@Test
	public void quickLoginThenCookieLoginAndEveryThirdQuickLoginAsksForAnEmail() throws Exception {
		String user = quickLogin();
		String cookie = user.split(":")[1];
		// The cookie is 32 lowercase hex digits, and a fresh server gives user id 10001; the
		// message argument prints the user on failure.
		assertTrue(user, user.matches("kuaikeguest10001:[0-9a-f]{32}:10001"));
		assertTrue(lua("LOGIN").endsWith("\"token\":\"" + cookie + "\"}"));
		assertTrue(SDKFeiDouAndroid.isLogined());

		Cocos2dxLuaJavaBridge.CALLS.clear();
		SDKFeiDouAndroid.login("KEY"); // saved user: by cookie, no screen
		waitFor(() -> lua("LOGIN") != null);
		// A cookie login starts no activity from the game.
		assertNull(shadowOf(game).getNextStartedActivity());
		assertTrue(lua("LOGIN").contains(cookie));

		SDKFeiDouAndroid.logout("1", "KEY");
		assertFalse(SDKFeiDouAndroid.isLogined());
		assertTrue(lua("LOGOUT") != null);
		assertEquals(user, quickLogin()); // the device's account again; second quick login

		SDKFeiDouAndroid.logout("1", "KEY");
		SDKFeiDouAndroid.login("KEY");
		// After logout, login opens the welcome screen instead of logging in by cookie.
		LoginWelcomeActivity welcome = open(LoginWelcomeActivity.class, shadowOf(game).getNextStartedActivity());
		click(welcome, "quick_login_button");
		waitFor(welcome::isFinishing);
		// This is the third quick login (the two quickLogin calls, then this click), which starts
		// the bind screen instead of entering the game.
		Intent bind = shadowOf(welcome).getNextStartedActivity();
		assertEquals(BindEmailActivity.class.getName(), bind.getComponent().getClassName());
		assertEquals(cookie, bind.getStringExtra("cookie"));
		// The stored name is "kuaikeguest10001", but the bind screen gets it without the "kuaike"
		// prefix.
		assertEquals("guest10001", bind.getStringExtra("username"));
		// Still not logged in, because this login stops at the bind screen.
		assertFalse(SDKFeiDouAndroid.isLogined());
	}

	@Test
	public void refusedLoginsShowTheirErrors() throws Exception {
		// A stored user in "username:cookie:userid" form whose cookie the server refuses.
		ViewUtil.sp.edit().putString("currentuser", "bob:nocookie:7").commit();
		SDKFeiDouAndroid.login("KEY");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Your login has expired, please log in again.", ShadowToast.getTextOfLatestToast());
		Intent welcome = shadowOf(game).getNextStartedActivity();
		assertEquals(LoginWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		// An empty ANDROID_ID makes the quick login request malformed on the server's side.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, ""); // no device id
		click(open(LoginWelcomeActivity.class, welcome), "quick_login_button");
		waitFor(() -> "The request's parameters are not well formed.".equals(ShadowToast.getTextOfLatestToast()));
		// Neither refused login sent a LOGIN event to Lua.
		assertNull(lua("LOGIN"));
	}

	@Test
	public void guestPrefixIsKeptOnceAfterARestart() throws Exception {
		String user = quickLogin();
		LoginAgainActivity.kuaikeFlag = false; // a new process
		Cocos2dxLuaJavaBridge.CALLS.clear();
		SDKFeiDouAndroid.login("KEY");
		waitFor(() -> lua("LOGIN") != null);
		// After the cookie login the stored user still carries the prefix.
		assertEquals(user, ViewUtil.sp.getString("currentuser", ""));
	}

	@Test
	public void addroleWebPagesAndLoginflag() throws Exception {
		// The expand params are sent with the login request; requests.get(0) is the first request
		// the server saw.
		SDKFeiDouAndroid.setExpandParams("{\"loginflag\":\"fb\"}");
		quickLogin();
		assertTrue(server.requests.get(0), server.requests.get(0).contains("loginflag=fb"));

		SDKFeiDouAndroid.addrole("1", "KEY", "r1", "Kim");
		// The addrole answer shows up in the "SDK" log.
		waitFor(() -> ShadowLog.getLogsForTag("SDK").stream().anyMatch(l -> l.msg.equals("addroleResult:     ok:addrole")));

		SDKFeiDouAndroid.enterBBS("1", "KEY");
		String forum = shadowOf(game).getNextStartedActivity().getDataString();
		SDKFeiDouAndroid.enterRecharge("1", "KEY");
		Intent recharge = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, recharge.getAction());
		// The forum URL has type=2, aid 1 from start's first argument, and the logged-in user id.
		assertTrue(forum, forum.startsWith(server.baseUrl() + "sdk.weburl.php?type=2&aid=1&userid=10001"));
		assertTrue(recharge.getDataString().startsWith(server.baseUrl() + "sdk.weburl.php?type=5"));
	}
}
