// Stand-in for the Cocos2d-x engine's activity: no renderer here, so the GL thread's work runs on the UI thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

	public void runOnGLThread(final Runnable pRunnable) {
		runOnUiThread(pRunnable);
	}
}
