package jp.telvadex.tracking.android.code;

/**
 * Whether the server wants the browser opened on the install track.
 */
public enum BrowserStatus {
	active, inactive
}
