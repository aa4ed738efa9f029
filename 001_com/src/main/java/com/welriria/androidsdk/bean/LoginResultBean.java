/*
 * Holds the parts of one login answer, one field per colon-separated part, with plain getters and
 * setters; nothing here parses or checks them.
 */
package com.welriria.androidsdk.bean;

/**
 * A parsed sdk.login.php answer: "ok:userid:username:cookie", or "fail:errorinfo".
 */
public class LoginResultBean {
	private String loginresult;
	private String userid;
	private String username;
	private String cookie;
	private String errorinfo;

	public String getLoginresult() {
		return loginresult;
	}

	public void setLoginresult(String loginresult) {
		this.loginresult = loginresult;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getErrorinfo() {
		return errorinfo;
	}

	public void setErrorinfo(String errorinfo) {
		this.errorinfo = errorinfo;
	}
}
