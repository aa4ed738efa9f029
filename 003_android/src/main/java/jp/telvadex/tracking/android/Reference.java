package jp.telvadex.tracking.android;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.utils.GrandDevice;

/**
 * A URL and its query, built one parameter at a time.
 */
public class Reference {

	/**
	 * The server's base URLs. They are a setting: a run points them at its own server.
	 */
	public static String SOCKET_URL = "http://" + Service.host.getText() + "/";
	public static String BROWSER_URL = "http://" + Service.host.getText() + "/";

	private final String url;
	private final List<String> query = new ArrayList<String>();

	public Reference() {
		this(null);
	}

	public Reference(String url) {
		this.url = url;
	}

	/**
	 * Values arrive already encoded.
	 */
	public final void addQueryParameter(String key, String value) {
		query.add(key + "=" + value);
	}

	public final String getQueryString() {
		return TextUtils.join("&", query);
	}

	public final String getUrl() {
		return query.isEmpty() ? url : url + "?" + getQueryString();
	}

	/**
	 * @return the device id of the configured type
	 */
	public static String getDeviceId(Context context) {
		return GrandDevice.getId(context);
	}
}
