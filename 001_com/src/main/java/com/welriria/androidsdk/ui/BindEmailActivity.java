/*
 * Shows a screen where the account passed in through intent extras (username, cookie, userid) can
 * have an email bound to it, or can skip that step and log in instead. Each button builds a signed
 * parameter list on the UI thread and posts it from a new background thread. The reply string, or
 * an IO failure, goes back to the handler field as message code 1, 2 or 4. The handler splits the
 * colon-separated reply: a successful bind opens SubmitBindEmailActivity, a successful login
 * notifies the caller through ViewUtil and saves the user, and any other reply becomes a toast.
 * The stored quick_times counter is reset to 0 in onDestroy and on each button click.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;

/**
 * 绑定邮箱
 */
@SuppressLint("NewApi")
public class BindEmailActivity extends Activity{
	private ImageView return_arrow_bind_email,image_close_bind_email;
	private TextView account_textview_bind_email;
	private EditText email_edittext_bind_email;
	private Button ignore_button_bind_email,bind_email_button;
	
	/**
	 * userid, username and cookie are read from the launching intent in onCreate. email is set
	 * only when the bind button is pressed, and is forwarded to SubmitBindEmailActivity after a
	 * successful bind.
	 */
	String userid,username,cookie,email;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Build.VERSION.SDK is a string, so it is parsed before the comparison.
		// setFinishOnTouchOutside exists only from Honeycomb on, so older devices skip the call;
		// on newer ones a touch outside the window does not finish the activity.
		Integer sdk_version = Integer.valueOf(Build.VERSION.SDK); 
		if (sdk_version >= Build.VERSION_CODES.HONEYCOMB) {
		    setFinishOnTouchOutside(false);
		}
		
		// requestWindowFeature must run before setContentView, because the framework rejects
		// window features once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout is resolved by its resource name through ResourceUtil, not through a
		// generated R constant.
		setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "bind_email"));
		
		username = getIntent().getStringExtra("username");
		cookie = getIntent().getStringExtra("cookie");
		userid = getIntent().getStringExtra("userid");
		// initview must run first, because initData and initListener dereference the view fields
		// it fills.
		initview();
		initData();
		initListener();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resetting here also covers exits that bypass the listeners, such as the system back key.
		ViewUtil.sp.edit().putInt("quick_times", 0).commit();
	}

	private boolean checkUsernameIsEmail(String email){
		boolean flag = false;		
		try{
			 String check = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
			 Pattern regex = Pattern.compile(check);
			 Matcher matcher = regex.matcher(email);
			 flag = matcher.matches();
		}catch(Exception e){
			flag = false;
		}
		Log.i("info", "checkUsernameIsEmail flag:   "+flag);
		return flag;		
	}
	
	/**
	 * Each view is found by its resource name, so these names must match the ids in the bind_email
	 * layout.
	 */
	private void initview() {
		return_arrow_bind_email = (ImageView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "return_arrow_bind_email"));
		image_close_bind_email = (ImageView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "image_close_bind_email"));
		account_textview_bind_email = (TextView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "account_textview_bind_email"));
		email_edittext_bind_email = (EditText) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "email_edittext_bind_email"));
		ignore_button_bind_email = (Button) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "ignore_button_bind_email"));
		bind_email_button = (Button) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "bind_email_button"));
	}
	private void initData() {
		account_textview_bind_email.setText(username);
	}
	
	private void initListener() {
		image_close_bind_email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtil.sp.edit().putInt("quick_times", 0).commit();
				finish();
			}
		});
		// Unlike the close icon, the back arrow reopens LoginWelcomeActivity before finishing.
		return_arrow_bind_email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtil.sp.edit().putInt("quick_times", 0).commit();
				startActivity(new Intent(BindEmailActivity.this, LoginWelcomeActivity.class));
				finish();
			}
		});
		
		bind_email_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtil.sp.edit().putInt("quick_times", 0).commit();
				// The text is trimmed, so whitespace-only input counts as empty and gets the
				// email_illegal toast. Only emptiness is checked here: any other text is sent as
				// is, and a reply with error code 5 later shows the same email_illegal message.
				email = email_edittext_bind_email.getText().toString().trim();
				if(!"".equals(email) && email !=null){
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				String timestamp = ConstantUtil.getTimestamp();
				params.add(new BasicNameValuePair("timestamp",timestamp));
				params.add(new BasicNameValuePair("gameid",ViewUtil.mGameid));
				params.add(new BasicNameValuePair("serverid",ViewUtil.mServerid));
				params.add(new BasicNameValuePair("userid",userid));
				params.add(new BasicNameValuePair("email",email));
				params.add(new BasicNameValuePair("sdktitle",ConstantUtil.getSdktitle(BindEmailActivity.this)));
				params.add(new BasicNameValuePair("sdkversion",ConstantUtil.getSdkversion(BindEmailActivity.this)));
				// The digest covers timestamp, userid, gameid, serverid and the key, concatenated
				// in that order. The email and sdk fields are not part of it, and reordering the
				// parts changes the digest.
				String sign = MD5.encryption(timestamp+userid+ViewUtil.mGameid+ViewUtil.mServerid+"YOUR_SIGN_KEY");
				params.add(new BasicNameValuePair("sign",sign));
				// The request runs off the main thread. Its result travels back through handler,
				// so the activity switch and the toasts happen on the handler's thread.
				new Thread(){
					public void run() {
						Message message = handler.obtainMessage();
						try {
							String quickbindResult = HttpTool.getRequestInfo(IapUtils.BASE_URL+"sdk.quickbind.php", params, 1);
							Log.i("info", "quickbindResult:    "+quickbindResult);
							message.obj = quickbindResult;
							message.what = 1;
							handler.sendMessage(message);
						} catch (IOException e) {
							// On an IOException the message carries code 4 and no obj, so case 4
							// must not read m.obj.
							message.what = 4;
							handler.sendMessage(message);
						}
					}
				}.start();
			}else{
				Toast.makeText(BindEmailActivity.this, ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "email_illegal"), Toast.LENGTH_SHORT).show();
				return;
			}
			}
		});
		ignore_button_bind_email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtil.sp.edit().putInt("quick_times", 0).commit();
				//点击“忽略”，调用登录接口
				if(!NetTool.isNetworkAvailable(BindEmailActivity.this)){
					Toast.makeText(BindEmailActivity.this, ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "network_unavailable"), Toast.LENGTH_LONG).show();
				}else{
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					String timestamp = ConstantUtil.getTimestamp();
					params.add(new BasicNameValuePair("timestamp",timestamp));
					params.add(new BasicNameValuePair("gameid",ViewUtil.mGameid));
					params.add(new BasicNameValuePair("serverid",ViewUtil.mServerid));
					// The literals "2" and "android" are also concatenated into the sign below, so
					// a change to either value here must be matched there.
					params.add(new BasicNameValuePair("logintype","2"));
					params.add(new BasicNameValuePair("device","android"));
					params.add(new BasicNameValuePair("devicetype",ConstantUtil.getDevicetype()));
					params.add(new BasicNameValuePair("deviceversion",ConstantUtil.getDeviceversion()));
					params.add(new BasicNameValuePair("deviceudid",ConstantUtil.getDeviceudid(BindEmailActivity.this)));
					params.add(new BasicNameValuePair("devicemac",ConstantUtil.getDevicemac(BindEmailActivity.this)));
					params.add(new BasicNameValuePair("deviceidfa","-1"));
					params.add(new BasicNameValuePair("appversion",ViewUtil.mAppversion));
					params.add(new BasicNameValuePair("appsflyerid", ViewUtil.appsflyerid));
					params.add(new BasicNameValuePair("sdktitle",ConstantUtil.getSdktitle(BindEmailActivity.this)));
					params.add(new BasicNameValuePair("sdkversion",ConstantUtil.getSdkversion(BindEmailActivity.this)));
					// The username parameter carries the cookie value received from the intent,
					// and the sign is built over that cookie as well.
					params.add(new BasicNameValuePair("username",cookie));
					String sign = MD5.encryption(timestamp+cookie+ViewUtil.mGameid+"2"+"android"+"YOUR_SIGN_KEY");
					params.add(new BasicNameValuePair("sign",sign));
					Toast.makeText(BindEmailActivity.this, ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "loging"), Toast.LENGTH_SHORT).show(); 
					new Thread() {
						public void run() {
							Message message = handler.obtainMessage();
							try {
								String loginResult = HttpTool.getRequestInfo(IapUtils.BASE_URL+"sdk.login.php", params, 1);
								Log.i("info", "loginResult:    "+loginResult);
								message.obj = loginResult;
								message.what = 2;
								handler.sendMessage(message);
							} catch (IOException e) {
								message.what = 4;
								handler.sendMessage(message);
							}
						}
					}.start();
				}
			}
		});
	}
	
	/**
	 * The Handler is created when the activity instance is constructed on the main thread, so
	 * handleMessage runs there. Code 1 is a bind reply, 2 a login reply and 4 a network failure.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message m) {
			switch(m.what){
			case 1:
				ViewUtil.sp.edit().putInt("quick_times", 0).commit();
				String quickbind = (String) m.obj;
				// For a reply such as "ok:…", the first segment is "ok" and the bind counts as
				// successful. For "fail:6", errorFlag becomes "6" and email_has_binded is shown. A
				// non-ok reply with no colon yields a null flag, and no toast appears.
				String quickbind_result = quickbind.split(":")[0];
				if(quickbind_result.equals("ok")){
					//绑定成功，跳转到完成绑定邮箱界面
					Intent intent = new Intent(BindEmailActivity.this,SubmitBindEmailActivity.class);
					intent.putExtra("userid", userid);
					intent.putExtra("cookie", cookie);
					intent.putExtra("username", username);
					intent.putExtra("email", email);
					startActivity(intent);
					finish(); 
				}else{
					String[] quickbindArr = quickbind.split(":");
					String errorFlag = quickbindArr.length > 1 ? quickbindArr[1] : null;
					showBindEmailLoginError(errorFlag);
				}
				break;

			case 2:
				ViewUtil.sp.edit().putInt("quick_times", 0).commit();
				/**
				 * 登录失败时提示错误
				 * 登录成功后，通知调用方
				 */
				String loginResult = (String) m.obj;
				LoginResultBean loginResultBean = parseLoginResult(loginResult);
				// When LoginAgainActivity.kuaikeFlag is set, the username gains a "kuaike" prefix
				// before it is saved. The notification below reads the raw reply, so it is
				// unaffected by the prefix.
				if(LoginAgainActivity.kuaikeFlag){
					loginResultBean.setUsername("kuaike"+loginResultBean.getUsername());
				}
				String loginresultFlag = loginResultBean.getLoginresult();
				if("ok".equals(loginresultFlag)){
					// Example: for the reply "ok:42:u1:c9", the caller is notified with "c9:" plus
					// login_extradata, and currentuser is stored as "u1:c9:42".
					ViewUtil.notifyLoginResult(loginResult.split(":")[3] + ":" + ViewUtil.login_extradata);
					ViewUtil.saveUsernameAndCookie(loginResultBean);
					ViewUtil.sp.edit().putString("currentuser",loginResultBean.getUsername()+":"+loginResultBean.getCookie()+":"+loginResultBean.getUserid()).commit();
					finish();
				}else{
					String loginerror = loginResultBean.getErrorinfo();
					showLoginError(loginerror);
				}
				break;
			
			case 4: //网络异常
				Toast.makeText(BindEmailActivity.this, ResourceUtil.getResourcesIdByName(BindEmailActivity.this, "string", "network_not_good"), Toast.LENGTH_LONG).show();
				break;
			}

		}
	};
	
	/**
	 * An empty or null reply returns a bean whose loginresult is null. That result is not "ok", so
	 * showLoginError(null) is reached and shows nothing.
	 */
	private LoginResultBean parseLoginResult(String result){
		LoginResultBean loginResultBean = new LoginResultBean(); 
		if("".equals(result) || result==null){
		}else{
			// An ok reply must have at least four colon-separated fields (result, userid,
			// username, cookie). Any other reply must have at least two, the second being the
			// error code.
			String[] ss = result.split(":");
			loginResultBean.setLoginresult(ss[0]);
			if("ok".equals(ss[0])){ //成功
				loginResultBean.setUserid(ss[1]);
				loginResultBean.setUsername(ss[2]);
				loginResultBean.setCookie(ss[3]);
			}else{
				loginResultBean.setErrorinfo(ss[1]);
			}
		}
		return loginResultBean;
	}
	/**
	 * Maps login error codes to string resources. Code 10 and any unlisted or null code show no
	 * message.
	 */
	private void showLoginError(String errorinfo){
		if("1".equals(errorinfo)){
			Toast.makeText(BindEmailActivity.this, ResourceUtil.getResourcesIdByName(this, "string", "signature_failed"), Toast.LENGTH_LONG).show();
		}else if("2".equals(errorinfo)){
			Toast.makeText(BindEmailActivity.this,ResourceUtil.getResourcesIdByName(this, "string", "timestamp_expires"), Toast.LENGTH_LONG).show();
		}else if("3".equals(errorinfo)){
			Toast.makeText(BindEmailActivity.this, ResourceUtil.getResourcesIdByName(this, "string", "parameter_not_formatted"), Toast.LENGTH_LONG).show();
		}else if("4".equals(errorinfo)){
			Toast.makeText(BindEmailActivity.this, ResourceUtil.getResourcesIdByName(this, "string", "user_locked"), Toast.LENGTH_LONG).show();
		}else if("5".equals(errorinfo)){
			Toast.makeText(BindEmailActivity.this, ResourceUtil.getResourcesIdByName(this, "string", "illegal_user"), Toast.LENGTH_LONG).show();
		}else if("6".equals(errorinfo)){
			Toast.makeText(BindEmailActivity.this, ResourceUtil.getResourcesIdByName(this, "string", "u_p_not_pass"), Toast.LENGTH_LONG).show();
		}else if("7".equals(errorinfo)){
			Toast.makeText(BindEmailActivity.this, ResourceUtil.getResourcesIdByName(this, "string", "cookie_fail"), Toast.LENGTH_LONG).show();
		}else if("8".equals(errorinfo)){
			Toast.makeText(BindEmailActivity.this, ResourceUtil.getResourcesIdByName(this, "string", "password_error_five"), Toast.LENGTH_LONG).show();
		}else if("9".equals(errorinfo)){
			Toast.makeText(BindEmailActivity.this, ResourceUtil.getResourcesIdByName(this, "string", "phone_not_land"), Toast.LENGTH_LONG).show();
		}else if("11".equals(errorinfo)){
			Toast.makeText(BindEmailActivity.this, ResourceUtil.getResourcesIdByName(this, "string", "account_not_activated"), Toast.LENGTH_LONG).show();
		}else if("998".equals(errorinfo)){
			Toast.makeText(BindEmailActivity.this, ResourceUtil.getResourcesIdByName(this, "string", "sdk_disabled"), Toast.LENGTH_LONG).show();
		}else if("999".equals(errorinfo)){
			Toast.makeText(BindEmailActivity.this, ResourceUtil.getResourcesIdByName(this, "string", "system_abnormality"), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Bind error codes differ from the login ones: here 4 means userid_illegal, 5 email_illegal
	 * and 6 email_has_binded. An unlisted or null code shows nothing.
	 */
	private void showBindEmailLoginError(String errorinfo){
		if("1".equals(errorinfo)){
		Toast.makeText(this, ResourceUtil.getResourcesIdByName(this, "string", "signature_failed"), Toast.LENGTH_LONG).show();
		}else if("2".equals(errorinfo)){
			Toast.makeText(this, ResourceUtil.getResourcesIdByName(this, "string", "timestamp_expires"), Toast.LENGTH_LONG).show();
			}else if("3".equals(errorinfo)){
				Toast.makeText(this, ResourceUtil.getResourcesIdByName(this, "string", "parameter_not_formatted"), Toast.LENGTH_LONG).show();
				}else if("4".equals(errorinfo)){
					Toast.makeText(this, ResourceUtil.getResourcesIdByName(this, "string", "userid_illegal"), Toast.LENGTH_LONG).show();
					}else if("5".equals(errorinfo)){
						Toast.makeText(this, ResourceUtil.getResourcesIdByName(this, "string", "email_illegal"), Toast.LENGTH_LONG).show();
						}else if("6".equals(errorinfo)){
							Toast.makeText(this, ResourceUtil.getResourcesIdByName(this, "string", "email_has_binded"), Toast.LENGTH_LONG).show();
							}else if("998".equals(errorinfo)){
								Toast.makeText(this, ResourceUtil.getResourcesIdByName(this, "string", "sdk_disabled"), Toast.LENGTH_LONG).show();
								}else if("999".equals(errorinfo)){
									Toast.makeText(this, ResourceUtil.getResourcesIdByName(this, "string", "system_abnormality"), Toast.LENGTH_LONG).show();
									}
	}
}
