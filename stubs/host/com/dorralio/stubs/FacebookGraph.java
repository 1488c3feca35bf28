package com.dorralio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Facebook's Graph web API (the served SDK's back end), HTTPS on 127.0.0.1 at a free
 * port. The SDK is pointed at it by its own domain setting (FacebookSdk.setFacebookDomain with
 * {@link #domain()}): its host graph.np.api.example resolves to this machine by stubs/hosts and
 * falls under the stand-in certificate stubs/keys/account-network.p12 (*.np.api.example), which the
 * trust-store setting trusts. It keeps one app, the users signed in to it with their random access
 * tokens, and the deferred app link set for the app. It answers a node (me, a user id, the app id)
 * with the fields asked for, checks every access token that it is sent (an unknown one is refused
 * with an OAuthException, code 190), and answers the app's activities: a DEFERRED_APP_LINK event
 * gets the app's deferred link once (the first device that asks takes it), other events are taken.
 */
public class FacebookGraph {
	private static final SecureRandom random = new SecureRandom();

	private final String appId;
	private final HttpsServer server;
	/** access token -> user id */
	private final Map<String, String> tokens = new HashMap<>();
	/** user id -> name */
	private final Map<String, String> users = new HashMap<>();
	private String deferredAppLink;

	public FacebookGraph(String appId) throws Exception {
		this.appId = appId;
		char[] password = "stubpass".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stubs.keys", "stubs/keys") + "/account-network.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::answer);
		server.start();
	}

	/** The domain that the SDK is pointed at: it builds graph.<domain>. */
	public String domain() {
		return "np.api.example:" + server.getAddress().getPort();
	}

	/** Signs a user in to the app, as the login dialog does, and gives the new access token. */
	public synchronized String signIn(String userId, String name) {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder("EAA");
		for (byte b : bytes)
			token.append(String.format("%02x", b & 0xff));
		users.put(userId, name);
		tokens.put(token.toString(), userId);
		return token.toString();
	}

	/** Ends the user's sessions: every token given to the user is refused from then on. */
	public synchronized void signOut(String userId) {
		tokens.values().removeIf(userId::equals);
	}

	/** Sets the link that the app's next install opens (its target URL). */
	public synchronized void deferAppLink(String targetUrl) {
		deferredAppLink = targetUrl;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject reply;
		try {
			byte[] sent = exchange.getRequestBody().readAllBytes();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (sent.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
				new GZIPInputStream(new ByteArrayInputStream(sent)).transferTo(body);
			else
				body.write(sent);
			Map<String, String> params = AccountNetwork.parse(exchange.getRequestURI().getRawQuery());
			params.putAll(AccountNetwork.parse(body.toString(StandardCharsets.UTF_8)));
			// The path is [/vX.Y]/node[/edge].
			String[] path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "/").substring(1).split("/");
			synchronized (this) {
				reply = reply(exchange.getRequestMethod(), path, params);
			}
			if (reply.has("error"))
				status = reply.getJSONObject("error").getInt("code") == 190 ? 401 : 400;
		} catch (Exception e) {
			status = 500;
			reply = new JSONObject();
		}
		System.out.println("graph: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(out);
		}
	}

	private JSONObject reply(String method, String[] path, Map<String, String> params) throws Exception {
		String token = params.get("access_token");
		String user = token == null ? null : tokens.get(token);
		if (token != null && user == null)
			return error("Error validating access token: the session is invalid or has ended.", "OAuthException", 190);
		String node = path[0];
		if (node.equals("me") || users.containsKey(node)) {
			if (user == null)
				return error("An active access token must be used to query information about a user.", "OAuthException", 2500);
			node = node.equals("me") ? user : node;
		}
		if (node.equals(appId) && path.length == 2 && path[1].equals("activities") && method.equals("POST")) {
			if (!"DEFERRED_APP_LINK".equals(params.get("event")))
				return new JSONObject().put("success", true);
			JSONObject link = new JSONObject();
			if (deferredAppLink != null) {
				JSONObject args = new JSONObject().put("version", "2").put("bridge_args", new JSONObject().put("method", "applink"))
						.put("method_args", new JSONObject().put("target_url", deferredAppLink));
				link.put("applink_args", args.toString()).put("click_time", System.currentTimeMillis() / 1000);
				deferredAppLink = null;
			}
			return link;
		}
		if (path.length > 1 || !method.equals("GET"))
			return error("Unsupported " + method + " request.", "GraphMethodException", 100);
		Map<String, String> fields = new HashMap<>();
		if (node.equals(appId))
			fields.put("id", appId);
		else if (users.containsKey(node)) {
			fields.put("id", node);
			fields.put("name", users.get(node));
		} else
			return error("(#803) Some of the aliases you requested do not exist: " + node, "OAuthException", 803);
		JSONObject answer = new JSONObject();
		for (String field : params.getOrDefault("fields", "id,name").split(","))
			if (fields.containsKey(field.trim()))
				answer.put(field.trim(), fields.get(field.trim()));
		return answer;
	}

	private static JSONObject error(String message, String type, int code) throws Exception {
		return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code));
	}
}
