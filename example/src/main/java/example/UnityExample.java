package example;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import jp.telvadex.tracking.android.Reference;
import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.unity.UnityConnector;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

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
		// What the game's manifest meta-data would say: the page the browser comes back to.
		MetaDataProxy.putString(activity, MetaData.RedirectUrl, "http://127.0.0.1/back-to-game");

		UnityConnector.init(activity, "uuid", "true");
		System.out.println("Unity: getDeviceId -> " + UnityConnector.getDeviceId(activity));
		UnityConnector.track(activity, "UNITY-GAME-CODE", null);
		UnityConnector.event(activity, "UNITY-GAME-CODE", "stage_1_clear", "player-1");
		UnityConnector.addCourse(activity, "UNITY-GAME-CODE", "premium", "player-1");
		for (TrackingServer.Request request : server.await(4)) {
			System.out.println("Unity: server received " + request);
		}
		Intent browser = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
		System.out.println("Unity: browser opened " + (browser == null ? null : browser.getDataString()));
		server.stop();
	}
}
