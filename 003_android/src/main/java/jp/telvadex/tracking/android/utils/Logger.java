/*
 * Static logging facade over android.util.Log whose debug and verbose output depends on one flag
 * that setup reads from the application's info.
 */
package jp.telvadex.tracking.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Log output. debug and verbose are written only for a debuggable app (set by setup).
 */
public final class Logger {
	/**
	 * Stays false until setup runs, so debug and verbose lines are dropped if they come earlier;
	 * String.valueOf below turns a null message into "null".
	 */
	private static boolean debuggable = false;

	private Logger() {
	}

	public static void setup(Context context) {
		debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		if (debuggable) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void verbose(String tag, String msg) {
		if (debuggable) {
			Log.v(tag, String.valueOf(msg));
		}
	}

	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, String.valueOf(msg), e);
	}
}
