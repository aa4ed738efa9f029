/*
 * Shows the screen that follows a bind-email request: it takes the username, cookie, user id and
 * email from the launching Intent, shows the email with a sent message, and wires six views.
 * Tapping the not-received text posts a quick-bind request, and tapping enter-game posts a login
 * request, each on a new background thread that hands the raw colon-separated reply to the shared
 * handler as what 3 or 1, or as what 2 on IOException. The handler runs on the main thread and
 * parses the reply. It then either shows a toast for the error code, or, after a good login,
 * notifies and stores the session and closes the screen. The remaining controls reopen the bind
 * screen, go to the welcome login screen, or simply close.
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

/**
 * 提交绑定邮箱页面
 */
@SuppressLint("NewApi")
public class SubmitBindEmailActivity extends Activity{
	/**
	 * Filled by initview through ResourceUtil name lookups; initListener relies on all six being
	 * set first, which onCreate ensures by calling them in that order.
	 */
	private ImageView image_close_submit_bind_email;//悬浮页关闭按钮
	private TextView change_account_submit_bind_email; //切换账号
	private TextView email_has_send2; //邮箱已发送
	private TextView not_receive_email_textview; //未收到邮箱
	private Button rebind_submit_bind_email_button;//重新绑定
	private Button go_in_game_submit_bind_email_button; //进入游戏
	
	
	/**
	 * 上個页面传过来的参数
	 */
	String username;
	/**
	 * Sent as the username parameter of the enter-game login and covered by its sign; also
	 * forwarded to the rebind screen.
	 */
	String cookie;
	/**
	 * Sent and signed in the quick-bind request and forwarded to BindEmailActivity.
	 */
	String userid;
	/**
	 * Shown in email_has_send2 and sent, unsigned, in the quick-bind request.
	 */
	String email;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//点击窗口外部时不关闭页面
		Integer sdk_version= Integer.valueOf(Build.VERSION.SDK);
		if(sdk_version>=Build.VERSION_CODES.HONEYCOMB){
			setFinishOnTouchOutside(false);			
		}
		//去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//去除状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		// Must come after requestWindowFeature, which Android refuses once content is set; the
		// layout is found by name rather than through R.
		setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "submit_bind_email"));
		
		// Extras are read before initview because it prints email; a missing extra is null and
		// would be shown as the text null.
		username=getIntent().getStringExtra("username");
		cookie=getIntent().getStringExtra("cookie");
		userid=getIntent().getStringExtra("userid");
		email=getIntent().getStringExtra("email");
		initview();
		initListener();
	}
	/**
	 * 初始化控件的视图
	 */
	private void initview() {
		image_close_submit_bind_email=(ImageView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "image_close_submit_bind_email"));
		change_account_submit_bind_email=(TextView) findViewById(ResourceUtil.getResourcesIdByName(this, "id","change_account_submit_bind_email") );//切换账号
		email_has_send2=(TextView) findViewById(ResourceUtil.getResourcesIdByName(this, "id","email_has_send2") );//邮箱已发送
		not_receive_email_textview=(TextView) findViewById(ResourceUtil.getResourcesIdByName(this, "id","not_receive_email_textview") );//未收到邮箱
		rebind_submit_bind_email_button=(Button) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "rebind_submit_bind_email_button"));//重新绑定
		go_in_game_submit_bind_email_button=(Button) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "go_in_game_submit_bind_email_button"));//进入游戏
		
		email_has_send2.setText(email+getResources().getString(ResourceUtil.getResourcesIdByName(this, "string","email_has_send2")));
	}
	
	/**
	 * 为控件注册监听事件
	 */
	private void initListener() {
		image_close_submit_bind_email.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				//finish()关闭当前activity
				finish(); 			
			}
		});
		
		// Passes userid, cookie and username, but not email, back to BindEmailActivity, then
		// finishes so this screen is not left behind it.
		rebind_submit_bind_email_button.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.putExtra("userid", userid);
				intent.putExtra("cookie", cookie);
				intent.putExtra("username", username);
				intent.setClass(SubmitBindEmailActivity.this,BindEmailActivity.class);
				startActivity(intent);
				finish();
			}
		}); 
		
		not_receive_email_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built on the main thread and captured by the thread below; it is never
				// reassigned, which lets the anonymous class use it.
				List<BasicNameValuePair> paramsList=new ArrayList<BasicNameValuePair>();
				String timestamp=ConstantUtil.getTimestamp();
				paramsList.add(new BasicNameValuePair("timestamp",timestamp));//时间戳
				paramsList.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
				paramsList.add(new BasicNameValuePair("serverid",ViewUtil.mServerid));
				paramsList.add(new BasicNameValuePair("userid",userid));
				paramsList.add(new BasicNameValuePair("email",email));
				paramsList.add(new BasicNameValuePair("sdktitle",ConstantUtil.getSdktitle(SubmitBindEmailActivity.this)));
				paramsList.add(new BasicNameValuePair("sdkversion",ConstantUtil.getSdkversion(SubmitBindEmailActivity.this)));
				//加密字段(timestamp+内容字段+gamekey)
				String sign=MD5.encryption(timestamp+userid+ViewUtil.mGameid+ViewUtil.mServerid+"YOUR_GAME_KEY");
				// The sign is MD5 over timestamp, userid, game id, server id and the game key, in
				// that order; email, sdktitle and sdkversion are sent but not part of the signed
				// string.
				paramsList.add(new BasicNameValuePair("sign", sign));

				// Unlike enter-game, no connectivity check runs first, so offline taps reach
				// HttpTool and surface as what 2.
				new Thread(){
					public void run() {
						// Obtained from handler so the message is delivered to its handleMessage
						// on the main thread.
						Message msg = handler.obtainMessage();
						try {
							String quickbindResult=HttpTool.getRequestInfo(IapUtils.BASE_URL+"sdk.quickbind.php", paramsList,1);						
							
							Log.i("info", "quickbindResult:    "+quickbindResult);
							//向消息对象存放数据
							msg.obj=quickbindResult;
							// Code 3 selects the quick-bind branch of handleMessage.
							msg.what = 3;
							//知会主线程
							handler.sendMessage(msg);
						} catch (IOException e) {
							//网络异常
							msg.what = 2;
							handler.sendMessage(msg);
						}			
					}
				}.start();		
			}
		});
		
		change_account_submit_bind_email.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Opens LoginWelcomeActivity with no extras, so none of this screen's account data
				// carries over.
				Intent intent=new Intent(SubmitBindEmailActivity.this,LoginWelcomeActivity.class);
				startActivity(intent);
				finish();
			}
		});		
		
		go_in_game_submit_bind_email_button.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Checks connectivity first so no request thread is started while offline.
				if(!NetTool.isNetworkAvailable(SubmitBindEmailActivity.this)){
					//网络不可用
					Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","network_unavailable"), Toast.LENGTH_LONG).show();
				}else{
					//准备参数
					List<BasicNameValuePair> paramsList=new ArrayList<BasicNameValuePair>();
					String timestamp=ConstantUtil.getTimestamp();
					paramsList.add(new BasicNameValuePair("timestamp",timestamp));//时间戳
					paramsList.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
					paramsList.add(new BasicNameValuePair("serverid",ViewUtil.mServerid));
					// These literal values, 2 and android, are repeated inside the sign below;
					// changing one here means changing it there too.
					paramsList.add(new BasicNameValuePair("logintype","2"));
					paramsList.add(new BasicNameValuePair("device","android"));
					paramsList.add(new BasicNameValuePair("devicetype",ConstantUtil.getDevicetype()));
					paramsList.add(new BasicNameValuePair("deviceversion",ConstantUtil.getDeviceversion()));
					paramsList.add(new BasicNameValuePair("deviceudid",ConstantUtil.getDeviceudid(SubmitBindEmailActivity.this)));
					paramsList.add(new BasicNameValuePair("devicemac",ConstantUtil.getDevicemac(SubmitBindEmailActivity.this)));
					paramsList.add(new BasicNameValuePair("deviceidfa","-1"));
					paramsList.add(new BasicNameValuePair("appversion",ViewUtil.mAppversion));
					paramsList.add(new BasicNameValuePair("appsflyerid",ViewUtil.appsflyerid));
					paramsList.add(new BasicNameValuePair("sdktitle",ConstantUtil.getSdktitle(SubmitBindEmailActivity.this)));
					paramsList.add(new BasicNameValuePair("sdkversion",ConstantUtil.getSdkversion(SubmitBindEmailActivity.this)));
					
					// The username field carries the cookie, which is also the value the sign
					// covers.
					paramsList.add(new BasicNameValuePair("username",cookie));
					
					//加密字段(timestamp+内容字段+gamekey)
					String sign=MD5.encryption(timestamp+cookie+ViewUtil.mGameid+"2"+"android"+"YOUR_GAME_KEY");
					// Signed string: timestamp, cookie, game id, 2, android, game key; server id
					// and all device fields are sent but not signed.
					paramsList.add(new BasicNameValuePair("sign", sign));

					// Shown before the thread starts, so the user sees it even if the reply is
					// slow.
					Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","loging"), Toast.LENGTH_SHORT).show();
					
					//请求数据开启新的线程		
					new Thread(){
						public void run() {
							Message msg = handler.obtainMessage();
							try {
								// Blocks only this worker thread. The log line keeps just the text
								// before the first colon, e.g. ok:42:name:ck logs ok, so the
								// cookie never reaches logcat; a null reply logs null.
								String loginResult=HttpTool.getRequestInfo(IapUtils.BASE_URL+"sdk.login.php", paramsList,1);						
								//只记录结果状态，不记录cookie
								Log.i("info", "loginResult:    "+(loginResult==null?null:loginResult.split(":")[0]));
								//向消息对象存放数据
								msg.obj=loginResult;
								// Code 1 selects the login branch of handleMessage.
								msg.what = 1;
								//知会主线程
								handler.sendMessage(msg);
							} catch (IOException e) {
								//网络异常
								msg.what = 2;
								handler.sendMessage(msg);
							}			
						}
					}.start();
				}
				
				
			}
		});
	}
	
	
	/**
	 * 消息处理
	 */
	Handler handler = new Handler(){
		//接受消息，处理消息
		@Override
		public void handleMessage(Message msg) {
			// The handler was created with the activity on the main thread, so this runs there and
			// may show toasts and call finish.
			switch (msg.what) {
			case 1:
				String loginResult=(String) msg.obj;
				// Expects status:userid:username:cookie on success, or status:code on failure.
				LoginResultBean loginResultBean=parseLoginResult(loginResult);
				//判断kuaikeFlag标记
   			 if(LoginAgainActivity.kuaikeFlag){
   				 // When LoginAgainActivity.kuaikeFlag is set, the stored username gets the kuaike
   				 // prefix, e.g. abc becomes kuaikeabc; the notification below still uses the raw
   				 // reply.
   				 loginResultBean.setUsername("kuaike"+loginResultBean.getUsername());
   			 }
				// Only on ok is the fourth reply field, the cookie, passed to notifyLoginResult
				// joined by a colon to login_extradata. The session is then saved and currentuser
				// is written as username:cookie:userid, e.g. kuaikeabc:ck:42.
				if ("ok".equals(loginResultBean.getLoginresult())) {					
					 //通知登录返回的结果
   					ViewUtil.notifyLoginResult(loginResult.split(":")[3]+":"+ViewUtil.login_extradata);
					//保存登录返回的结果
					ViewUtil.saveUsernameAndCookie(loginResultBean);
					
					//保存用户名cookie
					ViewUtil.sp.edit().putString("currentuser",loginResultBean.getUsername()+":"+loginResultBean.getCookie()+":"+loginResultBean.getUserid()).commit();
					
					// The screen closes only after a successful login; on failure it stays open
					// for another try.
					finish();
				}else{
					// The error code is the second reply field, e.g. fail:6 shows u_p_not_pass.
					showLoginError(loginResultBean.getErrorinfo());
				}
			break;
			case 2:
				// Reached from an IOException in either request thread.
				Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","network_not_good"), Toast.LENGTH_LONG).show();
			break;
			case 3:
				String quickbind=(String) msg.obj;
				// Example: ok shows bind_success; fail:5 passes 5 to showBindEmailLoginError; a
				// reply with no colon passes null, which matches no code and shows nothing.
				String quickbindArr[]=quickbind.split(":");
				if ("ok".equals(quickbindArr[0])) {
					Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","bind_success"), Toast.LENGTH_LONG).show();				
				}else{
					showBindEmailLoginError(quickbindArr.length > 1 ? quickbindArr[1] : null);
				}
			break;
			}
		};
	};	
	
	/**
	 * Quick-bind codes differ from login codes: here 4 and 5 mean an illegal user id and email,
	 * not a locked or illegal user. Unknown codes show no toast.
	 */
	private void showBindEmailLoginError(String string) {
		if ("1".equals(string)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","signature_failed"), Toast.LENGTH_LONG).show();
		}else if ("2".equals(string)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","timestamp_expires"), Toast.LENGTH_LONG).show();
		}else if ("3".equals(string)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","parameter_not_formatted"), Toast.LENGTH_LONG).show();
		}else if ("4".equals(string)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","userid_illegal"), Toast.LENGTH_LONG).show();
		}else if ("5".equals(string)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","email_illegal"), Toast.LENGTH_LONG).show();
		}else if ("6".equals(string)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","email_has_binded"), Toast.LENGTH_LONG).show();
		}else if ("998".equals(string)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","sdk_disabled"), Toast.LENGTH_LONG).show();
		}else if ("999".equals(string)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","system_abnormality"), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * 解析返回的数据LoginResult
	 * @param loginResult
	 * @return LoginResultBean
	 */
	private LoginResultBean parseLoginResult(String loginResult) {
		//创建一个LoginResultBean对象
		LoginResultBean loginResultBean=new LoginResultBean();
		//判断返回来的数据是否合法
		if (!"".equals(loginResult)&&loginResult!=null) {			
			//对返回来的字符串进行分割
			String loginResultArr[]=loginResult.split(":");
			//存放数据
			loginResultBean.setLoginresult(loginResultArr[0]);
			//判断loginresult是否等于ok
			if ("ok".equals(loginResultArr[0])) {
				// A success reply must have at least four fields, e.g. ok:42:name:ck gives userid
				// 42, username name and cookie ck.
				loginResultBean.setUserid(loginResultArr[1]);
				loginResultBean.setUsername(loginResultArr[2]);
				loginResultBean.setCookie(loginResultArr[3]);
			}else{
				// Any status other than ok takes the second field as the error code read by
				// showLoginError.
				loginResultBean.setErrorinfo(loginResultArr[1]);
			}
		}
		// For null or empty input no setter runs, so the bean returns exactly as constructed.
		return loginResultBean;
	}
	
	/**
	 * 显示登录失败的消息提示框
	 */
	private void showLoginError(String errorinfo) {
		// Maps login error codes to string resources; 10 has no branch and, like null or any
		// unlisted code, shows no toast.
		if ("1".equals(errorinfo)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","signature_failed"), Toast.LENGTH_LONG).show();
		}else if ("2".equals(errorinfo)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","timestamp_expires"), Toast.LENGTH_LONG).show();
		}else if ("3".equals(errorinfo)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","parameter_not_formatted"), Toast.LENGTH_LONG).show();
		}else if ("4".equals(errorinfo)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","user_locked"), Toast.LENGTH_LONG).show();
		}else if ("5".equals(errorinfo)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","illegal_user"), Toast.LENGTH_LONG).show();
		}
		else if ("6".equals(errorinfo)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","u_p_not_pass"), Toast.LENGTH_LONG).show();
		}else if ("7".equals(errorinfo)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","cookie_fail"), Toast.LENGTH_LONG).show();
		}else if ("8".equals(errorinfo)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","password_error_five"), Toast.LENGTH_LONG).show();
		}else if ("9".equals(errorinfo)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","phone_not_land"), Toast.LENGTH_LONG).show();
		}else if ("11".equals(errorinfo)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","account_not_activated"), Toast.LENGTH_LONG).show();
		}else if ("998".equals(errorinfo)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","sdk_disabled"), Toast.LENGTH_LONG).show();
		}else if ("999".equals(errorinfo)) {
			Toast.makeText(SubmitBindEmailActivity.this, ResourceUtil.getResourcesIdByName(SubmitBindEmailActivity.this, "string","system_abnormality"), Toast.LENGTH_LONG).show();
		}
	}
	
}
