package com.welriria.androidsdk.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

/**
 * The values every request to the SDK server carries.
 */
public class ConstantUtil {

	/** Seconds since 1970, the server's clock check. */
	public static String getTimestamp() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	public static String getSdktitle(Context context) {
		return context.getString(ResourceUtil.getResourcesIdByName(context, "string", "sdk_title"));
	}

	public static String getSdkversion(Context context) {
		return context.getString(ResourceUtil.getResourcesIdByName(context, "string", "sdk_version"));
	}

	public static String getDevicetype() {
		return Build.MODEL;
	}

	public static String getDeviceversion() {
		return Build.VERSION.RELEASE;
	}

	/** The device's ANDROID_ID: the quick (guest) login's account is the device's. */
	public static String getDeviceudid(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDevicemac(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi == null || wifi.getConnectionInfo() == null ? "" : wifi.getConnectionInfo().getMacAddress();
	}
}
