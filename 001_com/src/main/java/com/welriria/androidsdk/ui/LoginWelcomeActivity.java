/*
 * Shows the welcome layout; its quick-login button sends a type "1" login with the device's id
 * through ViewUtil.sendLogin. The callback splits the colon-separated answer. A null answer means
 * the request failed, and a first field other than "ok" shows the error. An ok answer is counted
 * in shared preferences, then either opens BindEmailActivity with the account fields or goes to
 * ViewUtil.loginOk. The screen finishes only after an ok answer.
 */
package com.welriria.androidsdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.welriria.androidsdk.util.ConstantUtil;
import com.welriria.androidsdk.util.NetTool;
import com.welriria.androidsdk.util.ResourceUtil;
import com.welriria.androidsdk.util.ViewUtil;

/**
 * The login screen, opened when no user is saved: the quick (guest) login, whose account is the
 * device's. Every QUICK_TIMES quick logins the bind-email screen opens instead of entering the game.
 */
public class LoginWelcomeActivity extends Activity {

	static final int QUICK_TIMES = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touching outside the window does not close the screen.
		setFinishOnTouchOutside(false);
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "login_welcome"));
		findViewById(ResourceUtil.getResourcesIdByName(this, "id", "quick_login_button")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quickLogin();
			}
		});
	}

	private void quickLogin() {
		// Offline, no request is sent; a toast shows and the screen stays.
		if (!NetTool.isNetworkAvailable(this)) {
			Toast.makeText(this, ResourceUtil.getResourcesIdByName(this, "string", "network_unavailable"), Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, ResourceUtil.getResourcesIdByName(this, "string", "loging"), Toast.LENGTH_SHORT).show();
		ViewUtil.sendLogin("1", ConstantUtil.getDeviceudid(this), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String result = (String) msg.obj;
				if (result == null) {
					Toast.makeText(LoginWelcomeActivity.this, ResourceUtil.getResourcesIdByName(LoginWelcomeActivity.this, "string", "network_not_good"), Toast.LENGTH_LONG).show();
					return true;
				}
				// For example, "ok:42:guest:abc" gives ["ok","42","guest","abc"], and "fail:bad"
				// gives "bad" as fields[1].
				String[] fields = result.split(":");
				if (!"ok".equals(fields[0])) {
					ViewUtil.showLoginError(LoginWelcomeActivity.this, fields[1]);
					return true;
				}
				LoginAgainActivity.kuaikeFlag = true;
				// The count persists across launches and nothing here resets it. From a stored 2
				// it becomes 3, which meets QUICK_TIMES, so the third quick login and every one
				// after it open the bind-email screen.
				int times = ViewUtil.sp.getInt("quick_times", 0) + 1;
				// commit writes synchronously, so the count is saved before the next screen
				// starts.
				ViewUtil.sp.edit().putInt("quick_times", times).commit();
				if (times >= QUICK_TIMES) {
					startActivity(new Intent(LoginWelcomeActivity.this, BindEmailActivity.class).putExtra("userid", fields[1])
							.putExtra("username", fields[2]).putExtra("cookie", fields[3]));
				} else {
					ViewUtil.loginOk(result);
				}
				// Reached on both ok branches; failures leave the screen open for another try.
				finish();
				return true;
			}
		});
	}
}
