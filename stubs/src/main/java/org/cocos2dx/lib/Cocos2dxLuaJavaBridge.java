// Stand-in for the Cocos2d-x engine's Lua bridge: no Lua here, so CALLS keeps each call for a run to show.
package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxLuaJavaBridge {

	/** What Lua received: "call <handler> <value>", "retain <handler>", "release <handler>". */
	public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		CALLS.add("call " + luaFunctionId + " " + value);
		return 0;
	}

	public static int retainLuaFunction(int luaFunctionId) {
		CALLS.add("retain " + luaFunctionId);
		return 0;
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		CALLS.add("release " + luaFunctionId);
		return 0;
	}
}
