/*
 * Encodes bytes as Base64 with android.util.Base64; NO_WRAP leaves out line breaks, so the result
 * can be used on one line.
 */
package jp.telvadex.tracking.android.utils;

public final class Base64 {
	private Base64() {
	}

	/**
	 * Base64 on one line.
	 */
	public static String encode(byte[] bytes) {
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}
}
