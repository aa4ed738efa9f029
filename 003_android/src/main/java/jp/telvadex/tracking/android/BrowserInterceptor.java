package jp.telvadex.tracking.android;

import android.content.Context;

/**
 * Handed in by the app: starts its own activity after the browser has been opened.
 */
public interface BrowserInterceptor {
	void startActivity(Context context);
}
