/*
 * URL-encodes strings as UTF-8 with URLEncoder, which turns a space into "+".
 */
package jp.telvadex.tracking.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Encoder {
	private Encoder() {
	}

	/**
	 * URL-encodes as UTF-8. null gives "".
	 */
	public static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this is not reached in practice.
			throw new RuntimeException(e);
		}
	}
}
