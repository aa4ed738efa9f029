/*
 * Starts the engine's activity, then hands it to the glue classes, and gives each activity result
 * to the Google Play glue first.
 */
package com.kx.football.engoogleandroid;

import android.content.Intent;
import android.os.Bundle;

import com.at.plat_sdk.feidou.SDKFeiDouAndroid;
import com.at.utils.AtUtils;
import com.solbebex.SDKGooglePlay;
import com.welriria.androidsdk.util.ResourceUtil;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: hands itself to the glue that the game's Lua calls.
 */
public class AppActivity extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AtUtils.init(this, AppActivity.class, ResourceUtil.getResourcesIdByName(this, "drawable", "icon"));
		SDKFeiDouAndroid.init(this, AppActivity.class);
		SDKGooglePlay.initActive(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A true return counts as handled, so the superclass sees only the results the glue
		// declines.
		if (!SDKGooglePlay.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
