/*
 * Drives the tracking library through its public entry points (GrandConnector, Rest,
 * UnityConnector, the consent dialogs and the AIR extension's function map) and checks what
 * reaches a local TrackingServer and which browser URL gets started. Before each test, start sets
 * the clock, starts a new server, points Reference.SOCKET_URL and BROWSER_URL at it, builds an
 * activity and stores access code AC1 through MetaDataProxy. Results are read back through
 * server.await(n), which gathers n requests, or through server.requests() where the test reads at
 * once. Because each test gets its own server, request indexes such as get(1) count only that
 * test's traffic.
 */
package jp.telvadex.tracking.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.entity.GrandOrderDetail;
import jp.telvadex.tracking.android.flash.GrandExtension;
import jp.telvadex.tracking.android.permission.AbstractDialog;
import jp.telvadex.tracking.android.permission.ButtonDialog;
import jp.telvadex.tracking.android.permission.ChecBoxDialog;
import jp.telvadex.tracking.android.unity.UnityConnector;
import jp.telvadex.tracking.android.utils.GrandDevice;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stub.tracking.TrackingServer;
import stub.tracking.TrackingServer.Request;

/** Each test goes in where the app, Unity or AIR does. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
	/**
	 * Replaced in every start and stopped in stop, so its request list holds only the running
	 * test's requests.
	 */
	TrackingServer server;
	Activity activity;
	Context app;
	SharedPreferences prefs;

	@Before
	public void start() throws Exception {
		// Rest sends only when the clock is past 2010: Robolectric's starts at 1970.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// The URLs are assigned only once the server runs, because url() names where it listens;
		// browser links built in the tests therefore begin with that URL as well.
		server = TrackingServer.start();
		Reference.SOCKET_URL = Reference.BROWSER_URL = server.url();
		// The Unity and dialog calls need a real started activity; app is its application context,
		// where browserUrl looks for started intents.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app = activity.getApplicationContext();
		prefs = MetaDataProxy.getPreferences(app);
		// Every test begins with access code AC1, so the auth and accessCode values can be checked
		// against it.
		MetaDataProxy.putString(app, MetaData.AccessCode, "AC1");
	}

	@After
	public void stop() {
		server.stop();
	}

	String browserUrl() {
		// getNextStartedActivity removes the intent it returns, so each call consumes one browser
		// opening and yields null when none is left.
		return shadowOf((android.app.Application) app).getNextStartedActivity().getDataString();
	}

	/** Each request as "function eventType eventCode memberId". */
	Set<String> lines(int count) throws InterruptedException {
		// A set, so the comparison ignores arrival order; an event without a member id shows as
		// "event custom E1 " with a trailing space, meaning it carried an empty memberId, since a
		// missing key would print "null".
		Set<String> lines = new HashSet<String>();
		for (Request r : server.await(count)) {
			Map<String, String> p = r.params;
			lines.add(r.function + " " + p.get("eventType") + " " + p.get("eventCode") + " " + p.get("memberId"));
		}
		return lines;
	}

	@Test
	public void installTrackAsksStatusOpensTheBrowserAndSendsTheTrack() throws Exception {
		// A one-element array so the lambda can set it; the callback's argument is not used.
		final boolean[] intercepted = {false};
		GrandConnector.track(app, c -> intercepted[0] = true);
		// The install track sends two requests: first status, with the access code as auth, then
		// track, with eventType start.
		List<Request> got = server.await(2);
		assertEquals("status", got.get(0).function);
		assertEquals("AC1", got.get(0).auth);
		assertEquals("track", got.get(1).function);
		assertEquals("start", got.get(1).params.get("eventType"));
		assertEquals("AC1", got.get(1).params.get("accessCode"));
		assertEquals("http://tracking.invalid", TrackingServer.decrypt(browserUrl()).get("r"));
		assertTrue(intercepted[0]);

		// Without removing OpenedBrowser the browser would not open a second time, as the last
		// openBrowser call in RulesTest shows; activityAndForce lets the Unity track open it.
		MetaDataProxy.putString(app, MetaData.blowser, "activityAndForce");
		prefs.edit().remove("OpenedBrowser").commit();
		UnityConnector.track(activity, "AC2", "http://game.test/back");
		assertEquals("http://game.test/back", TrackingServer.decrypt(browserUrl()).get("r"));
		// await(4) counts from the start of the test, so indexes 2 and 3 are the status and track
		// of the Unity call, and both carry AC2 instead of the stored AC1.
		got = server.await(4);
		assertEquals("AC2", got.get(2).auth);
		assertEquals("AC2", got.get(3).params.get("accessCode"));
	}

	@Test
	public void eventsCoursesAndOrdersReachTheServer() throws Exception {
		GrandConnector.event(app, "E1");
		GrandConnector.event(app, "E2", "M2");
		GrandConnector.addCourse(app, "C1", "M3");
		GrandConnector.changeCourse(app, "C2", "M3");
		GrandConnector.removeCourse(app, "C3", "M3");
		GrandOrderDetail detail = new GrandOrderDetail();
		detail.add("A1", "Pen", 150.0, 3);
		// The second name contains a comma, which the expected od value below drops ("Ink blue &
		// red=50%+") while &, = and % pass through; the first item has no line total given and
		// shows 150.0 × 3 = 450.0.
		detail.add("B2", "Ink, blue & red=50%+", 80.0, 1, 80.0);
		// The order is serialized on its way, as when it is handed over in an intent.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(detail);
		detail = (GrandOrderDetail) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		GrandConnector.order(app, "O1", 530, "M4", detail);
		// Six distinct lines, one request per call, with function and eventType chosen by the
		// method: addCourse, for example, gives course with courseAdd.
		assertEquals(new HashSet<String>(Arrays.asList("event custom E1 ", "event custom E2 M2",
				"course courseAdd C1 M3", "course courseChange C2 M3", "course courseRemove C3 M3",
				"order itemOrder O1 M4")), lines(6));
		for (Request r : server.requests()) {
			if (r.function.equals("order")) {
				assertEquals("530", r.params.get("total"));
				assertEquals("{A1,Pen,150.0,3,450.0}{B2,Ink blue & red=50%+,80.0,1,80.0}", r.params.get("od"));
			}
		}
	}

	@Test
	public void nonClickInstallSendsItsExtraParameters() {
		// The request is already in requests() right after the call, with the extra map's entry
		// sent beside accessCode.
		new Rest(app).nonclickInstall(Map.of("campaign", "X1"));
		Request r = server.requests().get(0);
		assertEquals("nci", r.function);
		assertEquals("X1", r.params.get("campaign"));
		assertEquals("AC1", r.params.get("accessCode"));
	}

	@Test
	public void deviceIdOfTheConfiguredTypeAndTheBrowserUrlWithoutOpening() {
		// The second argument picks the device-id type, accepted here as both "uuid" and "UUID",
		// and the third turns hashing on or off; unhashed, the uuid has 36 characters.
		UnityConnector.init(activity, "uuid", "false");
		String uuid = UnityConnector.getDeviceId(activity);
		assertEquals(36, uuid.length());
		// Stores a fixed uuid so that the hashed id below is known in advance.
		prefs.edit().putString("uuid", "uuid-1").commit();
		UnityConnector.init(activity, "UUID", "true");
		assertEquals("a6af78471b1e57608c0de1813a6d3a09", UnityConnector.getDeviceId(activity)); // md5sum of uuid-1

		// getBrowserUrl only builds the URL: a holds the given access code and u the current
		// device id, and the last two asserts check that no activity started and no request was
		// sent.
		Map<String, String> url = TrackingServer.decrypt(UnityConnector.getBrowserUrl(activity, "AC9"));
		assertEquals("AC9", url.get("a"));
		assertEquals("a6af78471b1e57608c0de1813a6d3a09", url.get("u"));
		assertTrue(GrandConnector.getBrowserUrl(app).startsWith(server.url() + "virgin?xa="));
		assertNull(shadowOf((android.app.Application) app).getNextStartedActivity());
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void buttonDialogConsentStoresItAndStartsTracking() throws Exception {
		new ButtonDialog().show(activity, null); // no title: no dialog
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
		MetaDataProxy.putString(app, MetaData.alertTitle, "Send data?");
		new ButtonDialog().show(activity, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Send data?", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click's work run; only after that are SEND_DATA and the
		// two tracking requests expected, the second being track.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean(AbstractDialog.SEND_DATA, false));
		assertEquals("track", server.await(2).get(1).function);
	}

	@Test
	public void checkBoxDialogRefusalStoresItAndNothingIsSentLater() throws Exception {
		MetaDataProxy.putString(app, MetaData.alertTitle, "Send data?");
		new ChecBoxDialog().show(activity, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((ViewGroup) shadowOf(dialog).getView()).getChildAt(1).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean(AbstractDialog.SEND_DATA, true));
		GrandConnector.event(app, "E1");
		// Once answered, show opens no new dialog, so the latest dialog is still the first one.
		new ChecBoxDialog().show(activity, null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog);
		// Gives any sending from the event time to arrive before the test checks that nothing was
		// sent.
		Thread.sleep(500);
		assertTrue(server.requests().isEmpty());
	}

	static FREObject[] args(Object... values) {
		FREObject[] args = new FREObject[values.length];
		for (int i = 0; i < values.length; i++) {
			// Integers become int FREObjects and every other value is cast to String, so any other
			// type throws ClassCastException.
			args[i] = values[i] instanceof Integer ? FREObject.newObject((Integer) values[i]) : FREObject.newObject((String) values[i]);
		}
		return args;
	}

	@Test
	public void airExtensionGivesEachFunctionByNameAndLogsBadArguments() throws Exception {
		// The context type is null, and the activity is set the way the runtime would set it
		// before any function is called.
		FREContext context = new GrandExtension().createContext(null);
		context.setActivity(activity);
		Map<String, FREFunction> functions = context.getFunctions();
		functions.get("event").call(context, args("E1"));
		functions.get("eventWithMemberId").call(context, args("E2", "M2"));
		functions.get("addCourse").call(context, args("C1", "M3"));
		functions.get("changeCourse").call(context, args("C2", "M3"));
		functions.get("removeCourse").call(context, args("C3", "M3"));
		// order takes an order id, an int total, a member id and the item text; in the od
		// parameter the space between brace groups disappears.
		functions.get("order").call(context, args("O1", 530, "M4", "{A1,Pen,150.0,3,450.0} {B2,Ink,80.0,1,80.0}"));
		assertEquals(new HashSet<String>(Arrays.asList("event custom E1 ", "event custom E2 M2",
				"course courseAdd C1 M3", "course courseChange C2 M3", "course courseRemove C3 M3",
				"order itemOrder O1 M4")), lines(6));
		for (Request r : server.requests()) {
			if (r.function.equals("order")) {
				assertEquals("{A1,Pen,150.0,3,450.0}{B2,Ink,80.0,1,80.0}", r.params.get("od"));
			}
		}
		MetaDataProxy.putString(app, MetaData.deviceId, "uuid");
		// With device-id type uuid stored, getDeviceId is expected to match GrandDevice.getId.
		assertEquals(GrandDevice.getId(app), functions.get("getDeviceId").call(context, args()).getAsString());
		assertEquals("AC1", TrackingServer.decrypt(functions.get("getBrowserUrl").call(context, args()).getAsString()).get("a"));

		// Bad calls return null: a total given as a String, a quantity of 3.0, and event with no
		// arguments. Each is logged once under its tag (two Order, one Event) and none is sent, so
		// after the wait the count stays at the six requests from above.
		assertNull(functions.get("order").call(context, args("O2", "530", "M4", "{A1,Pen,150.0,3,450.0}")));
		assertNull(functions.get("order").call(context, args("O3", 530, "M4", "{A1,Pen,150.0,3.0,450.0}")));
		assertNull(functions.get("event").call(context, args()));
		assertEquals(2, ShadowLog.getLogsForTag("TelvadexTracking Order").size());
		assertEquals(1, ShadowLog.getLogsForTag("TelvadexTracking Event").size());
		Thread.sleep(300);
		assertEquals(6, server.requests().size());
	}
}
