/*
 * Overwrites the static VERSION inherited from IgawUpdateLog with a fixed string, logging a debug
 * line first.
 */
package com.igaworks.adbrix.core;

import android.util.Log;

import com.igaworks.core.IgawUpdateLog;

public class ADBrixUpdateLog extends IgawUpdateLog {
	
	public static void updateVersion() {
		Log.d("ADBrixUpdateLog", "update version");
		VERSION = "3.4.4a";
	}
}
