package jp.telvadex.tracking.android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.code.BrowserStatus;
import jp.telvadex.tracking.android.code.PacketStatus;
import jp.telvadex.tracking.android.utils.Logger;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

/**
 * The app's status on the server: {"packetStatus":..,"browserStatus":..,"appVersion":..}.
 */
public class Application {

	private static final String BROWSER_STATUS = "browserStatus";

	private BrowserStatus browserStatus = BrowserStatus.inactive;
	private String notOpenBrowserVersion = null;

	/**
	 * Asks the server for the app's status and keeps its packet status in the preferences, where
	 * Rest.send reads it. With no answer (packets already stopped) the stored status stays.
	 */
	public static Application generate(Context context) {
		Application app = new Application();
		String response = new Rest(context).getAppStatus();
		if (response == null) {
			return app;
		}
		try {
			JSONObject json = new JSONObject(response);
			MetaDataProxy.getPreferences(context).edit()
					.putString(Rest.PACKET_STATUS, json.optString(Rest.PACKET_STATUS, PacketStatus.active.name())).commit();
			if (BrowserStatus.active.name().equals(json.optString(BROWSER_STATUS))) {
				app.browserStatus = BrowserStatus.active;
			}
			app.notOpenBrowserVersion = json.optString(Rest.APP_VERSION, null);
		} catch (JSONException e) {
			Logger.error(Service.name.getText(), "app status", e);
		}
		return app;
	}

	public final BrowserStatus getBrowserStatus() {
		return browserStatus;
	}

	/**
	 * @return the app version for which the browser is not opened
	 */
	public final String getNotOpenBrowserVersion() {
		return notOpenBrowserVersion;
	}
}
