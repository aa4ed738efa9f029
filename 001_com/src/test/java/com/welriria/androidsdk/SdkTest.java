/*
 * Base for the SDK tests. Before each test it starts the server, points IapUtils.BASE_URL at it,
 * and resets SDKFeiDouAndroid's shared instance, the recorded Lua calls and
 * LoginAgainActivity.kuaikeFlag. It then builds the game activity and starts the SDK as Lua would,
 * waiting for the init event. Helpers run the main looper while waiting, find the newest Lua event
 * by name, open activities with an intent, find and click views by resource name, and do a quick
 * login.
 */
package com.welriria.androidsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.at.plat_sdk.feidou.SDKFeiDouAndroid;
import com.kx.football.engoogleandroid.AppActivity;
import com.welriria.androidsdk.ui.LoginAgainActivity;
import com.welriria.androidsdk.ui.LoginWelcomeActivity;
import com.welriria.androidsdk.util.IapUtils;
import com.welriria.androidsdk.util.ViewUtil;
import com.welriria.server.SdkServer;

import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game started as Lua starts it (SDKFeiDouAndroid.start), against the SDK server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
	protected SdkServer server;
	protected AppActivity game;

	@Before
	public void startGame() throws Exception {
		server = SdkServer.start();
		// Set before start, so every request in the test goes to this server.
		IapUtils.BASE_URL = server.baseUrl();
		Cocos2dxLuaJavaBridge.CALLS.clear();
		// Static state outlives a single test, so it is reset here to keep one test's login from
		// leaking into the next.
		SDKFeiDouAndroid.purgeSharedInstance();
		LoginAgainActivity.kuaikeFlag = false;
		game = Robolectric.buildActivity(AppActivity.class).setup().get();
		// A fixed device id, so quick login finds the same account each time.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// Gives the package one signing signature for the SDK's KeyHash log.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
				new Signature[] { new Signature("3082") };
		// This id comes back as "call 5" in each Lua event.
		SDKFeiDouAndroid.registerScriptHandler(5);
		SDKFeiDouAndroid.start(1, "KEY", 2, "PKEY", "1.0", "google", false);
		waitFor(() -> lua("SDKFEIDOU_INIT_FINISHED_NOTIFY") != null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, 5 s at most. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 × 10 ms ≈ 5 s; idling runs work posted to the main thread, such as a network
		// thread's answer.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last idle and check, so a timeout fails the test with an assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	/** The last event Lua received with this name, or null. */
	protected static String lua(String name) {
		String last = null;
		for (String call : Cocos2dxLuaJavaBridge.CALLS) {
			// A later match replaces an earlier one, so the newest event containing the name wins;
			// the match is by substring.
			last = call.contains(name) ? call : last;
		}
		return last;
	}

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup runs the activity through create, start and resume.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected static View view(Activity screen, String id) {
		// An unknown name gives id 0, findViewById returns null, and click then throws a
		// NullPointerException.
		return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
	}

	protected static void click(Activity screen, String id) {
		view(screen, id).performClick();
	}

	/** A quick (guest) login through Lua's login and the login screen; returns "username:cookie:userid". */
	protected String quickLogin() throws InterruptedException {
		// Counting first makes the wait end at the first new Lua event.
		int logins = Cocos2dxLuaJavaBridge.CALLS.size();
		SDKFeiDouAndroid.login("KEY");
		// Lua's login starts the welcome screen from the game activity, and the test opens it with
		// that intent.
		click(open(LoginWelcomeActivity.class, shadowOf(game).getNextStartedActivity()), "quick_login_button");
		waitFor(() -> Cocos2dxLuaJavaBridge.CALLS.size() > logins);
		// Returns "" if no user was saved.
		return ViewUtil.sp.getString("currentuser", "");
	}
}
