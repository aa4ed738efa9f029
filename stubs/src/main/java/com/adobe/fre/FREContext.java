// Stand-in for the Adobe AIR runtime's FREContext: an extension's functions by name, and the host activity.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {
	private Activity activity;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	/** The runtime's part: the AIR app's activity that the context runs in. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
