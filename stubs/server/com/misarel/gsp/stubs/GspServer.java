package com.misarel.gsp.stubs;

import com.misarel.gsp.android.base.crypto.SecretUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the GSP backend, on 127.0.0.1 and a free port. It answers the config API from
 * stubs/server/game_config.json (encrypted with the app secret it is given, echoing the request's
 * random), takes the DC upload, gives out payment orders and confirms only those, takes payment
 * cancels and PaymentTrack's reports, keeps each user's push token and queued push messages (each
 * given out once, to a poll signed with the app secret), and records every request and every DC
 * record it receives.
 * The SDK reaches it as its HTTP proxy, so the host names in the code need no change.
 */
public class GspServer {

	/** One DC upload: how it came and the records it held. */
	public static class Upload {
		public final boolean deflated;
		public final String uniqueKey;
		public final List<JSONObject> records;

		Upload(boolean deflated, String uniqueKey, List<JSONObject> records) {
			this.deflated = deflated;
			this.uniqueKey = uniqueKey;
			this.records = records;
		}
	}

	private final HttpServer server;
	/** The key replies are encrypted with; tests may change it. */
	public volatile String appSecret;
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());
	/** Payment: the order ids given out, the confirms taken and the orders cancelled. */
	public final List<String> orders = Collections.synchronizedList(new ArrayList<String>());
	public final List<Map<String, String>> confirmed = Collections.synchronizedList(
			new ArrayList<Map<String, String>>());
	public final List<String> cancelled = Collections.synchronizedList(new ArrayList<String>());
	/** When set, payment confirms are answered 503. */
	public volatile boolean failConfirms;
	/** Notification: the token each user registered, the push messages queued per user. */
	public final Map<String, String> tokens = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private final Map<String, List<JSONObject>> pushes = new LinkedHashMap<String, List<JSONObject>>();
	/** When set, push polls are answered with this text. */
	public volatile String pushAnswer;
	/** The config's version and game_config_info; tests may change them. */
	public volatile String version;
	public volatile JSONObject gameConfig;
	/** When set, config replies carry this instead of the request's random. */
	public volatile String replyRandom;
	/** When set, DC uploads are answered 500 and nothing is recorded. */
	public volatile boolean failUploads;

	public GspServer(String appSecret) throws Exception {
		this.appSecret = appSecret;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, 500, e.toString());
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		String text = new String(Files.readAllBytes(Paths.get("stubs/server/game_config.json")),
				StandardCharsets.UTF_8).replace("${server}", getUrl());
		JSONObject file = new JSONObject(text);
		version = file.getString("version");
		gameConfig = file.getJSONObject("game_config_info");
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Points the SDK's HTTP helpers at this server. */
	public GspServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return this;
	}

	/** Lets another stand-in answer the paths under this one on the same port. */
	public void addContext(String path, com.sun.net.httpserver.HttpHandler handler) {
		server.createContext(path, handler);
	}

	public void stop() {
		server.stop(0);
	}

	/** Queues a push message for the user's next poll. */
	public void queuePush(String userId, JSONObject message) {
		synchronized (pushes) {
			if (!pushes.containsKey(userId)) {
				pushes.put(userId, new ArrayList<JSONObject>());
			}
			pushes.get(userId).add(message);
		}
	}

	/** Every DC record received so far with that _ac_type, oldest first. */
	public List<JSONObject> records(String acType) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		synchronized (uploads) {
			for (Upload upload : uploads) {
				for (JSONObject record : upload.records) {
					if (acType.equals(record.optString("_ac_type"))) {
						found.add(record);
					}
				}
			}
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
		requests.add(method + " " + exchange.getRequestURI());
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());

		if (path.matches("/rest_v3/app_[^/]+/config")) {
			JSONObject data = new JSONObject();
			if (version.equals(query.get("version"))) {
				data.put("status", "nochange");
			} else {
				data.put("status", "ok");
				data.put("version", version);
				data.put("config", new JSONObject().put("game_config_info", gameConfig));
			}
			replyEncrypted(exchange, query.get("random"), data);
		} else if (path.endsWith("/restapi.php")) {
			if (failUploads) {
				reply(exchange, 500, "upload refused");
				return;
			}
			boolean deflated = "on".equals(exchange.getRequestHeaders().getFirst("gz"));
			Upload upload = parseUpload(deflated ? inflate(body) : body, deflated);
			reply(exchange, 200, "ok");
			exchange.close();
			// recorded once answered, so a test that sees it may stop the server at once
			uploads.add(upload);
		} else if (path.matches("/rest_v3/app_[^/]+/user_[^/]+/token")) {
			String userId = path.replaceAll(".*/user_([^/]+)/token", "$1");
			Map<String, String> form = parseForm(body);
			if ("DELETE".equals(method)) {
				tokens.remove(userId);
			} else {
				tokens.put(userId, form.get("user_token"));
			}
			replyEncrypted(exchange, form.containsKey("random") ? form.get("random") : query.get("random"), null);
		} else if (path.endsWith("/apis/l")) {
			Map<String, String> form = parseForm(body);
			String userId = form.get("u");
			String sign = SecretUtils.getMD5Str(form.get("a") + form.get("t") + userId + appSecret).substring(0, 10);
			JSONArray messages = new JSONArray();
			if (sign.equals(form.get("s"))) {
				List<JSONObject> queued;
				synchronized (pushes) {
					queued = pushes.remove(userId);
				}
				for (int i = 0; queued != null && i < queued.size(); i++) {
					messages.put(queued.get(i));
				}
			}
			reply(exchange, 200, pushAnswer != null ? pushAnswer : messages.toString());
		} else if (path.matches(".*/userpayment/53/1/init/[^/]+/[^/]+")) {
			String orderId = String.valueOf(100000 + orders.size());
			orders.add(orderId);
			reply(exchange, 200, new JSONObject().put("result", "success").put("order_id", orderId).toString());
		} else if (path.matches(".*/userpayment/53/1/pay/[^/]+/[^/]+")) {
			if (failConfirms) {
				reply(exchange, 503, "confirm refused");
				return;
			}
			Map<String, String> form = parseForm(body);
			boolean known = orders.contains(form.get("order_id"));
			if (known) {
				confirmed.add(form);
			}
			reply(exchange, 200, new JSONObject().put("result", known ? "success" : "failed").toString());
		} else if (path.matches(".*/ajax_pay/payment_cancel/[^/]+")) {
			Map<String, String> form = parseForm(SecretUtils.decryptb64(appSecret, body.getBytes("UTF-8")));
			cancelled.add(form.get("order_id"));
			reply(exchange, 200, new JSONObject().put("status", 2).toString());
		} else if (path.endsWith("/dc/t.png")) {
			reply(exchange, 200, "");
		} else {
			reply(exchange, 404, "unknown path " + path);
		}
	}

	private Upload parseUpload(String form, boolean deflated) throws Exception {
		String uniqueKey;
		String batch;
		if (deflated) {
			// the deflated text joins the raw values: "_uniq_key=k&_batch_value=[...]", either order
			int at = form.indexOf("_batch_value=");
			batch = new JSONTokener(form.substring(at + "_batch_value=".length())).nextValue().toString();
			uniqueKey = form.startsWith("_uniq_key=") ? form.substring(10, form.indexOf('&'))
					: form.substring(form.lastIndexOf("&_uniq_key=") + 11);
		} else {
			Map<String, String> params = parseForm(form);
			uniqueKey = params.get("_uniq_key");
			batch = params.get("_batch_value");
		}
		JSONArray array = new JSONArray(batch);
		List<JSONObject> records = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			records.add(array.getJSONObject(i));
		}
		return new Upload(deflated, uniqueKey, records);
	}

	private static String inflate(String body) throws IOException {
		String base64 = URLDecoder.decode(body, "ISO-8859-1");
		byte[] deflated = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
		return new String(IOUtils.toByteArray(new InflaterInputStream(new java.io.ByteArrayInputStream(deflated))),
				StandardCharsets.UTF_8);
	}

	/** Answers {"ret":0,"checkRandomString":random,"data":data} encrypted with the app secret. */
	protected void replyEncrypted(HttpExchange exchange, String random, JSONObject data) throws Exception {
		JSONObject answer = new JSONObject();
		answer.put("ret", 0);
		answer.put("checkRandomString", replyRandom != null ? replyRandom : random);
		if (data != null) {
			answer.put("data", data);
		}
		reply(exchange, 200, SecretUtils.encryptb64(appSecret, answer.toString().getBytes("UTF-8")));
	}

	static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	static Map<String, String> parseForm(String form) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}
}
