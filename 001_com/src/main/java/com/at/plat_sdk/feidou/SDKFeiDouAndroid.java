/*
 * Connects a Lua game script to a platform SDK reached through ViewUtil. Static methods called
 * from Lua post SDK calls to the UI thread. The shared instance is registered as the SDK's result
 * observer in start(), and it turns each SDK result into a JSON event string that goes back to one
 * retained Lua function on the GL thread. init must store the activity before any method that
 * posts to it. The activity, the singleton, the login flag and the registered Lua handler are
 * static state shared by all calls.
 */
package com.at.plat_sdk.feidou;

import android.util.Log;

import com.welriria.androidsdk.interf.IKXResultObserver;
import com.welriria.androidsdk.util.ViewUtil;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKFeiDouAndroid implements IKXResultObserver {

	/**
	 * Set only by init. Every method that posts a Runnable dereferences it, so calling one of them
	 * before init throws a NullPointerException.
	 */
	private static Cocos2dxActivity m_activity;

	/**
	 * Created lazily by sharedInstance and set back to null by purgeSharedInstance.
	 */
	private static SDKFeiDouAndroid s_sharedInstance = null;

	/**
	 * Lua function handle, where 0 means no handler. It is retained while it is stored and
	 * released when it is replaced.
	 */
	private int scriptHandlerId = 0;

	private static JSONObject _expandParams = null;
	/**
	 * Sent to ViewUtil.login as is. It stays "{}" until setExpandParams finds a "loginflag" key.
	 */
	private static String _loginflag = "{}";

	/**
	 * Unlike the other SDK entry points, this calls ViewUtil directly on the caller's thread.
	 */
	public static void addrole(String FdAid, String FdKey, String roleId, String roleName) {
		ViewUtil.addrole(FdAid, FdKey, roleId, roleName, "addrole");
	}
	private boolean isLogined = false;

	/**
	 * The handler is only checked, never queued for, so an event produced while no handler is
	 * registered is dropped.
	 */
	private void callLua(final String eventJson) {
		System.out.println("callLua");
		if (scriptHandlerId != 0) {
			System.out.println("callLua 111");
			m_activity.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					System.out.println("callLua 222");
					// Read again here: the handler may have been unregistered since the post.
					if (scriptHandlerId != 0) {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
								scriptHandlerId, eventJson);
					}
				}
			});
		}
	}

	private static void echo(String s) {
		android.util.Log.d("SDK", s);
	}

	public static void enterBBS(final String FdAid, final String FdKey) {
		m_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ViewUtil.weburl(FdAid, "2", "", FdKey); //2：论坛登陆 5：充值界面打开
			}
		});
	}

	public static void enterRecharge(final String FdAid, final String FdKey) {
		m_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ViewUtil.weburl(FdAid, "5", "", FdKey); //2：论坛登陆 5：充值界面打开
			}
		});
	}

	/**
	 * Only the activity is stored. The class argument is not kept.
	 */
	public static void init(Cocos2dxActivity activity, Class<?> classType) {
		m_activity = activity;
	}

	/**
	 * Reads the flag that loginResult sets and logoutResult clears. Calling it creates the
	 * singleton if there is none.
	 */
	public static boolean isLogined() {
		return SDKFeiDouAndroid.sharedInstance().isLogined;
	}

	/**
	 * _loginflag is read inside run(), so the UI thread sends whatever value the flag holds when
	 * the post runs, not when login was called.
	 */
	public static void login(final String _FdKey) {
		m_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d("what's the fuck loginflat--==>>>",_loginflag);				
				ViewUtil.login(_FdKey, _loginflag, "login");
			}
		});
	}

	public static void logout(final String FdAid, final String FdKey) {
		m_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ViewUtil.logout(FdAid, FdKey, "logout");
			}
		});
	}

	public static String nickName() {
		return "";
	}

	/**
	 * Releases the registered handler. The next sharedInstance() call builds a fresh instance with
	 * no handler and isLogined false.
	 */
	public static void purgeSharedInstance() {
		if (s_sharedInstance != null) {
			s_sharedInstance.setScriptHandlerId(0);
			s_sharedInstance = null;
		}
	}

	/**
	 * Goes through setScriptHandlerId, so any handler registered earlier is released before the
	 * new one is retained.
	 */
	public static void registerScriptHandler(int script_handler_id) {
		SDKFeiDouAndroid.sharedInstance().setScriptHandlerId(script_handler_id);
	}

	public static String sessionId() {
		return "";
	}

	/**
	 * If the JSON is malformed, the exception is printed and _loginflag keeps its old value. For
	 * example, {"loginflag":"a"} sets the flag to "a". The input {} replaces _expandParams but
	 * then throws on getString, so the flag does not change.
	 */
	public static void setExpandParams(String expandParamsJson) {
		try {
			_expandParams = new JSONObject(expandParamsJson);
			_loginflag = _expandParams.getString("loginflag");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The old handle is released before the new one is retained, which keeps each Lua function's
	 * retain count balanced. Passing 0 only releases. Passing the id already stored releases it
	 * and then retains it again.
	 */
	private void setScriptHandlerId(int script_handler_id) {
		if (scriptHandlerId != 0) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(scriptHandlerId);
			scriptHandlerId = 0;
		}
		scriptHandlerId = script_handler_id;
		if (scriptHandlerId != 0) {
			Cocos2dxLuaJavaBridge.retainLuaFunction(scriptHandlerId);
		}
	}

	public static SDKFeiDouAndroid sharedInstance() {
		if (s_sharedInstance == null) {
			echo("s_sharedInstance created.");
			s_sharedInstance = new SDKFeiDouAndroid();
		}
		return s_sharedInstance;
	}

	/**
	 * Creates the singleton on the calling thread before posting. On the UI thread it then logs
	 * the settings with the keys masked, initializes the SDK with the numeric id as a string, and
	 * registers the singleton as the observer. The platform id and the debug flag are only logged.
	 */
	public static void start(final int FdAID, final String FdKey,
			final int platAID, final String platAKey, final String version,
			final String FdF, final boolean isDebug) {
		echo("SDKFeiDouAndroid start");
		SDKFeiDouAndroid.sharedInstance();
		m_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (isDebug) {
					echo("!!! is Debug Mode !!!");
				}
				echo(String.format("feidouAid=<%d>", FdAID));
				// keys are not written to the log
				echo("feidouKey=<***>");
				echo(String.format("platAppId=<%d>", platAID));
				echo("platAppKey=<***>");
				echo(String.format("appversion=<%s>", version));
				echo(String.format("feidouF=<%s>", FdF));
				echo(ClassLoader.class.getName());
				echo(Integer.class.getName());
				echo(Integer.toString(FdAID));
				echo(FdF);

				ViewUtil.initialize(m_activity, Integer.toString(FdAID), version,
						FdF, "initialize");
				// The SDK keeps this particular instance. The callbacks below still route through
				// sharedInstance(), so events reach whichever instance is current, even after a
				// purge.
				ViewUtil.registerIKSResultObserver(sharedInstance());
				ViewUtil.getKeyHash("com.kx.football.engoogleandroid");
			}
		});
	}

	public static void unregisterScriptHandler() {
		SDKFeiDouAndroid.sharedInstance().setScriptHandlerId(0);
	}

	public static String userId() {
		return "";
	}

	@Override
	public void addroleResult(String result) {
		echo("addroleResult:     " + result);
	}

	@Override
	public void iospayResult(String result) {
		Log.i("info", "TestActivity iospayResult:     " + result);
	}

	/**
	 * The token is the text before the first ':'. For example, "abc:ok" gives the token "abc", and
	 * a result with no ':' uses the whole string.
	 */
	@Override
	public void loginResult(String result) {
		echo("loginResult:     " + result);
		String[] results = result.split(":");
		String token = results[0];
		SDKFeiDouAndroid.sharedInstance().isLogined = true;
		String eventJson = String
				.format("{\"name\":\"SDKFEIDOU_LOGIN_NOTIFY\", \"isSuccess\":true, \"token\":\"%s\"}",
						token);
		SDKFeiDouAndroid.sharedInstance().callLua(eventJson);
	}

	/**
	 * Clears the login flag and sends a fixed logout event. The content of the result is not
	 * included in the event.
	 */
	@Override
	public void logoutResult(String result) {
		echo("logoutResult:     " + result);
		String[] results = result.split(":");
		String token = results[0];
		SDKFeiDouAndroid.sharedInstance().isLogined = false;
		String eventJson = "{\"name\":\"SDKFEIDOU_LOGOUT_NOTIFY\"}";
		SDKFeiDouAndroid.sharedInstance().callLua(eventJson);
	}

	/**
	 * Sends the text before the first ':' as the code. For example, "0:done" sends code "0" in the
	 * init-finished event.
	 */
	@Override
	public void startsResult(String result) {
		echo("startsResult:     " + result);
		String[] results = result.split(":");
		String code = results[0];
		String eventJson = String
				.format("{\"name\":\"SDKFEIDOU_INIT_FINISHED_NOTIFY\", \"code\":\"%s\"}",
						code);
		SDKFeiDouAndroid.sharedInstance().callLua(eventJson);
	}

}
