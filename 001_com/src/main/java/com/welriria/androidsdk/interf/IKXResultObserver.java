package com.welriria.androidsdk.interf;

/**
 * What the game hears from the SDK. Each result is "<value>:<extra>", the extra being the text the
 * game passed with the call.
 */
public interface IKXResultObserver {

	void addroleResult(String result);

	void iospayResult(String result);

	void loginResult(String result);

	void logoutResult(String result);

	void startsResult(String result);
}
