// Stand-in for the app's REST API server (PushoverRestClient.API_BASE_URL and IconUpdater.ICON_ROOT).
// Plain JDK HttpServer bound to 127.0.0.1; users, devices, applications, messages and receipts
// are kept in memory and every answer is worked out from them.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ApiServer {
	private static final String HEX = "0123456789abcdef";
	private static final String ALNUM = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final Pattern DEVICE_NAME = Pattern.compile("^[A-Za-z0-9_-]{1,25}$");
	private static final Pattern DEVICE_PATH = Pattern.compile("^/1/devices/([^/]+)/([a-z_]+)\\.json$");
	private static final Pattern RECEIPT_PATH = Pattern.compile("^/1/receipts/([^/]+)/acknowledge\\.json$");
	private static final Pattern ICON_PATH = Pattern.compile("^/icons/([^/]+)\\.png$");

	static class User {
		String email, password, secret, key;
		long createdMillis;
		long nextUmid = 1;
	}

	static class Device {
		String uuid, name, os, providerId;
		boolean onGcm, enabled = true;
		User user;
		List<Message> pending = new ArrayList<>();
		Set<Long> dismissed = new HashSet<>();
	}

	static class App {
		long aid;
		String name, icon, token;
	}

	static class Message {
		long id, umid, date;
		int priority;
		String message, title, url, urlTitle, receipt;
		boolean acked;
		App app;
		User user;
	}

	/** Thrown by a handler to refuse a request; errors is a List or a Map, written as JSON. */
	static class Refused extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;
		final Object errors;

		Refused(int code, Object errors) {
			super(String.valueOf(errors));
			this.code = code;
			this.errors = errors;
		}

		Refused(int code, String error) {
			this(code, List.of(error));
		}
	}

	private final int requestedPort;
	private final long trialSeconds;
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;

	private final Map<String, User> usersByEmail = new HashMap<>();
	private final Map<String, User> usersBySecret = new HashMap<>();
	private final Map<String, User> usersByKey = new HashMap<>();
	private final Map<String, Device> devices = new HashMap<>();
	private final Map<String, App> appsByToken = new HashMap<>();
	private final Map<String, Message> messagesByReceipt = new HashMap<>();
	private long nextMessageId = 1;
	private long nextAid = 1;
	private String lastReceipt;
	private final List<Map<String, String>> crashReports = new ArrayList<>();

	public ApiServer(int port, long trialSeconds) {
		this.requestedPort = port;
		this.trialSeconds = trialSeconds;
	}

	public void start() {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		} catch (IOException e) {
			throw new IllegalStateException("cannot bind 127.0.0.1:" + requestedPort, e);
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String apiBase() {
		return "http://127.0.0.1:" + port() + "/1";
	}

	public String iconRoot() {
		return "http://127.0.0.1:" + port() + "/icons/";
	}

	/** Where the app's crash reporter posts its form reports. */
	public String crashReportUri() {
		return "http://127.0.0.1:" + port() + "/support/bug_report";
	}

	// ---- helpers for tests ----

	/** The fields of each crash report received so far, oldest first. */
	public synchronized List<Map<String, String>> crashReports() {
		return new ArrayList<>(crashReports);
	}

	/** Makes a sending application and returns its new API token. iconVersion may be null. */
	public synchronized String addApplication(String name, String iconVersion) {
		App a = new App();
		a.aid = nextAid++;
		a.name = name;
		a.icon = iconVersion;
		a.token = random(30, HEX);
		appsByToken.put(a.token, a);
		return a.token;
	}

	/** The user key (the "id" given at signup and login) of the account with this e-mail, or null. */
	public synchronized String userKey(String email) {
		User u = email == null ? null : usersByEmail.get(email.toLowerCase());
		return u == null ? null : u.key;
	}

	public synchronized boolean isAcknowledged(String receipt) {
		Message m = messagesByReceipt.get(receipt);
		return m != null && m.acked;
	}

	public synchronized boolean isDeviceEnabled(String uuid) {
		Device d = devices.get(uuid);
		return d != null && d.enabled;
	}

	public synchronized String providerId(String uuid) {
		Device d = devices.get(uuid);
		return d == null ? null : d.providerId;
	}

	public synchronized Set<Long> dismissed(String uuid) {
		Device d = devices.get(uuid);
		return d == null ? new HashSet<>() : new HashSet<>(d.dismissed);
	}

	public synchronized int pendingCount(String uuid) {
		Device d = devices.get(uuid);
		return d == null ? 0 : d.pending.size();
	}

	/** Receipt of the newest priority-2 message, or null. */
	public synchronized String lastReceipt() {
		return lastReceipt;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			p.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
			Matcher m = ICON_PATH.matcher(path);
			if (m.matches() && ex.getRequestMethod().equals("GET")) {
				byte[] png = icon(m.group(1));
				if (png == null) {
					reply(ex, 404, "text/plain", "no such icon".getBytes(StandardCharsets.UTF_8));
				} else {
					reply(ex, 200, "image/png", png);
				}
				return;
			}
			try {
				Map<String, Object> answer = map("status", 1);
				answer.putAll(route(ex.getRequestMethod(), path, p));
				answer.put("request", random(32, HEX));
				replyJson(ex, 200, answer);
			} catch (Refused r) {
				replyJson(ex, r.code, map("status", 0, "errors", r.errors, "request", random(32, HEX)));
			}
		} catch (RuntimeException e) {
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private synchronized Map<String, Object> route(String method, String path, Map<String, String> p) throws Refused {
		if (method.equals("GET") && path.equals("/1/messages.json")) {
			return fetchMessages(p);
		} else if (!method.equals("POST")) {
			throw new Refused(404, "not found");
		}
		switch (path) {
		case "/1/messages.json":
			return queueMessage(p);
		case "/1/users.json":
			return signup(p);
		case "/1/users/login.json":
			return login(p);
		case "/1/devices.json":
			return registerDevice(p);
		case "/support/bug_report":
			crashReports.add(new HashMap<>(p));
			return map();
		default:
			break;
		}
		Matcher m = DEVICE_PATH.matcher(path);
		if (m.matches()) {
			return deviceAction(m.group(1), m.group(2), p);
		}
		m = RECEIPT_PATH.matcher(path);
		if (m.matches()) {
			return acknowledge(m.group(1), p);
		}
		throw new Refused(404, "not found");
	}

	private Map<String, Object> signup(Map<String, String> p) throws Refused {
		String email = p.getOrDefault("email", "").trim();
		String password = p.getOrDefault("password", "");
		String error = !email.matches("^[^@\\s]+@[^@\\s]+$") ? "email is invalid"
			: password.isEmpty() ? "password cannot be blank"
			: usersByEmail.containsKey(email.toLowerCase()) ? "email has already been taken" : null;
		if (error != null) {
			throw new Refused(400, error);
		}
		User u = new User();
		u.email = email;
		u.password = password;
		u.secret = random(40, HEX);
		u.key = random(30, HEX);
		u.createdMillis = System.currentTimeMillis();
		usersByEmail.put(email.toLowerCase(), u);
		usersBySecret.put(u.secret, u);
		usersByKey.put(u.key, u);
		return map("secret", u.secret, "id", u.key);
	}

	private Map<String, Object> login(Map<String, String> p) throws Refused {
		User u = usersByEmail.get(p.getOrDefault("email", "").trim().toLowerCase());
		if (u == null || !u.password.equals(p.get("password"))) {
			throw new Refused(400, "invalid email and/or password");
		}
		Map<String, Object> a = map("secret", u.secret, "id", u.key);
		Device d = devices.get(p.get("device_uuid"));
		if (d != null && d.enabled && d.user == u) {
			a.put("device_name", d.name);
		}
		return a;
	}

	private Map<String, Object> registerDevice(Map<String, String> p) throws Refused {
		User u = user(p);
		String name = p.getOrDefault("name", "");
		String uuid = p.getOrDefault("uuid", "");
		if (!DEVICE_NAME.matcher(name).matches()) {
			throw new Refused(400, Map.of("name", List.of("is invalid")));
		}
		if (uuid.isEmpty()) {
			throw new Refused(400, Map.of("uuid", List.of("cannot be blank")));
		}
		boolean force = "1".equals(p.get("force"));
		for (Device other : devices.values()) {
			if (other.user == u && other.enabled && !other.uuid.equals(uuid) && other.name.equalsIgnoreCase(name)) {
				if (!force) {
					throw new Refused(400, Map.of("name", List.of("is already in use")));
				}
				other.enabled = false;
				other.pending.clear();
			}
		}
		Device d = devices.get(uuid);
		if (d == null || d.user != u) {
			d = new Device();
			d.uuid = uuid;
			d.user = u;
			devices.put(uuid, d);
		}
		d.name = name;
		d.os = p.get("os");
		d.providerId = p.get("provider_device_id");
		d.onGcm = "1".equals(p.get("on_gcm"));
		d.enabled = true;
		return map("id", d.uuid);
	}

	private Map<String, Object> deviceAction(String uuid, String action, Map<String, String> p) throws Refused {
		Device d = device(user(p), uuid);
		switch (action) {
		case "disable":
			d.enabled = false;
			d.pending.clear();
			break;
		case "update_provider_device_id":
			d.providerId = p.get("provider_device_id");
			d.onGcm = "1".equals(p.get("on_gcm"));
			break;
		case "update_highest_message":
			long highest = number(p.get("message"), "message");
			// an emergency message stays listed until its receipt is acknowledged
			d.pending.removeIf(m -> m.id <= highest && (m.priority < 2 || m.acked));
			break;
		case "update_dismissed_messages":
			List<Long> umids = new ArrayList<>();
			for (String s : p.getOrDefault("messages", "").split(",")) {
				if (!s.trim().isEmpty()) {
					umids.add(number(s.trim(), "messages"));
				}
			}
			d.dismissed.addAll(umids);
			break;
		case "verify_android_receipt":
			throw new Refused(400, "receipt could not be verified");
		default:
			throw new Refused(404, "not found");
		}
		return map();
	}

	private Map<String, Object> acknowledge(String receipt, Map<String, String> p) throws Refused {
		User u = user(p);
		Message m = messagesByReceipt.get(receipt);
		if (m == null || m.user != u) {
			throw new Refused(404, "receipt not found");
		}
		m.acked = true;
		return map();
	}

	private Map<String, Object> fetchMessages(Map<String, String> p) throws Refused {
		User u = user(p);
		Device d = device(u, p.get("device_id"));
		if (System.currentTimeMillis() - u.createdMillis >= trialSeconds * 1000) {
			return map("status", 0, "disabled_for_licensing", true,
				"errors", List.of("trial has expired, please purchase a license"));
		}
		List<Object> list = new ArrayList<>();
		for (Message m : d.pending) {
			list.add(map("id", m.id, "umid", m.umid, "message", m.message, "app", m.app.name,
				"aid", m.app.aid, "icon", m.app.icon, "date", m.date, "priority", m.priority,
				"acked", m.acked ? 1 : 0, "title", m.title, "url", m.url, "url_title", m.urlTitle,
				"receipt", m.receipt));
		}
		return map("messages", list, "user", map("is_android_licensed", false));
	}

	private Map<String, Object> queueMessage(Map<String, String> p) throws Refused {
		App app = appsByToken.get(p.getOrDefault("token", ""));
		if (app == null) {
			throw new Refused(400, "application token is invalid");
		}
		User u = usersByKey.get(p.getOrDefault("user", ""));
		if (u == null) {
			throw new Refused(400, "user identifier is invalid");
		}
		String text = p.get("message");
		if (text == null || text.isEmpty()) {
			throw new Refused(400, "message cannot be blank");
		}
		String pri = p.getOrDefault("priority", "");
		long priority = pri.isEmpty() ? 0 : number(pri, "priority");
		if (priority < -2 || priority > 2) {
			throw new Refused(400, "priority is invalid");
		}
		Message m = new Message();
		m.id = nextMessageId++;
		m.umid = u.nextUmid++;
		m.date = System.currentTimeMillis() / 1000;
		m.priority = (int) priority;
		m.message = text;
		m.title = blankToNull(p.get("title"));
		m.url = blankToNull(p.get("url"));
		m.urlTitle = blankToNull(p.get("url_title"));
		m.app = app;
		m.user = u;
		Map<String, Object> a = map();
		if (m.priority == 2) {
			m.receipt = random(30, ALNUM);
			messagesByReceipt.put(m.receipt, m);
			lastReceipt = m.receipt;
			a.put("receipt", m.receipt);
		}
		for (Device d : devices.values()) {
			if (d.user == u && d.enabled) {
				d.pending.add(m);
			}
		}
		return a;
	}

	// ---- small helpers ----

	private User user(Map<String, String> p) throws Refused {
		User u = usersBySecret.get(p.getOrDefault("secret", ""));
		if (u == null) {
			throw new Refused(401, "secret is invalid");
		}
		return u;
	}

	private Device device(User u, String uuid) throws Refused {
		Device d = uuid == null ? null : devices.get(uuid);
		if (d == null || d.user != u || !d.enabled) {
			throw new Refused(400, "device is not found or not enabled");
		}
		return d;
	}

	private static long number(String s, String field) throws Refused {
		try {
			return Long.parseLong(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			throw new Refused(400, field + " is invalid");
		}
	}

	private static String blankToNull(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	/** An ordered JSON object from key, value pairs. */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> a = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			a.put((String) kv[i], kv[i + 1]);
		}
		return a;
	}

	private String random(int chars, String alphabet) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < chars) {
			sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
		}
		return sb.toString();
	}

	private static Map<String, String> parseForm(String s) {
		Map<String, String> out = new HashMap<>();
		if (s == null || s.isEmpty()) {
			return out;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				// a malformed %-escape: the pair is left out
			}
		}
		return out;
	}

	/** A 32x32 PNG filled with a colour worked out from the version, or null for an unknown one. */
	private byte[] icon(String version) throws IOException {
		boolean known = false;
		synchronized (this) {
			for (App a : appsByToken.values()) {
				known |= version.equals(a.icon);
			}
		}
		if (!known || version.isBlank()) {
			return null;
		}
		System.setProperty("java.awt.headless", "true");
		// Each icon in this stub is one colour taken from the version's hash, whereas the real
		// server serves the image uploaded for the application.
		int rgb = version.hashCode() & 0xffffff;
		int[] pixels = new int[32 * 32];
		Arrays.fill(pixels, rgb);
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 32, 32, pixels, 0, 32);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void replyJson(HttpExchange ex, int code, Object body) throws IOException {
		StringBuilder sb = new StringBuilder();
		json(sb, body);
		reply(ex, code, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Writes null, Boolean, Number, String, Map and List values as JSON. */
	private static void json(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Boolean || v instanceof Number) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(first ? "" : ",");
				first = false;
				json(sb, String.valueOf(e.getKey()));
				sb.append(':');
				json(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				sb.append(first ? "" : ",");
				first = false;
				json(sb, o);
			}
			sb.append(']');
		} else {
			String s = v.toString();
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}
}
