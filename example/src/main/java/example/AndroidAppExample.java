/*
 * Walks a native app through consent against a local TrackingServer. The meta-data supplies an
 * access code, title and description, and ButtonDialog.show opens the dialog. Pressing the
 * positive button and then running the main looper stores SEND_DATA as true and starts tracking,
 * whose two requests, status then track, await(2) gathers and prints.
 */
package example;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;

import jp.telvadex.tracking.android.Reference;
import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.permission.AbstractDialog;
import jp.telvadex.tracking.android.permission.ButtonDialog;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.tracking.TrackingServer;

/** A plain Android app: its activity asks for consent, and the user agrees, which starts tracking. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAppExample {
	@Test
	public void showTheConsentDialog() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		TrackingServer server = TrackingServer.start();
		Reference.SOCKET_URL = Reference.BROWSER_URL = server.url();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// What the app's manifest meta-data would say.
		MetaDataProxy.putString(activity, MetaData.AccessCode, "ANDROID-APP-CODE");
		MetaDataProxy.putString(activity, MetaData.alertTitle, "Send usage data?");
		MetaDataProxy.putString(activity, MetaData.alertDescription, "It helps us improve the game.");

		// Without alertTitle, show would open nothing and getLatestAlertDialog would return null.
		new ButtonDialog().show(activity, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("App: dialog \"" + Shadows.shadowOf(dialog).getTitle() + "\" ["
				+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
				+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click's posted work run before the stored flag is read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		System.out.println("App: stored " + AbstractDialog.SEND_DATA + "="
				+ MetaDataProxy.getPreferences(activity).getBoolean(AbstractDialog.SEND_DATA, false));
		for (TrackingServer.Request request : server.await(2)) {
			System.out.println("App: server received " + request);
		}
		server.stop();
	}
}
