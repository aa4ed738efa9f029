package jp.telvadex.tracking.android.bland;

/**
 * The service's name, preferences file and hosts.
 */
public enum Service {
	name("TelvadexTracking"),
	preference("jp.telvadex.tracking"),
	/** The web host the browser is sent to by default. */
	browserDomain("tracking.invalid"),
	/** The tracking server's host (host:port), the default of Reference.SOCKET_URL and BROWSER_URL. */
	host("tracking.invalid");

	private String text;

	private Service(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
