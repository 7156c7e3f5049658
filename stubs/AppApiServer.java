/*
 * Stand-in for the company's backend server (/appapi/index.php/...), which can't be had here.
 * JDK only. It keeps users, SMS codes, orders, bills and feedback in memory and answers the
 * routes the app calls, as JSON {status, info, data}; the app reaches it through the JVM's HTTPS
 * proxy setting (https.proxyHost=127.0.0.1, https.proxyPort=PORT), so the host names in the app
 * stay as written. PORT is a proxy: a CONNECT (the app's https:// requests) is tunnelled to its
 * HTTPS side, which shows the stand-in's own certificate for the app's host names,
 * stubs/stub-tls.p12 (password appapi-stub; the tests trust it through javax.net.ssl.trustStore);
 * any other request (a plain http:// one through the proxy, as the tests' back office sends) goes
 * to its HTTP side.
 * It sends no SMS: each code is printed to stdout and answered under "msgCode".
 *
 * Run: java stubs/AppApiServer.java PORT     (from the project's root; reads stubs/address.txt)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppApiServer {

	/** Orders per page of order/order_list; the app's AutoListView.PAGE_SIZE. */
	static final int PAGE_SIZE = 10;

	static final String[] PROFILE_KEYS = {"token", "phone", "name", "sex", "birth_date", "ID_number",
			"other_certificates_number", "email", "telephone", "province", "city", "address", "postal_code",
			"jiatingchangzhu", "chengnianrenrenshu", "liuzhishibasuirenshu", "sanzhiliusuirenshu",
			"sansuiyixiarenshu", "zongmianji", "tingshuliang", "fangjianshuliang", "weishengjianshuliang",
			"yangtaishuliang", "huayuanshuliang"};

	static final Map<String, Integer> BOOKINGS = Map.of("order_jjbj", 1, "order_cqzdg", 2, "order_yes", 3,
			"order_lrph", 4, "order_ys", 5);

	static final Map<String, String> PAGES = Map.of("user_jjbj", "家居保洁服务指南", "user_cqzdg", "钟点工服务指南",
			"user_yes", "育婴师服务指南", "user_lrph", "老人陪护服务指南", "user_ys", "月嫂服务指南", "user_gywm", "关于我们");

	private final HttpServer server;
	private final HttpsServer secure;
	private final ServerSocket front;
	private final SecureRandom random = new SecureRandom();
	// province name -> (city id -> city name), in file order
	private final Map<String, Map<String, String>> provinces = new LinkedHashMap<>();
	private final Map<String, String> provinceIds = new HashMap<>();
	private final Map<String, Map<String, String>> usersByPhone = new HashMap<>();
	private final Map<String, Map<String, String>> usersByToken = new HashMap<>();
	private final Map<String, Order> orders = new LinkedHashMap<>();
	private int nextNumber = 10001;

	/** The SMS outbox: the last code sent to each phone. */
	public final Map<String, String> codes = new HashMap<>();
	/** What the back office would read: each feedback as "phone: content". */
	public final List<String> feedback = new ArrayList<>();
	/** Each order string made by Pay/doalipay. */
	public final List<String> payOrders = new ArrayList<>();

	static class Order {
		int number;
		String token;
		String userToken;
		int type;
		long addtime;
		int status = 1;
		int fuwuxinxi = 0;
		String housekeeper = "";
		int rating = 0;
		Map<String, String> fields;
		List<Map<String, Object>> bills = new ArrayList<>();
	}

	public static void main(String[] args) throws IOException {
		AppApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("AppApiServer listening on port " + server.port());
	}

	public static AppApiServer start(int port) throws IOException {
		return new AppApiServer(port);
	}

	private AppApiServer(int port) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs", "address.txt"), StandardCharsets.UTF_8)) {
			String[] parts = line.trim().split("\\s+");
			if (line.startsWith("#") || parts.length < 2) {
				continue;
			}
			Map<String, String> cities = new LinkedHashMap<>();
			for (int i = 2; i + 1 < parts.length; i += 2) {
				cities.put(parts[i], parts[i + 1]);
			}
			provinces.put(parts[1], cities);
			provinceIds.put(parts[1], parts[0]);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
		secure.createContext("/", this::handle);
		secure.start();
		front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(this::accept);
	}

	private static SSLContext tls() throws IOException {
		char[] password = "appapi-stub".toCharArray();
		try (InputStream in = Files.newInputStream(Paths.get("stubs", "stub-tls.p12"))) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
			keys.init(store, password);
			// The JDK's own TLS by name: in the tests' JVM, Robolectric may put other providers first.
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	private void accept() {
		while (!front.isClosed()) {
			try {
				Socket client = front.accept();
				daemon(() -> relay(client));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Reads the request head: CONNECT opens a tunnel to the HTTPS side, anything else is passed to the HTTP side. */
	private void relay(Socket client) {
		try (Socket from = client) {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.write(b);
			}
			boolean connect = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
			try (Socket to = new Socket("127.0.0.1", (connect ? secure : server).getAddress().getPort())) {
				if (connect) {
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				} else {
					to.getOutputStream().write(head.toByteArray());
				}
				daemon(() -> copy(to, client));
				copy(client, to);
			}
		} catch (IOException e) {
			// closed by either side
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			try {
				from.close();
				to.close();
			} catch (IOException closed) {
				// already closed
			}
		}
	}

	public int port() {
		return front.getLocalPort();
	}

	public void stop() throws IOException {
		front.close();
		server.stop(0);
		secure.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		String type = "application/json; charset=utf-8";
		int code = 200;
		if (path.matches("/appapi/Uploads/banner[0-2]\\.png")) {
			body = png(path.charAt(path.length() - 5) - '0');
			type = "image/png";
		} else if (path.startsWith("/appapi/index.php/")) {
			String route = path.substring("/appapi/index.php/".length());
			Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
			form.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String page = route.startsWith("user/") ? PAGES.get(route.substring(5)) : null;
			if (page != null) {
				body = ("<html><head><meta charset=\"utf-8\"><title>" + page + "</title></head><body><h1>" + page
						+ "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			} else {
				body = (json(answer(route, form)) + "\n").getBytes(StandardCharsets.UTF_8);
			}
		} else {
			body = new byte[0];
			code = 404;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Map<String, Object> answer(String route, Map<String, String> form) {
		Map<String, String> user = usersByToken.get(form.get("token"));
		switch (route) {
			case "user/msgCode": {
				String phone = form.getOrDefault("phone", "");
				String code = String.format("%04d", random.nextInt(10000));
				codes.put(phone, code);
				System.out.println("SMS code for " + phone + ": " + code);
				Map<String, Object> result = result(0, "ok", null);
				result.put("msgCode", code);
				return result;
			}
			case "user/login": {
				String phone = form.getOrDefault("phone", "");
				String code = codes.get(phone);
				if (code == null) {
					return result(-1, "no code was asked for", null);
				}
				if (!code.equals(form.get("msgCode"))) {
					return result(-2, "wrong code", null);
				}
				codes.remove(phone);
				int status = 0;
				user = usersByPhone.get(phone);
				if (user == null) {
					status = 1;
					user = new HashMap<>();
					user.put("token", token());
					user.put("phone", phone);
					usersByPhone.put(phone, user);
					usersByToken.put(user.get("token"), user);
				}
				return result(status, "ok", obj("token", user.get("token"), "phone", phone,
						"name", user.getOrDefault("name", "")));
			}
			case "user/address": {
				List<Object> list = new ArrayList<>();
				for (Map.Entry<String, Map<String, String>> province : provinces.entrySet()) {
					List<Object> cities = new ArrayList<>();
					province.getValue().forEach((id, name) -> cities.add(obj("id", id, "name", name)));
					list.add(obj("id", provinceIds.get(province.getKey()), "name", province.getKey(), "city", cities));
				}
				return result(0, "ok", list);
			}
			case "Index/banner": {
				List<Object> list = new ArrayList<>();
				for (int i = 0; i < 3; i++) {
					list.add(obj("pic_url", "/Uploads/banner" + i + ".png"));
				}
				return result(0, "ok", list);
			}
			case "Pay/doalipay": {
				for (Order order : orders.values()) {
					for (Map<String, Object> bill : order.bills) {
						if (bill.get("id_token").equals(form.get("id_token"))) {
							String orderString = "out_trade_no=\"" + form.get("id_token") + "\"&subject=\""
									+ form.get("ordsubject") + "\"&body=\"" + form.get("ordbody") + "\"&total_fee=\""
									+ form.get("ordtotal_fee") + "\"&show_url=\"" + form.get("ordshow_url") + "\"";
							payOrders.add(orderString);
							return result(0, "ok", orderString);
						}
					}
				}
				return result(1, "no such bill", null);
			}
			case "order/order_info": {
				Order order = orders.get(form.get("order_token"));
				return order == null ? result(1, "no such order", null) : result(0, "ok", orderInfo(order));
			}
			case "admin/dispatch": {
				Order order = orders.get(form.get("order_token"));
				if (order == null) {
					return result(1, "no such order", null);
				}
				order.housekeeper = form.getOrDefault("housekeeping_name", order.housekeeper);
				order.status = Integer.parseInt(form.getOrDefault("status", String.valueOf(order.status)));
				order.fuwuxinxi = Integer.parseInt(form.getOrDefault("fuwuxinxi", String.valueOf(order.fuwuxinxi)));
				if (form.containsKey("jine")) {
					order.bills.add(obj("id_token", token(), "shuoming", form.getOrDefault("shuoming", ""),
							"jine", form.get("jine"), "status", 0));
				}
				return result(0, "ok", orderInfo(order));
			}
		}
		if (user == null) {
			return result(-1, "unknown token", null);
		}
		String phone = user.get("phone");
		if (BOOKINGS.containsKey(route.replace("user/", ""))) {
			Order order = new Order();
			order.number = nextNumber++;
			order.token = token();
			order.userToken = user.get("token");
			order.type = BOOKINGS.get(route.replace("user/", ""));
			order.addtime = System.currentTimeMillis() / 1000;
			order.fields = new LinkedHashMap<>(form);
			order.fields.remove("token");
			orders.put(order.token, order);
			return result(0, "ok", obj("number", order.number, "order_token", order.token));
		}
		switch (route) {
			case "user/user_info":
				return result(0, "ok", profile(user));
			case "user/user_name":
				user.put("name", form.getOrDefault("name", ""));
				return result(0, "ok", profile(user));
			case "user/user_info_up":
				form.remove("token");
				user.putAll(form);
				return result(0, "ok", profile(user));
			case "user/user_feedback":
				feedback.add(phone + ": " + form.getOrDefault("content", ""));
				return result(0, "ok", null);
			case "order/order_list": {
				List<Order> mine = new ArrayList<>();
				for (Order order : orders.values()) {
					if (order.userToken.equals(user.get("token"))) {
						mine.add(0, order);
					}
				}
				mine.sort((a, b) -> Long.compare(b.addtime, a.addtime));
				int page = Integer.parseInt(form.getOrDefault("page", "1"));
				List<Object> list = new ArrayList<>();
				for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < mine.size() && i < page * PAGE_SIZE; i++) {
					Order order = mine.get(i);
					list.add(obj("number", order.number, "order_token", order.token, "fuwuleixing", order.type,
							"addtime", order.addtime, "status", order.status));
				}
				return result(0, "ok", list);
			}
			case "order/order_appraisal": {
				Order order = orders.get(form.get("order_token"));
				if (order == null || !order.userToken.equals(user.get("token"))) {
					return result(1, "no such order", null);
				}
				order.rating = Integer.parseInt(form.getOrDefault("pingjiadengji", "0"));
				order.fuwuxinxi = 3;
				return result(0, "ok", null);
			}
			case "Index/payment": {
				List<Object> open = new ArrayList<>();
				for (Order order : orders.values()) {
					for (Map<String, Object> bill : order.bills) {
						if (order.userToken.equals(user.get("token")) && Integer.valueOf(0).equals(bill.get("status"))) {
							open.add(obj("order_token", order.token, "number", order.number, "fuwuleixing", order.type,
									"shuoming", encode((String) bill.get("shuoming")), "jine", bill.get("jine"),
									"id_token", bill.get("id_token")));
						}
					}
				}
				return open.isEmpty() ? result(1, "no open bill", null) : result(0, "ok", obj("fukuanjilu", open));
			}
		}
		return result(1, "unknown path " + route, null);
	}

	private Map<String, Object> profile(Map<String, String> user) {
		Map<String, Object> profile = new LinkedHashMap<>();
		for (String key : PROFILE_KEYS) {
			profile.put(key, user.getOrDefault(key, ""));
		}
		String cityId = user.getOrDefault("city_id", "");
		profile.put("province", provinceOf(cityId));
		profile.put("city", cityOf(cityId));
		if (!user.getOrDefault("birth_date", "").isEmpty()) {
			long seconds = Long.parseLong(user.get("birth_date"));
			profile.put("birth_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000)));
		}
		return profile;
	}

	private Map<String, Object> orderInfo(Order order) {
		Map<String, Object> info = new LinkedHashMap<>(order.fields);
		info.put("number", order.number);
		info.put("order_token", order.token);
		info.put("fuwuleixing", order.type);
		info.put("addtime", order.addtime);
		info.put("status", order.status);
		info.put("province", provinceOf(order.fields.get("city_id")));
		info.put("city", cityOf(order.fields.get("city_id")));
		info.put("fuwuxinxi", order.fuwuxinxi);
		if (order.fuwuxinxi != 0) {
			float total = 0;
			List<Object> bills = new ArrayList<>();
			for (Map<String, Object> bill : order.bills) {
				total += Float.parseFloat((String) bill.get("jine"));
				Map<String, Object> shown = new LinkedHashMap<>(bill);
				shown.put("shuoming", encode((String) bill.get("shuoming")));
				bills.add(shown);
			}
			info.put("housekeeping_name", order.housekeeper);
			info.put("pingjiadengji", order.rating);
			info.put("jine", total);
			info.put("fukuanshijian", 0);
			if (!bills.isEmpty()) {
				info.put("fukuanjilu", bills);
			}
		}
		return info;
	}

	private String provinceOf(String cityId) {
		for (Map.Entry<String, Map<String, String>> province : provinces.entrySet()) {
			if (province.getValue().containsKey(cityId)) {
				return province.getKey();
			}
		}
		return "";
	}

	private String cityOf(String cityId) {
		for (Map<String, String> cities : provinces.values()) {
			if (cities.containsKey(cityId)) {
				return cities.get(cityId);
			}
		}
		return "";
	}

	private String token() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static Map<String, Object> result(int status, String info, Object data) {
		Map<String, Object> result = obj("status", status, "info", info);
		if (data != null) {
			result.put("data", data);
		}
		return result;
	}

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> form = new LinkedHashMap<>();
		if (text == null || text.isEmpty()) {
			return form;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** JSON with every non-ASCII character escaped, so any reader charset reads it right. */
	private static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
			}
			return sb.append('}').toString();
		}
		if (value instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (List<?>) value) {
				sb.append(sb.length() > 1 ? "," : "").append(json(item));
			}
			return sb.append(']').toString();
		}
		if (value instanceof Number) {
			return value.toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : String.valueOf(value).toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/** A small solid PNG, one colour per banner. */
	private static byte[] png(int index) throws IOException {
		int[][] colours = {{0x5d, 0xad, 0xe2}, {0xf5, 0xb0, 0x41}, {0x58, 0xd6, 0x8d}};
		int width = 96, height = 48;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(0);
			for (int x = 0; x < width; x++) {
				for (int c : colours[index]) {
					raw.write(c);
				}
			}
		}
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
			out.write(raw.toByteArray());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(png, "IHDR", new byte[] {0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 8, 2, 0, 0, 0});
		chunk(png, "IDAT", deflated.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		png.write(int32(data.length));
		png.write(type.getBytes(StandardCharsets.US_ASCII));
		png.write(data);
		png.write(int32((int) crc.getValue()));
	}

	private static byte[] int32(int v) {
		return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
	}
}
