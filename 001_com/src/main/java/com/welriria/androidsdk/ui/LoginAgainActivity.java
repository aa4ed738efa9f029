package com.welriria.androidsdk.ui;

/**
 * Holds whether the user logged in as a guest: the login screens then save the account's name with
 * the "kuaike" prefix.
 */
public class LoginAgainActivity {

	/** True after a quick (guest) login. */
	public static boolean kuaikeFlag = false;
}
