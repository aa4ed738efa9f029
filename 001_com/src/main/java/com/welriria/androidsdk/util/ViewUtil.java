package com.welriria.androidsdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.welriria.androidsdk.bean.LoginResultBean;
import com.welriria.androidsdk.interf.IKXResultObserver;
import com.welriria.androidsdk.pay.ProductBean;
import com.welriria.androidsdk.ui.LoginAgainActivity;
import com.welriria.androidsdk.ui.LoginWelcomeActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * The SDK's core, called by the game: keeps the game's settings, logs in, opens the SDK's screens
 * and pages, and hands each result to the registered observer as "<value>:<extra>".
 */
public class ViewUtil {
	private static final String TAG = "ViewUtil";

	public static SharedPreferences sp;
	public static Context mContext;
	public static String mGameid = "";
	public static String mServerid = "";
	public static String mAppversion = "";
	public static String appsflyerid = "";
	public static String pay_extradata = "";
	public static String login_extradata = "";

	/** The login flag the game gave with its last login call, sent with each login the SDK makes. */
	static String loginflag = "{}";

	private static IKXResultObserver observer;

	/** The error codes of sdk.login.php and the strings that tell them. */
	private static final List<String> LOGIN_ERROR_CODES = Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8",
			"9", "11", "998", "999");
	private static final String[] LOGIN_ERRORS = { "signature_failed", "timestamp_expires",
			"parameter_not_formatted", "user_locked", "illegal_user", "u_p_not_pass", "cookie_fail",
			"password_error_five", "phone_not_land", "account_not_activated", "sdk_disabled", "system_abnormality" };

	/**
	 * Keeps the game's settings. The result ("ok", or "fail" without a network) is posted to the UI
	 * thread, so it reaches the observer the game registers right after this call.
	 */
	public static void initialize(Context context, String gameid, String version, String from, String extra) {
		mContext = context;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		mGameid = gameid;
		mAppversion = version;
		final String result = (NetTool.isNetworkAvailable(context) ? "ok" : "fail") + ":" + extra;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (observer != null) {
					observer.startsResult(result);
				}
			}
		});
	}

	public static void registerIKSResultObserver(IKXResultObserver resultObserver) {
		observer = resultObserver;
	}

	/**
	 * Logs the saved user ("currentuser": username:cookie:userid) in again by cookie; with none
	 * saved, or when the server refuses the cookie, opens the login screen.
	 */
	public static void login(String key, String flag, String extra) {
		login_extradata = extra;
		loginflag = flag;
		String currentuser = sp.getString("currentuser", "");
		if ("".equals(currentuser)) {
			openLoginScreen();
			return;
		}
		String[] user = currentuser.split(":");
		// a guest account is saved with the "kuaike" prefix
		LoginAgainActivity.kuaikeFlag = user[0].startsWith("kuaike");
		sendLogin("2", user[1], new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String result = (String) msg.obj;
				if (result == null) {
					toast(mContext, "network_not_good");
				} else if ("ok".equals(result.split(":")[0])) {
					loginOk(result);
				} else {
					showLoginError(mContext, result.split(":")[1]);
					openLoginScreen();
				}
				return true;
			}
		});
	}

	private static void openLoginScreen() {
		mContext.startActivity(new Intent(mContext, LoginWelcomeActivity.class));
	}

	/**
	 * Sends sdk.login.php as the login screens do (logintype "1": username is the device udid; "2":
	 * username is the cookie) and hands the answer (the message's obj), or null when the request failed, to done on the
	 * UI thread.
	 */
	public static void sendLogin(String logintype, String username, final Handler.Callback done) {
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String timestamp = ConstantUtil.getTimestamp();
		params.add(new BasicNameValuePair("timestamp", timestamp));
		params.add(new BasicNameValuePair("gameid", mGameid));
		params.add(new BasicNameValuePair("serverid", mServerid));
		params.add(new BasicNameValuePair("logintype", logintype));
		params.add(new BasicNameValuePair("device", "android"));
		params.add(new BasicNameValuePair("devicetype", ConstantUtil.getDevicetype()));
		params.add(new BasicNameValuePair("deviceversion", ConstantUtil.getDeviceversion()));
		params.add(new BasicNameValuePair("deviceudid", ConstantUtil.getDeviceudid(mContext)));
		params.add(new BasicNameValuePair("devicemac", ConstantUtil.getDevicemac(mContext)));
		params.add(new BasicNameValuePair("deviceidfa", "-1"));
		params.add(new BasicNameValuePair("appversion", mAppversion));
		params.add(new BasicNameValuePair("appsflyerid", appsflyerid));
		params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(mContext)));
		params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(mContext)));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("loginflag", loginflag));
		params.add(new BasicNameValuePair("sign", MD5.encryption(timestamp + username + mGameid + logintype + "android"
				+ "YOUR_SIGN_KEY")));
		request("sdk.login.php", params, done);
	}

	/** Sends the request off the UI thread and hands the answer (the message's obj, null on failure) to done on it. */
	private static void request(final String path, final List<BasicNameValuePair> params, final Handler.Callback done) {
		final Handler ui = new Handler(Looper.getMainLooper(), done);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String answer = null;
				try {
					answer = HttpTool.getRequestInfo(IapUtils.BASE_URL + path, params, 1);
				} catch (IOException e) {
					Log.w(TAG, path + ": " + e);
				}
				ui.obtainMessage(0, answer).sendToTarget();
			}
		}).start();
	}

	/**
	 * What the login screens do with an "ok:userid:username:cookie" answer: the game is told the
	 * cookie, and the user is saved (a guest's name with the "kuaike" prefix).
	 */
	public static void loginOk(String result) {
		String[] fields = result.split(":");
		LoginResultBean bean = new LoginResultBean();
		bean.setLoginresult(fields[0]);
		bean.setUserid(fields[1]);
		bean.setUsername((LoginAgainActivity.kuaikeFlag ? "kuaike" : "") + fields[2]);
		bean.setCookie(fields[3]);
		notifyLoginResult(fields[3] + ":" + login_extradata);
		saveUsernameAndCookie(bean);
		sp.edit().putString("currentuser", bean.getUsername() + ":" + bean.getCookie() + ":" + bean.getUserid()).commit();
	}

	/** Shows the toast for an sdk.login.php error code; unknown codes show nothing. */
	public static void showLoginError(Context context, String errorinfo) {
		int i = LOGIN_ERROR_CODES.indexOf(errorinfo);
		if (i >= 0) {
			toast(context, LOGIN_ERRORS[i]);
		}
	}

	private static void toast(Context context, String name) {
		Toast.makeText(context, ResourceUtil.getResourcesIdByName(context, "string", name), Toast.LENGTH_LONG).show();
	}

	/** Forgets the saved user, so the next login opens the login screen. */
	public static void logout(String aid, String key, String extra) {
		sp.edit().remove("currentuser").commit();
		LoginAgainActivity.kuaikeFlag = false;
		if (observer != null) {
			observer.logoutResult("ok:" + extra);
		}
	}

	/** Tells the server the saved user's new role; the answer's first field goes to the observer. */
	public static void addrole(String aid, String key, String roleId, String roleName, final String extra) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String timestamp = ConstantUtil.getTimestamp();
		String userid = currentUserid();
		params.add(new BasicNameValuePair("timestamp", timestamp));
		params.add(new BasicNameValuePair("gameid", mGameid));
		params.add(new BasicNameValuePair("serverid", mServerid));
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("roleid", roleId));
		params.add(new BasicNameValuePair("rolename", roleName));
		params.add(new BasicNameValuePair("sign", MD5.encryption(timestamp + userid + mGameid + roleId + key)));
		request("sdk.addrole.php", params, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (observer != null) {
					observer.addroleResult((msg.obj == null ? "fail" : ((String) msg.obj).split(":")[0]) + ":" + extra);
				}
				return true;
			}
		});
	}

	private static String currentUserid() {
		String[] user = sp.getString("currentuser", "").split(":");
		return user.length == 3 ? user[2] : "";
	}

	/** Opens the platform's page for the saved user in the browser: type 2 the forum, 5 the recharge page. */
	public static void weburl(String aid, String type, String s, String key) {
		String timestamp = ConstantUtil.getTimestamp();
		String userid = currentUserid();
		try {
			String url = IapUtils.BASE_URL + "sdk.weburl.php?type=" + type + "&aid=" + URLEncoder.encode(aid, "UTF-8")
					+ "&userid=" + userid + "&gameid=" + mGameid + "&s=" + URLEncoder.encode(s, "UTF-8")
					+ "&timestamp=" + timestamp + "&sign=" + MD5.encryption(timestamp + aid + userid + type + key);
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Logs the hash of each certificate the package is signed with (the key hash a platform asks for). */
	public static void getKeyHash(String packageName) {
		try {
			for (Signature signature : mContext.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES).signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash", Base64.encodeToString(md.digest(), Base64.NO_WRAP));
			}
		} catch (Exception e) {
			Log.e("KeyHash", "no key hash for " + packageName + ": " + e);
		}
	}

	public static void notifyLoginResult(String result) {
		if (observer != null) {
			observer.loginResult(result);
		}
	}

	public static void notifybillingResult(String result) {
		if (observer != null) {
			observer.iospayResult(result);
		}
	}

	public static void notifyPlatformbillingResult(String result) {
		if (observer != null) {
			observer.iospayResult(result);
		}
	}

	public static void saveUsernameAndCookie(LoginResultBean bean) {
		sp.edit().putString("username", bean.getUsername()).putString("cookie", bean.getCookie()).commit();
	}

	/** The ad tracking of a purchase: logged. */
	public static void TrackPayment(ProductBean productBean) {
		Log.i("TrackPayment", productBean.getProductId() + " " + productBean.getPrice_amount_micros() + " "
				+ productBean.getPrice_currency_code());
	}
}
