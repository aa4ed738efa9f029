/*
 * Shows a confirmation screen after an email binding and lets the user continue into the game by
 * logging in with the cookie passed to it. Its four string fields are read from the launching
 * intent in onCreate, before the views and listeners are set up, and the click handlers then read
 * them. The finish button sends a signed login request on a background thread. The shared handler
 * receives either the colon-separated reply or a network failure on the main thread. It parses the
 * reply, then either stores the account and finishes or shows a toast for the error code.
 */
package com.welriria.androidsdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welriria.androidsdk.bean.LoginResultBean;
import com.welriria.androidsdk.util.ConstantUtil;
import com.welriria.androidsdk.util.HttpTool;
import com.welriria.androidsdk.util.IapUtils;
import com.welriria.androidsdk.util.MD5;
import com.welriria.androidsdk.util.NetTool;
import com.welriria.androidsdk.util.ResourceUtil;
import com.welriria.androidsdk.util.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class BindFinishActivity extends Activity {
	private TextView email_has_send2_bind_finish;
	private Button rebind_bind_finish_button,bind_finish_button;
	private ImageView image_close_bind_finish;
	/**
	 * Filled once from the intent extras in onCreate; a missing extra leaves the field null, and
	 * null values flow unchanged into the next intent, the request and the signature.
	 */
	String cookie, userid,username, email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Build.VERSION.SDK is the API level as a string; setFinishOnTouchOutside only exists from
		// API 11, so older devices skip it instead of failing.
		Integer sdk_version = Integer.valueOf(Build.VERSION.SDK);
		if(sdk_version>=Build.VERSION_CODES.HONEYCOMB){
			setFinishOnTouchOutside(false);
		}
		// Window features must be requested before setContentView, so this call and the fullscreen
		// flags have to stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout and every view id are looked up by name at runtime rather than through
		// generated R constants.
		setContentView(ResourceUtil.getResourcesIdByName(this, "layout",
				"bind_finish"));
		username = getIntent().getStringExtra("username");
		cookie = getIntent().getStringExtra("cookie");
		userid = getIntent().getStringExtra("userid");
		email = getIntent().getStringExtra("email");
		initview();
		initListener();
	}

	private void initview() {
		image_close_bind_finish = (ImageView) findViewById(ResourceUtil
				.getResourcesIdByName(this, "id", "image_close_bind_finish"));
		bind_finish_button = (Button) findViewById(ResourceUtil
				.getResourcesIdByName(this, "id", "bind_finish_button"));
		rebind_bind_finish_button = (Button) findViewById(ResourceUtil
				.getResourcesIdByName(this, "id", "rebind_bind_finish_button"));
		email_has_send2_bind_finish = (TextView) findViewById(ResourceUtil
				.getResourcesIdByName(this, "id", "email_has_send2_bind_finish"));
		// The email passed by the caller is shown so the user can check where the mail went.
		email_has_send2_bind_finish.setText(email);
	}

	private void initListener() {
		rebind_bind_finish_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The email is not forwarded, and this screen finishes so that going back from the
				// bind screen does not return here.
				Intent intent = new Intent();
				intent.putExtra("userid", userid);
				intent.putExtra("cookie", cookie);
				intent.putExtra("username", username);
				intent.setClass(BindFinishActivity.this,
						BindEmailActivity.class);
				BindFinishActivity.this.startActivity(intent);
				BindFinishActivity.this.finish();
			}
		});
		image_close_bind_finish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BindFinishActivity.this.finish();
			}
		});
		bind_finish_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetTool.isNetworkAvailable(BindFinishActivity.this)) {
					Toast.makeText(
							BindFinishActivity.this,
							ResourceUtil.getResourcesIdByName(
									BindFinishActivity.this, "string",
									"network_unavailable"),
							Toast.LENGTH_LONG).show();
				} else {
					// Final so the background thread below can read it.
					final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					String timestamp = ConstantUtil.getTimestamp();
					params.add(new BasicNameValuePair("timestamp", timestamp));
					params.add(new BasicNameValuePair("gameid",
							ViewUtil.mGameid));
					params.add(new BasicNameValuePair("serverid",
							ViewUtil.mServerid));
					// The fixed values "2" and "android" sent here also go into the signature.
					// Changing one without the other would make the two disagree.
					params.add(new BasicNameValuePair("logintype", "2"));
					params.add(new BasicNameValuePair("device", "android"));
					params.add(new BasicNameValuePair("devicetype",
							ConstantUtil.getDevicetype()));
					params.add(new BasicNameValuePair("deviceversion",
							ConstantUtil.getDeviceversion()));
					params.add(new BasicNameValuePair("deviceudid",
							ConstantUtil.getDeviceudid(BindFinishActivity.this)));
					params.add(new BasicNameValuePair("devicemac",
							ConstantUtil.getDevicemac(BindFinishActivity.this)));
					params.add(new BasicNameValuePair("deviceidfa", "-1"));
					params.add(new BasicNameValuePair("appversion",
							ViewUtil.mAppversion));
					params.add(new BasicNameValuePair("appsflyerid",
							ViewUtil.appsflyerid));
					params.add(new BasicNameValuePair("sdktitle",
							ConstantUtil.getSdktitle(BindFinishActivity.this)));
					params.add(new BasicNameValuePair("sdkversion",
							ConstantUtil.getSdkversion(BindFinishActivity.this)));
					// The cookie, not the username field, is sent as "username" and signed below.
					params.add(new BasicNameValuePair("username", cookie));
					
					// Signature input order is timestamp, cookie, game id, login type, device,
					// key. It reuses the same timestamp string put in the parameters, so both must
					// stay in step.
					String sign = MD5.encryption(timestamp
							+ cookie + ViewUtil.mGameid + "2"+ "android" + "YOUR_SIGN_KEY");
					params.add(new BasicNameValuePair("sign", sign));
					Toast.makeText(
							BindFinishActivity.this,
							ResourceUtil.getResourcesIdByName(
									BindFinishActivity.this, "string", "loging"),
							Toast.LENGTH_SHORT).show();
					// The HTTP call runs off the main thread. Its result comes back through the
					// handler because toasts and finish() must run on the main thread.
					new Thread() {
						@Override
						public void run() {
							// obtainMessage takes a pooled message already targeted at this
							// handler. what 1 carries the reply string, and what 2 marks an
							// IOException.
							Message message = handler.obtainMessage();
							try {
								String loginResult = HttpTool.getRequestInfo(IapUtils.BASE_URL
										+ "sdk.login.php", params, 1);
								Log.i("info", "loginResult:    " + loginResult);
								message.obj = loginResult;
								message.what = 1;
								handler.sendMessage(message);
							} catch (IOException e) {
								message.what = 2;
								handler.sendMessage(message);
							}

						}
					}.start();
				}
			}
		});
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				String loginResult = (String) message.obj;
				// A null or empty reply gives a bean with no result, so it takes the failure
				// branch and showLoginError(null) shows nothing.
				LoginResultBean loginResultBean = parseLoginResult(loginResult);
				// The prefix is added before saving, so the saved name and "currentuser" carry it.
				// The host callback below is built from the raw reply and does not.
				if (LoginAgainActivity.kuaikeFlag) {
					loginResultBean.setUsername("kuaike"
							+ loginResultBean.getUsername());
				}
				if ("ok".equals(loginResultBean.getLoginresult())) {
					// For a reply "ok:U:N:C", index 3 is the cookie C, so the host receives "C:"
					// followed by the extra data.
					ViewUtil.notifyLoginResult(loginResult.split(":")[3]
							+ ":" + ViewUtil.login_extradata);
					ViewUtil.saveUsernameAndCookie(loginResultBean);
					// Stored as "username:cookie:userid"; commit writes synchronously before the
					// activity finishes.
					ViewUtil.sp
							.edit()
							.putString(
									"currentuser",
									loginResultBean.getUsername() + ":"
											+ loginResultBean.getCookie() + ":"
											+ loginResultBean.getUserid())
							.commit();

					BindFinishActivity.this.finish();
				} else {
					// 登陆失败
					showLoginError(loginResultBean.getErrorinfo());
				}
				break;
			case 2:
				Toast.makeText(
						BindFinishActivity.this,
						ResourceUtil.getResourcesIdByName(BindFinishActivity.this, "string",
								"network_not_good"), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 解析登陆返回数据
	 * 
	 * @param info
	 * @return LoginResultBean
	 */
	private LoginResultBean parseLoginResult(String info) {
		LoginResultBean loginResultBean = new LoginResultBean();
		// "".equals(null) is false, so the null test still runs without throwing.
		if (!"".equals(info) && info != null) {
			// Expected shapes are "ok:userid:username:cookie" or "code:errorinfo", for example
			// "fail:6" sets errorinfo to "6".
			String[] temp = info.split(":");
			loginResultBean.setLoginresult(temp[0]);
			if ("ok".equals(temp[0])) {
				loginResultBean.setUserid(temp[1]);
				loginResultBean.setUsername(temp[2]);
				loginResultBean.setCookie(temp[3]);
			} else {
				loginResultBean.setErrorinfo(temp[1]);
			}
		}
		return loginResultBean;
	}

	/**
	 * Maps each known error code to a string resource and shows it as a long toast; for example
	 * "6" shows u_p_not_pass. Codes not listed, such as "10", or null show no message at all.
	 */
	private void showLoginError(String errorinfo) {
		if ("1".equals(errorinfo)) {
			Toast.makeText(this,
					ResourceUtil.getResourcesIdByName(this, "string", "signature_failed"),
					Toast.LENGTH_LONG).show();
		} else if ("2".equals(errorinfo)) {
			Toast.makeText(this,
					ResourceUtil.getResourcesIdByName(this, "string", "timestamp_expires"),
					Toast.LENGTH_LONG).show();
		} else if ("3".equals(errorinfo)) {
			Toast.makeText(
					this,
					ResourceUtil.getResourcesIdByName(this, "string",
							"parameter_not_formatted"), Toast.LENGTH_LONG)
					.show();
		} else if ("4".equals(errorinfo)) {
			Toast.makeText(this,
					ResourceUtil.getResourcesIdByName(this, "string", "user_locked"),
					Toast.LENGTH_LONG).show();
		} else if ("5".equals(errorinfo)) {
			Toast.makeText(this,
					ResourceUtil.getResourcesIdByName(this, "string", "illegal_user"),
					Toast.LENGTH_LONG).show();
		} else if ("6".equals(errorinfo)) {
			Toast.makeText(this,
					ResourceUtil.getResourcesIdByName(this, "string", "u_p_not_pass"),
					Toast.LENGTH_LONG).show();
		} else if ("7".equals(errorinfo)) {
			Toast.makeText(this,
					ResourceUtil.getResourcesIdByName(this, "string", "cookie_fail"),
					Toast.LENGTH_LONG).show();
		} else if ("8".equals(errorinfo)) {
			Toast.makeText(this,
					ResourceUtil.getResourcesIdByName(this, "string", "password_error_five"),
					Toast.LENGTH_LONG).show();
		} else if ("9".equals(errorinfo)) {
			Toast.makeText(this,
					ResourceUtil.getResourcesIdByName(this, "string", "phone_not_land"),
					Toast.LENGTH_LONG).show();
		} else if ("11".equals(errorinfo)) {
			Toast.makeText(
					this,
					ResourceUtil.getResourcesIdByName(this, "string",
							"account_not_activated"), Toast.LENGTH_LONG).show();
		} else if ("998".equals(errorinfo)) {
			// Codes 998 and 999 are checked as whole strings, so "99" matches neither.
			Toast.makeText(this,
					ResourceUtil.getResourcesIdByName(this, "string", "sdk_disabled"),
					Toast.LENGTH_LONG).show();
		} else if ("999".equals(errorinfo)) {
			Toast.makeText(this,
					ResourceUtil.getResourcesIdByName(this, "string", "system_abnormality"),
					Toast.LENGTH_LONG).show();
		}
	}
}
