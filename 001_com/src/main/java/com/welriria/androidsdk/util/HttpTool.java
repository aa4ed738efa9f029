/*
 * Sends form POSTs with a fixed number of tries. The body is built once; each try opens a new
 * connection with 10-second connect and read timeouts and returns the trimmed body of the first
 * 200 answer. Any IOException, a non-200 status included, is kept, and the next try starts at
 * once; after the last try that failure is thrown.
 */
package com.welriria.androidsdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class HttpTool {

	/**
	 * POSTs the params form-encoded and returns the answer's body. Tries up to times times, then
	 * throws the last failure (no connection, or an answer other than 200).
	 */
	public static String getRequestInfo(String url, List<BasicNameValuePair> params, int times) throws IOException {
		StringBuilder form = new StringBuilder();
		for (BasicNameValuePair param : params) {
			// Names and values are URL-encoded as UTF-8, and a null value is sent empty, e.g.
			// ("a","x y"),("b",null) gives "a=x+y&b=".
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
					.append(param.getValue() == null ? "" : URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		// With times at 0 or below the loop never runs, and this exception is thrown.
		IOException failure = new IOException("no try");
		for (int i = 0; i < times; i++) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.toString().getBytes("UTF-8"));
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
				}
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[4096];
					// read gives -1 at the end of the body; a 4096-byte buffer never makes it
					// return 0.
					for (int n; (n = in.read(buffer)) > 0;) {
						body.write(buffer, 0, n);
					}
				}
				return body.toString("UTF-8").trim();
			} catch (IOException e) {
				failure = e;
			} finally {
				// Each try closes its own connection, whether it succeeded or failed.
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		throw failure;
	}
}
