/*
 * Calls UnityConnector as a Unity script would: init with type uuid and hashing on, getDeviceId,
 * then track, event and addCourse, each given the access code directly. await(4) gathers the
 * status and track requests of track plus one each for event and addCourse. The started intent
 * shows which browser URL track opened, if any.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import jp.telvadex.tracking.android.Reference;
import jp.telvadex.tracking.android.unity.UnityConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stub.tracking.TrackingServer;

/** A Unity game: its C# script calls UnityConnector's static methods with the game's activity. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void callUnityConnector() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		TrackingServer server = TrackingServer.start();
		Reference.SOCKET_URL = Reference.BROWSER_URL = server.url();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		UnityConnector.init(activity, "uuid", "true");
		System.out.println("Unity: getDeviceId -> " + UnityConnector.getDeviceId(activity));
		// the page the browser comes back to
		UnityConnector.track(activity, "UNITY-GAME-CODE", "http://game.invalid/back-to-game");
		UnityConnector.event(activity, "UNITY-GAME-CODE", "stage_1_clear", "player-1");
		UnityConnector.addCourse(activity, "UNITY-GAME-CODE", "premium", "player-1");
		for (TrackingServer.Request request : server.await(4)) {
			System.out.println("Unity: server received " + request);
		}
		Intent browser = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
		// browser is null when the setting or the server status kept track from opening one.
		System.out.println("Unity: browser opened " + (browser == null ? null : browser.getDataString()));
		server.stop();
	}
}
