/*
 * Checks the conditions under which the library sends or holds back: economy mode, the server's
 * packet status, the browser-opening setting with the app version, device-id types with hashing,
 * and the consent state. Each test gets a new local TrackingServer with access code AC1 stored
 * first. Rest, TrackVirgin, GrandDevice and Status are called directly, so most checks read return
 * values or server.requests() without waiting.
 */
package jp.telvadex.tracking.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Map;

import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.permission.AbstractDialog;
import jp.telvadex.tracking.android.permission.Status;
import jp.telvadex.tracking.android.utils.GrandDevice;
import jp.telvadex.tracking.android.utils.GrandDevice.DeviceId;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.tracking.TrackingServer;

/** The rules that tracking rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	TrackingServer server;
	Context app;
	SharedPreferences prefs;

	@Before
	public void start() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		server = TrackingServer.start();
		Reference.SOCKET_URL = Reference.BROWSER_URL = server.url();
		// No activity is built, because these rules need only an application context.
		app = RuntimeEnvironment.getApplication();
		prefs = MetaDataProxy.getPreferences(app);
		MetaDataProxy.putString(app, MetaData.AccessCode, "AC1");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void economyModeSendsTheInstallTrackOnce() {
		MetaDataProxy.putBoolean(app, MetaData.EconomyMode, true);
		Rest rest = new Rest(app);
		// In economy mode the first track returns the server's reply ok\n and a second returns
		// null without a request; turning the mode off lets track send again.
		assertEquals("ok\n", rest.track());
		assertNull(rest.track());
		assertEquals(1, server.requests().size());
		MetaDataProxy.putBoolean(app, MetaData.EconomyMode, false);
		assertEquals("ok\n", rest.track());
		assertEquals(2, server.requests().size());
	}

	@Test
	public void stoppedPacketStatusSendsNothingAfterward() {
		// setStatus takes packet status, browser status and a not-open version, and
		// Application.generate reads them. With stop, track and event are expected to return null,
		// and the whole test leaves exactly one request at the server.
		server.setStatus("stop", "active", null);
		Application.generate(app);
		Rest rest = new Rest(app);
		assertNull(rest.track());
		assertNull(rest.event("E1", null));
		server.setStatus("active", "active", null);
		Application.generate(app);
		assertEquals(1, server.requests().size());
	}

	/**
	 * Sets the three inputs, clears OpenedBrowser so an earlier opening does not count, and
	 * returns whether openBrowser opened with freshly generated status.
	 */
	boolean opens(String blowser, String browserStatus, String notOpenVersion) {
		MetaDataProxy.putString(app, MetaData.blowser, blowser);
		server.setStatus("active", browserStatus, notOpenVersion);
		prefs.edit().remove("OpenedBrowser").commit();
		return new TrackVirgin().openBrowser(app, null, Application.generate(app));
	}

	@Test
	public void blowserSettingServerStatusAndVersionDecideTheBrowser() {
		// The app version 2.0 lets the notOpenVersion cases differ: 2.0 matches and blocks the
		// browser, while 1.0 does not.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
		// referrer never opens, activity needs an active status and a version other than the
		// current one, activityAndForce opens even when inactive, and a missing setting acts like
		// activity.
		assertFalse(opens("referrer", "active", null));
		assertFalse(opens("activity", "inactive", null));
		assertFalse(opens("activity", "active", "2.0"));
		assertTrue(opens("activity", "active", "1.0"));
		assertTrue(opens("activityAndForce", "inactive", null));
		assertTrue(opens(null, "active", null));
		// No clearing of OpenedBrowser this time, so the opening just before blocks this one.
		assertFalse(new TrackVirgin().openBrowser(app, null, Application.generate(app)));
	}

	@Test
	public void deviceIdTypesAndHashing() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		MetaDataProxy.putBoolean(app, MetaData.hash, false);
		// With hashing off, imei comes back as these zeros both before a device id is set and
		// while the permission is refused.
		assertEquals("000000000000000", GrandDevice.getId(app, DeviceId.imei));
		// Refused, as without READ_PHONE_STATE: the same zeros.
		shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		assertEquals("000000000000000", GrandDevice.getId(app, DeviceId.imei));
		shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(true);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		// Robolectric's Wi-Fi gives 02:00:00:00:00:00; the digests were worked out by sha1sum and md5sum.
		String[][] cases = {{"IMEI", "356938035643809"}, {"androidId", "a1b2c3"}, {"macaddress", "02:00:00:00:00:00"},
				{"odin", "c1976429369bfe063ed8b3409db7c7e7d87196d9"}, {"advertisingId", null}, {"other", null}};
		// For each type the raw id is expected: odin still yields a 40-digit hex digest with
		// hashing off, while advertisingId and an unknown type give null.
		for (String[] c : cases) {
			MetaDataProxy.putString(app, MetaData.deviceId, c[0]);
			assertEquals(c[0], c[1], GrandDevice.getId(app));
		}

		// Removing the hash entry leaves hashing at its default, which udidHash on shows is
		// enabled; with type all, every id goes out as a 32-digit hex digest and udidType is
		// AdvertisingID.
		prefs.edit().remove(MetaData.hash.getText()).putString(DeviceId.uuid.name(), "uuid-1").commit();
		MetaDataProxy.putString(app, MetaData.deviceId, "all");
		new Rest(app).event("E1", null);
		Map<String, String> sent = server.requests().get(0).params;
		assertEquals("AdvertisingID", sent.get("udidType"));
		assertEquals("on", sent.get("udidHash"));
		assertEquals("af2d48f2495881aed1737bb21017f9b6", sent.get("imei"));
		assertEquals("3c086f596b4aee58e1d71b3626fefc87", sent.get("androidId"));
		assertEquals("a6af78471b1e57608c0de1813a6d3a09", sent.get("uuid"));
		assertEquals("513b89a735d5cce24ecacc6e0382bd16", sent.get("odin"));
	}

	@Test
	public void consentStatesFollowTitleAndAnswer() {
		// Without alertTitle, sending is allowed and no dialog is needed; a title reverses both
		// until SHOW_FLG false and SEND_DATA true are stored. Each state is read from a new
		// getInstance call.
		Status status = Status.getInstance(app);
		assertTrue(status.isSend());
		assertFalse(status.isShowDialog());
		MetaDataProxy.putString(app, MetaData.alertTitle, "Send data?");
		status = Status.getInstance(app);
		assertFalse(status.isSend());
		assertTrue(status.isShowDialog());
		prefs.edit().putBoolean(AbstractDialog.SHOW_FLG, false).putBoolean(AbstractDialog.SEND_DATA, true).commit();
		status = Status.getInstance(app);
		assertTrue(status.isSend());
		assertFalse(status.isShowDialog());
	}
}
