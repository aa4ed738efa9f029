// Stand-in for the account-and-payment SDK's server (sdk.*.php): accounts, bound emails, orders and points, kept in memory.
package com.welriria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves 127.0.0.1 on a free port. Each sdk.*.php answers "ok:..." or "fail:<code>": 2 a timestamp
 * more than ten minutes off, 3 a missing parameter, 4 an unknown user; login 7 an unknown cookie;
 * quickbind 5 a malformed email, 6 an email bound to another user; payok 5 an unknown or paid
 * order, 6 too few points. Points are 0 unless setPoints gives some.
 */
public class SdkServer {

	/** Each request as "<path> <parameters>", for a run to show what the SDK sent. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	/** Paths answered with HTTP 503, as when that part of the server is down. */
	public final Set<String> unavailable = ConcurrentHashMap.newKeySet();

	/** Paths answered with the body given here in place of the server's own. */
	public final Map<String, String> answers = new ConcurrentHashMap<String, String>();

	private static class Account {
		String userid, username, cookie, device, email;
		long points;
	}

	private static class Order {
		String userid;
		boolean paid;
	}

	private final HttpServer http;
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Order> orders = new HashMap<String, Order>();
	private int nextUserid = 10001;
	private int nextOrderid = 1;

	private SdkServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static SdkServer start() throws IOException {
		return new SdkServer();
	}

	/** The address to set as the SDK's IapUtils.BASE_URL. */
	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized void setPoints(String userid, long points) {
		accounts.get(userid).points = points;
	}

	public synchronized long points(String userid) {
		return accounts.get(userid).points;
	}

	public synchronized String email(String userid) {
		return accounts.get(userid).email;
	}

	public synchronized boolean paid(String orderid) {
		return orders.containsKey(orderid) && orders.get(orderid).paid;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		String form = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		form = form == null ? body : body.isEmpty() ? form : form + "&" + body;
		requests.add(path + " " + URLDecoder.decode(form, StandardCharsets.UTF_8));
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		int status = unavailable.contains(path) ? 503 : 200;
		String answer = status != 200 ? "unavailable" : answers.containsKey(path) ? answers.get(path) : answer(path, p);
		if (answer == null) {
			status = 404;
			answer = "not found";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", path.equals("sdk.weburl.php") ? "text/html" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized String answer(String path, Map<String, String> p) {
		String[] required = {};
		switch (path) {
			case "sdk.login.php": required = new String[] { "gameid", "logintype", "username" }; break;
			case "sdk.quickbind.php": required = new String[] { "gameid", "userid", "email" }; break;
			case "sdk.getorderid.php": required = new String[] { "gameid", "userid", "roleid" }; break;
			case "sdk.payok.php": required = new String[] { "gameid", "userid", "orderid", "productid", "amount", "platform" }; break;
			case "sdk.balance.php": required = new String[] { "gameid", "userid" }; break;
			case "sdk.addrole.php": required = new String[] { "gameid", "userid", "roleid", "rolename" }; break;
			case "sdk.weburl.php": break;
			default: return null;
		}
		try {
			if (Math.abs(Long.parseLong(p.get("timestamp")) - System.currentTimeMillis() / 1000) > 600) {
				return "fail:2";
			}
		} catch (NumberFormatException e) {
			return "fail:2";
		}
		for (String name : required) {
			if (p.get(name) == null || p.get(name).isEmpty()) {
				return "fail:3";
			}
		}
		if (path.equals("sdk.login.php")) {
			return login(p.get("logintype"), p.get("username"));
		}
		Account account = accounts.get(p.get("userid"));
		if (path.equals("sdk.weburl.php")) {
			return "<html><body>" + ("2".equals(p.get("type")) ? "Forum" : "Recharge") + " of user "
					+ (account == null ? "-" : account.username + ", " + account.points + " points") + "</body></html>";
		}
		if (account == null) {
			return "fail:4";
		}
		switch (path) {
			case "sdk.quickbind.php":
				String email = p.get("email");
				if (!email.matches("[^@\\s:]+@[^@\\s:]+\\.[a-zA-Z]{2,}")) {
					return "fail:5";
				}
				for (Account other : accounts.values()) {
					if (other != account && email.equalsIgnoreCase(other.email)) {
						return "fail:6";
					}
				}
				account.email = email;
				return "ok:" + email;
			case "sdk.getorderid.php":
				Order order = new Order();
				order.userid = account.userid;
				String orderid = String.format("%08d", nextOrderid++);
				orders.put(orderid, order);
				return "ok:" + orderid;
			case "sdk.payok.php":
				Order paying = orders.get(p.get("orderid"));
				if (paying == null || paying.paid || !paying.userid.equals(account.userid)) {
					return "fail:5";
				}
				if (!"google".equals(p.get("platform"))) {
					long cost = Long.parseLong(p.get("amount"));
					if (account.points < cost) {
						return "fail:6";
					}
					account.points -= cost;
				}
				paying.paid = true;
				return "ok:" + p.get("orderid");
			case "sdk.balance.php":
				return "ok:" + account.points;
			default: // sdk.addrole.php
				return "ok:" + p.get("roleid");
		}
	}

	/** logintype 1: the device's guest account (made on its first login); 2: the account of the cookie. */
	private String login(String logintype, String username) {
		Account account = null;
		for (Account a : accounts.values()) {
			if ("1".equals(logintype) ? username.equals(a.device) : username.equals(a.cookie)) {
				account = a;
			}
		}
		if ("1".equals(logintype) && account == null) {
			account = new Account();
			account.userid = String.valueOf(nextUserid++);
			account.username = "guest" + account.userid;
			account.device = username;
			account.cookie = UUID.randomUUID().toString().replace("-", "");
			accounts.put(account.userid, account);
		}
		if (account == null) {
			return "2".equals(logintype) ? "fail:7" : "fail:3";
		}
		return "ok:" + account.userid + ":" + account.username + ":" + account.cookie;
	}
}
