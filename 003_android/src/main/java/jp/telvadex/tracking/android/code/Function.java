package jp.telvadex.tracking.android.code;

/**
 * Server functions. The name is the URL path.
 */
public enum Function {
	track, event, course, nci, order, status, virgin, referrer
}
