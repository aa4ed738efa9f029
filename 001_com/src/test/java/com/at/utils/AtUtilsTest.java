/*
 * Exercises the Java glue that the Cocos2d-x game's Lua code calls through AtUtils, under
 * Robolectric with the main looper advanced by hand. Each test builds AppActivity, which starts
 * the glue, then calls AtUtils statics and drives the rest itself: time through idle, the video
 * surface through surface, and dialog buttons through press. What reaches Lua is read from
 * Cocos2dxLuaJavaBridge.CALLS, a shared list of "call <handler> <value>" and "release <handler>"
 * entries. Every MediaPlayer is captured when created, so tests can check its state and position.
 */
package com.at.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.kx.football.engoogleandroid.AppActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The game's activity starts the glue; then each call as Lua makes it. */
@RunWith(RobolectricTestRunner.class)
public class AtUtilsTest {

	/**
	 * CALLS is static, so it outlives each test; startGame clears it only after the activity is
	 * built, so nothing sent during startup is counted.
	 */
	private static final List<String> CALLS = Cocos2dxLuaJavaBridge.CALLS;
	/**
	 * Holds players in creation order, so players.get(1) is the second one made in a test, such as
	 * the player reloadVideo builds.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private Activity activity;

	@Before
	public void startGame() {
		// Every clip reports a 1000 ms duration with no preparation delay, so about 1000 ms of
		// idling after the surface appears ends a clip; the video tests split that as 300 + 700 or
		// 400 + 600.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A player called in the wrong state answers as a device's does: an error, or an exception.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(player);
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		});
		// setup() takes the activity through create, start and resume, so its window's decor view
		// exists for overlays to search.
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		CALLS.clear();
	}

	/**
	 * Advances the paused main looper's clock by millis and runs every task that falls due;
	 * idle(0) runs only what is already due, such as work AtUtils posts to the UI thread.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Looks only at the decor view's direct children, and returns an empty list when none match.
	 */
	private List<View> overlays(Class<?> type) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		List<View> found = new ArrayList<View>();
		for (int i = 0; i < decor.getChildCount(); i++) {
			if (type.isInstance(decor.getChildAt(i))) found.add(decor.getChildAt(i));
		}
		return found;
	}

	private View video() {
		// Requires exactly one Video overlay, so a second overlay left by an extra play fails here
		// instead of being picked at random.
		assertEquals(1, overlays(Video.class).size());
		return overlays(Video.class).get(0);
	}

	/** The window system's part: the view's surface is created or destroyed. */
	private static void surface(View view, boolean created) {
		// Calls each surface callback as the window system would; iterating over a copy keeps the
		// loop valid if a callback adds or removes callbacks while it runs.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			if (created) callback.surfaceCreated(holder); else callback.surfaceDestroyed(holder);
		}
		// Runs whatever the callbacks posted, for example a player start, before the caller checks
		// any state.
		idle(0);
	}

	@Test
	public void theLauncherStartsTheGameUnderTheLoadingViewUntilRemoved() {
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
		// Right after startup the loading view is the only LoadingView overlay; its removal is
		// posted, so idle(0) must run before the count drops to 0.
		assertEquals(1, overlays(LoadingView.class).size());
		AtUtils.removeGameLoading();
		idle(0);
		assertEquals(0, overlays(LoadingView.class).size());
	}

	@Test
	public void notificationsArePostedReplacedByIdAndCleared() {
		// Notification id 7 is posted twice and 8 once, so the manager keeps two, and id 7 shows
		// the later text "starts now".
		AtUtils.localNotification("Match", "starts soon", 7);
		AtUtils.localNotification("Match", "starts now", 7);
		AtUtils.localNotification("Cup", "won", 8);
		ShadowNotificationManager manager = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(2, manager.size());
		Notification notification = manager.getNotification(7);
		assertEquals("Match", String.valueOf(notification.extras.get(Notification.EXTRA_TITLE)));
		assertEquals("starts now", String.valueOf(notification.extras.get(Notification.EXTRA_TEXT)));
		// Tapping the notification brings back AppActivity, as the pending intent's saved
		// component shows.
		assertEquals(AppActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		AtUtils.cleanLocalNotification();
		assertEquals(0, manager.size());
	}

	@Test
	public void appAndDeviceInfoWithEmptyAnswersWhereThereIsNothing() {
		assertEquals("1.0", AtUtils.getAppVersion());
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = Shadow.newInstanceOf(WifiInfo.class);
		((ShadowWifiInfo) Shadow.extract(info)).setMacAddress("0a:1b:2c:3d:4e:5f");
		shadowOf(wifi).setConnectionInfo(info);
		// The MAC comes from the Wi-Fi connection info; when that address is null the glue answers
		// "" and not null.
		assertEquals("0a:1b:2c:3d:4e:5f", AtUtils.getMacAddress());
		((ShadowWifiInfo) Shadow.extract(info)).setMacAddress(null);
		assertEquals("", AtUtils.getMacAddress());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo network : connectivity.getAllNetworkInfo()) { // a device names each network's type
			ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		// With the type names set, the answer depends only on the WIFI entry's state: false until
		// it is marked CONNECTED.
		assertFalse(AtUtils.isWifiAvailable());
		shadowOf(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.CONNECTED);
		assertTrue(AtUtils.isWifiAvailable());
	}

	@Test
	public void openUrlOpensTheBrowser() {
		// The URL reaches the browser intent unchanged; getNextStartedActivity returns the intent
		// the activity recorded.
		AtUtils.openUrl("http://game.invalid/news");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://game.invalid/news"), intent.getData());
	}

	/** Shows the latest dialog's button label, presses it and checks Lua got the value, then the release. */
	private static void press(int button, String label, int handler, String value) {
		// Dialogs are shown through a post to the UI thread, so the looper must run before the
		// latest dialog exists.
		idle(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that could be cancelled would close without any value reaching Lua, so every
		// dialog must be non-cancelable.
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(label, dialog.getButton(button).getText().toString());
		dialog.getButton(button).performClick();
		idle(0);
		assertFalse(dialog.isShowing());
		// Exactly one call with the value and then the release must arrive; a repeated callback or
		// a missing release breaks the list match.
		assertEquals(Arrays.asList("call " + handler + " " + value, "release " + handler), CALLS);
		// Cleared so the next press sees only the entries its own dialog produced.
		CALLS.clear();
	}

	@Test
	public void eachDialogButtonSendsItsNumberToLuaOnce() {
		AtUtils.showAlertDialog("Note", "Saved", "OK", 1);
		// The one-button dialog sends "1" to handler 1.
		press(DialogInterface.BUTTON_POSITIVE, "OK", 1, "1");
		String[] labels = {"Yes", "Later", "No"};
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
		// Two-button dialogs send "1" for positive and "2" for negative, and are skipped when i is
		// 1 because they have no neutral button; three-button dialogs send i + 1. For i = 2 that
		// gives handler 22 getting "2" and handler 32 getting "3", both from the "No" button.
		for (int i = 0; i < 3; i++) {
			if (i != 1) {
				AtUtils.showAlertDialogWith2Btns("Quit?", "Sure", "Yes", "No", 20 + i);
				press(buttons[i], labels[i], 20 + i, i == 0 ? "1" : "2");
			}
			AtUtils.showAlertDialogWith3Btns("Pick", "One", "Yes", "Later", "No", 30 + i);
			press(buttons[i], labels[i], 30 + i, String.valueOf(i + 1));
		}
	}

	@Test
	public void showProgressShowsASpinnerUntilCleanProgress() {
		AtUtils.showProgress();
		// Showing and dismissing the spinner are both posted, so each needs idle(0) before it can
		// be checked.
		idle(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		AtUtils.cleanProgress();
		idle(0);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void videoPlaysOverTheGamePausesResumesAndItsEndReachesLuaOnce() {
		AtUtils.playVideo("intro.mp4", 9);
		idle(0);
		// Playback starts only once the overlay's surface exists.
		surface(video(), true);
		assertEquals(STARTED, shadowOf(players.get(0)).getState());
		AtUtils.pauseVideo();
		idle(0);
		assertEquals(PAUSED, shadowOf(players.get(0)).getState());
		AtUtils.resumeVideo();
		idle(0);
		assertEquals(STARTED, shadowOf(players.get(0)).getState());
		// In the background the surface goes too; resumed before it is back, the clip waits for it.
		idle(300);
		AtUtils.pauseVideo();
		surface(video(), false);
		// Resuming while the surface is gone must not start the player yet; start happens when the
		// surface comes back, still at 300 ms.
		AtUtils.resumeVideo();
		idle(0);
		surface(video(), true);
		assertEquals(STARTED, shadowOf(players.get(0)).getState());
		assertEquals(300, players.get(0).getCurrentPosition());
		// The remaining 700 ms finish the clip: the overlay goes and handler 9 gets null, then its
		// release.
		idle(700);
		assertEquals(0, overlays(Video.class).size());
		assertEquals(Arrays.asList("call 9 null", "release 9"), CALLS);
	}

	@Test
	public void stopEndsTheClipOnceAndASecondPlayIsIgnoredMeanwhile() {
		AtUtils.playVideo("intro.mp4", 9);
		idle(0);
		surface(video(), true);
		// A second play while a clip runs is ignored: no new player is created, and handler 10 is
		// never called or released.
		AtUtils.playVideo("intro.mp4", 10);
		idle(0);
		assertEquals(1, players.size());
		AtUtils.stopVideo();
		// The doubled stop, and idling 2000 ms past the clip's length, must still yield one call
		// for handler 9.
		AtUtils.stopVideo();
		idle(2000);
		assertEquals(0, overlays(Video.class).size());
		assertEquals(Arrays.asList("call 9 null", "release 9"), CALLS);
	}

	@Test
	public void saveAndReloadResumeWhereTheClipStopped() {
		AtUtils.playVideo("intro.mp4", 9);
		idle(0);
		View first = video();
		surface(first, true);
		idle(400);
		// Saving at 400 ms removes the overlay without ending the clip for Lua.
		AtUtils.saveVideo();
		idle(0);
		assertEquals(0, overlays(Video.class).size());
		surface(first, false);
		// A play made while a saved clip waits is ignored: even after 2000 ms there is no overlay
		// and no call.
		AtUtils.playVideo("intro.mp4", 10);
		idle(2000);
		assertEquals(0, overlays(Video.class).size());
		assertTrue(CALLS.isEmpty());
		// Reload builds a new player at the saved position, and its end goes to the saved clip's
		// handler 9 after 600 ms, since 400 + 600 reaches the 1000 ms length.
		AtUtils.reloadVideo();
		idle(0);
		surface(video(), true);
		assertEquals(400, players.get(1).getCurrentPosition());
		idle(600);
		assertEquals(Arrays.asList("call 9 null", "release 9"), CALLS);
	}

	@Test
	public void wakeLockIsHeldUntilOffEvenAfterTwoOns() {
		// Two wakeLockOn calls followed by one wakeLockOff leave the lock released, so the ons are
		// not counted.
		AtUtils.wakeLockOn();
		AtUtils.wakeLockOn();
		assertTrue(AtUtils.wakeLock_instance().isHeld());
		AtUtils.wakeLockOff();
		assertFalse(AtUtils.wakeLock_instance().isHeld());
	}
}
