package com.welriria.androidsdk.util;

import android.content.Context;

/**
 * The SDK looks its resources up by name, in the host app's package.
 */
public class ResourceUtil {

	public static int getResourcesIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
