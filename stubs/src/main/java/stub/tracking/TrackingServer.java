// Stand-in for the tracking company's server: answers status and the tracking functions, decrypts xa and keeps each request.
package stub.tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Runs in-process on a free port of 127.0.0.1. */
public class TrackingServer {
	/** The same placeholder key as the SDK's Crypto. */
	private static final String AES_KEY = "AES_KEY_PLACEHOLDER_0000";

	/** What one request carried: its function (the URL path), its auth header and the decrypted xa parameters. */
	public static final class Request {
		public final String function;
		public final String auth;
		public final Map<String, String> params;

		Request(String function, String auth, Map<String, String> params) {
			this.function = function;
			this.auth = auth;
			this.params = params;
		}

		@Override
		public String toString() {
			return function + " auth=" + auth + " " + params;
		}
	}

	private final HttpServer server;
	private final List<Request> requests = new ArrayList<Request>();
	private String packetStatus = "active";
	private String browserStatus = "active";
	private String notOpenVersion = null;

	private TrackingServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static TrackingServer start() throws IOException {
		return new TrackingServer();
	}

	public void stop() {
		server.stop(0);
	}

	/** The base URL, to point the SDK's hosts at. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** What the status function answers from now on: packets "active"/"stop", browser "active"/"inactive", and the app version that opens no browser (or null). */
	public synchronized void setStatus(String packetStatus, String browserStatus, String notOpenVersion) {
		this.packetStatus = packetStatus;
		this.browserStatus = browserStatus;
		this.notOpenVersion = notOpenVersion;
	}

	public synchronized List<Request> requests() {
		return new ArrayList<Request>(requests);
	}

	/** Waits up to 10 s until count requests have come, and returns those that came. */
	public List<Request> await(int count) throws InterruptedException {
		for (int i = 0; i < 200 && requests().size() < count; i++) {
			Thread.sleep(50);
		}
		return requests();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String function = exchange.getRequestURI().getPath().substring(1);
		String body = "ok";
		synchronized (this) {
			requests.add(new Request(function, exchange.getRequestHeaders().getFirst("auth"), decrypt(exchange.getRequestURI().toString())));
			if ("status".equals(function)) {
				body = "{\"packetStatus\":\"" + packetStatus + "\",\"browserStatus\":\"" + browserStatus + "\""
						+ (notOpenVersion == null ? "" : ",\"appVersion\":\"" + notOpenVersion + "\"") + "}";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The parameters in a URL's xa (AES with the key above, Base64, URL-encoded); empty when it has none. */
	public static Map<String, String> decrypt(String url) {
		String xa = query(URI.create(url).getRawQuery()).get("xa");
		if (xa == null) {
			return new LinkedHashMap<String, String>();
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
			return query(new String(cipher.doFinal(Base64.getDecoder().decode(xa)), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalArgumentException("xa does not decrypt", e);
		}
	}

	private static Map<String, String> query(String query) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}
}
