/*
 * Before the game activity starts, the setup puts an SDK server in process, answers the Play
 * billing bind intent with a configured service, fixes a media length, an Android ID and network
 * type names, so the game's calls have something to reach. Afterwards every step is a direct Java
 * call followed by lua(n), which runs the main looper and prints new Lua callbacks. The callback
 * list is shared and only grows, so the n values form a running total that rises from 0 to 10.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.vending.billing.PlayBillingService;
import com.android.vending.billing.PlayPurchaseActivity;
import com.at.plat_sdk.feidou.SDKFeiDouAndroid;
import com.at.utils.AtUtils;
import com.at.utils.LoadingView;
import com.at.utils.Video;
import com.kx.football.engoogleandroid.AppActivity;
import com.solbebex.SDKGooglePlay;
import com.welriria.androidsdk.ui.LoginWelcomeActivity;
import com.welriria.androidsdk.util.IapUtils;
import com.welriria.server.SdkServer;

import java.time.Duration;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * A Cocos2d-x game's part: starts the game's activity, then makes the Lua calls of AtUtils,
 * SDKFeiDouAndroid and SDKGooglePlay, printing what each Lua callback received. The SDK server and
 * the Play billing service are the stand-ins, in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class CocosGameExample {

	/**
	 * Not cleared here, so each n passed to lua counts callbacks since the game started.
	 */
	private static final List<String> LUA = Cocos2dxLuaJavaBridge.CALLS;
	/**
	 * Index of the first callback not yet printed; lua moves it up to LUA.size().
	 */
	private int shown;

	/** Runs the game's main looper until Lua has had n calls (5 s at most), printing the new ones. */
	private void lua(int n) throws InterruptedException {
		// Polls up to 500 times at 10 ms; lua(0) skips the loop but still idles once, so posted
		// work runs and anything new is printed.
		for (int i = 0; i < 500 && LUA.size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		for (; shown < LUA.size(); shown++) System.out.println("  Lua <- " + LUA.get(shown));
	}

	private static void say(String line) {
		System.out.println(line);
	}

	@Test
	public void playTheGame() throws Exception {
		SdkServer server = SdkServer.start();
		// Set before the activity starts, so the SDK's requests go to the in-process server.
		IapUtils.BASE_URL = server.baseUrl();
		Application app = RuntimeEnvironment.getApplication();
		PlayBillingService play = new PlayBillingService(app);
		play.setProduct("gems", "100 gems", "$0.99", 990000, "USD");
		// A bind with the vending billing intent is answered with play, which offers the one
		// product gems set just above.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Billing"), play);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0)); // the clip lasts 3 s
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			// a device names each network's type; Robolectric's networks carry no name
			ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}

		AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
		say("AtUtils");
		say("  getAppVersion " + AtUtils.getAppVersion() + ", getMacAddress " + AtUtils.getMacAddress()
				+ ", isWifiAvailable " + AtUtils.isWifiAvailable());
		ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
		// The decor view's last child is the topmost; checking it before and after
		// removeGameLoading, with lua(0) running the looper in between, shows whether the loading
		// view was removed.
		say("  the game starts under a loading view: " + (decor.getChildAt(decor.getChildCount() - 1) instanceof LoadingView));
		AtUtils.removeGameLoading();
		lua(0);
		say("  removeGameLoading: loading view still over the game: " + (decor.getChildAt(decor.getChildCount() - 1) instanceof LoadingView));
		AtUtils.localNotification("Match day", "Kick-off in 10 minutes", 1);
		say("  localNotification: posted " + shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		AtUtils.openUrl("http://game.invalid/news");
		say("  openUrl: " + shadowOf(game).getNextStartedActivity());
		AtUtils.wakeLockOn();
		say("  wakeLockOn: held " + AtUtils.wakeLock_instance().isHeld());
		AtUtils.wakeLockOff();
		AtUtils.showAlertDialogWith3Btns("Extra time", "Play on?", "Yes", "Later", "No", 11);
		lua(0);
		say("  showAlertDialogWith3Btns: the player presses Later");
		// Later is the neutral button; lua(2) then waits until two callbacks exist in all.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		lua(2);
		AtUtils.playVideo("intro.mp4", 12);
		lua(2);
		View video = decor.getChildAt(decor.getChildCount() - 1);
		say("  playVideo: over the game " + (video instanceof Video) + "; it plays to its end");
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((Video) video).getFakeSurfaceHolder();
		// The surface is created by hand and 3 s of looper time, the media length set at the
		// start, are run so the clip can finish; lua(4) waits for the fourth callback.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder); // the window system's part
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		lua(4);

		say("SDKFeiDouAndroid");
		SDKFeiDouAndroid.registerScriptHandler(21);
		SDKFeiDouAndroid.start(1, "KEY", 2, "PKEY", "1.0", "google", false);
		lua(6);
		SDKFeiDouAndroid.login("KEY");
		say("  login: the login screen; the player picks the quick (guest) login");
		// login only starts an activity; the test builds LoginWelcomeActivity from that intent and
		// clicks quick_login_button, found by resource name.
		Activity welcome = Robolectric.buildActivity(LoginWelcomeActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		welcome.findViewById(welcome.getResources().getIdentifier("quick_login_button", "id", welcome.getPackageName())).performClick();
		lua(7);
		SDKFeiDouAndroid.logout("1", "KEY");
		lua(8);

		say("SDKGooglePlay");
		SDKGooglePlay.registerScriptHandler(31);
		SDKGooglePlay.initGoogle(play.getPublicKey(), "gems"); // the game's key: here the stand-in's
		lua(9);
		SDKGooglePlay.startPurchase("gems", "order-1");
		// startPurchase leaves an IntentSender request on the game; sending it starts Play's
		// purchase activity, built from the intent the application recorded.
		ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
		request.send();
		Activity screen = Robolectric.buildActivity(PlayPurchaseActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		Button buy = (Button) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		say("  startPurchase: Play's screen shows \"" + buy.getText() + "\"; the player presses it, and the stand-in answers unpaid");
		buy.performClick();
		// lua(9) waits for nothing new; the tenth callback is awaited only once the purchase
		// screen's result reaches the game through callOnActivityResult with the same request
		// code.
		lua(9);
		shadowOf(game).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		lua(10);
		say("  purchases owned at Play " + play.getOwned().size());
		server.stop();
	}
}
