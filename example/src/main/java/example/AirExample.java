/*
 * Shows the order of calls an AIR host makes against a local TrackingServer: set the server URLs,
 * store the access code and device-id type the manifest would give, then initialize the extension,
 * create a context, attach the activity and call functions from its map. event and order each send
 * one request, which await(2) gathers; getDeviceId and getBrowserUrl only return strings. The
 * context is disposed before the extension, the reverse of creation.
 */
package example;

import android.app.Activity;
import android.os.SystemClock;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.Map;

import jp.telvadex.tracking.android.Reference;
import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.flash.GrandExtension;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.tracking.TrackingServer;

/** An Adobe AIR app: the runtime starts the tracking extension, and ActionScript calls its functions by name. */
@RunWith(RobolectricTestRunner.class)
public class AirExample {
	@Test
	public void callTheExtensionsFunctions() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		TrackingServer server = TrackingServer.start();
		Reference.SOCKET_URL = Reference.BROWSER_URL = server.url();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// What the app's manifest meta-data would say.
		MetaDataProxy.putString(activity, MetaData.AccessCode, "AIR-APP-CODE");
		MetaDataProxy.putString(activity, MetaData.deviceId, "uuid");

		GrandExtension extension = new GrandExtension();
		extension.initialize();
		FREContext context = extension.createContext(null);
		context.setActivity(activity);
		Map<String, FREFunction> functions = context.getFunctions();
		System.out.println("AIR: functions " + functions.keySet());
		functions.get("event").call(context, new FREObject[] {FREObject.newObject("tutorial_done")});
		// The arguments are order id, int total, member id, and the items as brace groups of code,
		// name, unit price, quantity and line total; 120.0 × 4 = 480.0 matches the total.
		functions.get("order").call(context, new FREObject[] {FREObject.newObject("order-1"), FREObject.newObject(480),
				FREObject.newObject("member-7"), FREObject.newObject("{gem10,10 Gems & Coins,120.0,4,480.0}")});
		System.out.println("AIR: getDeviceId -> " + functions.get("getDeviceId").call(context, new FREObject[0]).getAsString());
		System.out.println("AIR: getBrowserUrl -> " + functions.get("getBrowserUrl").call(context, new FREObject[0]).getAsString());
		for (TrackingServer.Request request : server.await(2)) {
			System.out.println("AIR: server received " + request);
		}
		context.dispose();
		extension.dispose();
		server.stop();
	}
}
