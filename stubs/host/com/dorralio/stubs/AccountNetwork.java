package com.dorralio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the account network (a sign-in service and its web API, not had here): one HTTPS
 * server on 127.0.0.1:443 for every host that the code builds (they resolve to this machine by the
 * hosts-file setting jdk.net.hosts.file; its certificate, stubs/keys/account-network.p12, is
 * trusted by the trust-store setting). Its OAuth server signs the stand-in user in on the
 * authorization page and redirects with a code, gives tokens for the code, refresh-token and
 * sign-in-cookie grants, and checks them. A client is registered with the secret of its first
 * token request. Codes, tokens and cookies are random, remembered and checked; a wrong one is
 * refused with the error fields that the client reads. Other endpoints
 * are added with {@link #route}; {@link #userOf} tells them whose an access token is.
 */
public final class AccountNetwork {
	/** The stand-in user. */
	public static final String USER_ID = "6170000000000001";
	public static final String SIGN_IN_ID = "player@account.example";
	public static final String PASSWORD = "stand-in";
	/** A second stand-in user (same password), to sign in as another user. */
	public static final String OTHER_USER_ID = "6170000000000002";
	public static final String OTHER_SIGN_IN_ID = "other@account.example";
	private static final Map<String, String> users = Map.of(SIGN_IN_ID, USER_ID, OTHER_SIGN_IN_ID, OTHER_USER_ID);
	public static final int EXPIRES_IN = 3600;

	private static final String KEYS = System.getProperty("stubs.keys", "stubs/keys");
	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, HttpHandler> routes = new LinkedHashMap<>();
	/** code, refresh token, access token or sign-in cookie -> what it was given for */
	private static final Map<String, Grant> codes = new HashMap<>();
	private static final Map<String, Grant> refreshTokens = new HashMap<>();
	private static final Map<String, Grant> accessTokens = new HashMap<>();
	private static final Map<String, String> cookies = new HashMap<>();
	/** client id -> secret: a client is registered by its first token request */
	private static final Map<String, String> clients = new HashMap<>();
	private static HttpsServer server;

	private static final class Grant {
		final String user;
		final String clientId;
		final String redirectUri;
		final String scope;

		Grant(String user, String clientId, String redirectUri, String scope) {
			this.user = user;
			this.clientId = clientId;
			this.redirectUri = redirectUri;
			this.scope = scope;
		}
	}

	static {
		route("/oauth/authorize", AccountNetwork::authorize);
		route("/oauth/token/check", AccountNetwork::check);
		route("/oauth/token", AccountNetwork::token);
		route("/oauth/signout", AccountNetwork::signOut);
		route("/oauth/cookie", AccountNetwork::revokeCookie);
	}

	private AccountNetwork() {
	}

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		char[] password = "stubpass".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYS + "/account-network.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		// The first provider's TLS: on the Robolectric phone that is Conscrypt, because the JDK's own
		// TLS cannot start once Conscrypt is the first provider.
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", AccountNetwork::dispatch);
		https.setExecutor(Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "account-network");
			thread.setDaemon(true);
			return thread;
		}));
		https.start();
		server = https;
	}

	/** Adds a handler for the paths that start with the prefix (the longest prefix wins). */
	public static synchronized void route(String pathPrefix, HttpHandler handler) {
		routes.put(pathPrefix, handler);
	}

	/** The user whose valid access token this is, or null. */
	public static synchronized String userOf(String accessToken) {
		Grant grant = accessToken == null ? null : accessTokens.get(accessToken);
		return grant == null ? null : grant.user;
	}

	/** Forgets every code, token and cookie, as after a restart of the service. */
	public static synchronized void forgetAll() {
		codes.clear();
		refreshTokens.clear();
		accessTokens.clear();
		cookies.clear();
		clients.clear();
	}

	private static void dispatch(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			HttpHandler found = null;
			String longest = "";
			synchronized (AccountNetwork.class) {
				for (Map.Entry<String, HttpHandler> route : routes.entrySet())
					if (path.startsWith(route.getKey()) && route.getKey().length() > longest.length()) {
						longest = route.getKey();
						found = route.getValue();
					}
			}
			System.out.println("account network: " + exchange.getRequestMethod() + " "
					+ exchange.getRequestHeaders().getFirst("Host") + path);
			if (found == null)
				json(exchange, 404, error("not_found", 404, path));
			else
				found.handle(exchange);
		} catch (RuntimeException e) {
			json(exchange, 500, error("server_error", 500, String.valueOf(e)));
		} finally {
			exchange.close();
		}
	}

	/**
	 * GET: with a valid sign-in cookie and no prompt (or prompt=none), redirects at once with a
	 * code (and the code in X-NP-GRANT-CODE); else shows the sign-in form, or with prompt=none
	 * refuses. POST (the form): the stand-in user's
	 * credentials give a code and a sign-in cookie; "cancel" gives the user-cancel error.
	 */
	private static void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		boolean form = "POST".equals(exchange.getRequestMethod());
		if (form)
			query.putAll(parse(body(exchange)));
		String redirectUri = query.get("redirect_uri");
		if (!"code".equals(query.get("response_type")) || empty(query.get("client_id")) || empty(redirectUri)
				|| empty(query.get("scope"))) {
			json(exchange, 400, error("invalid_request", 20, "response_type, client_id, redirect_uri and scope are required"));
			return;
		}
		Map<String, String> answer = new LinkedHashMap<>();
		String user = null;
		if (form) {
			if ("cancel".equals(query.get("action"))) {
				answer.put("error", "access_denied");
				answer.put("error_code", "4170");
				answer.put("error_description", "the user cancelled");
			} else if (users.containsKey(query.get("signin_id")) && PASSWORD.equals(query.get("password"))) {
				user = users.get(query.get("signin_id"));
				String cookie = token();
				synchronized (AccountNetwork.class) {
					cookies.put(cookie, user);
				}
				exchange.getResponseHeaders().add("Set-Cookie", "npsso=" + cookie + "; Path=/; Secure; HttpOnly");
			} else {
				page(exchange, query, "Wrong sign-in ID or password.");
				return;
			}
		} else {
			user = cookieUser(exchange);
			if (user == null && "none".equals(query.get("prompt"))) {
				json(exchange, 401, error("login_required", 4167, "no valid sign-in cookie"));
				return;
			}
			if (user == null || (query.containsKey("prompt") && !"none".equals(query.get("prompt")))) {
				page(exchange, query, "");
				return;
			}
		}
		if (user != null) {
			String code = token();
			synchronized (AccountNetwork.class) {
				codes.put(code, new Grant(user, query.get("client_id"), redirectUri, query.get("scope")));
			}
			answer.put("code", code);
			exchange.getResponseHeaders().add("X-NP-GRANT-CODE", code);
		}
		if (query.containsKey("state"))
			answer.put("state", query.get("state"));
		redirect(exchange, redirectUri, answer);
	}

	/** The grants authorization_code, refresh_token and sso_cookie, for a client with a secret. */
	private static void token(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			json(exchange, 405, error("invalid_request", 20, "POST only"));
			return;
		}
		Map<String, String> form = parse(body(exchange));
		String clientId = form.get("client_id");
		boolean known;
		synchronized (AccountNetwork.class) {
			known = !empty(clientId) && !empty(form.get("client_secret"))
					&& form.get("client_secret").equals(clients.computeIfAbsent(clientId, id -> form.get("client_secret")));
		}
		if (!known) {
			json(exchange, 401, error("invalid_client", 4165, "client authentication failed"));
			return;
		}
		String grantType = String.valueOf(form.get("grant_type"));
		Grant grant;
		synchronized (AccountNetwork.class) {
			switch (grantType) {
				case "authorization_code":
					grant = codes.remove(String.valueOf(form.get("code")));
					if (grant != null && !String.valueOf(form.get("redirect_uri")).equals(grant.redirectUri))
						grant = null;
					break;
				case "refresh_token":
					grant = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
					break;
				case "sso_cookie":
					String user = cookieUser(exchange);
					grant = user == null ? null : new Grant(user, clientId, null, form.get("scope"));
					break;
				default:
					json(exchange, 400, error("unsupported_grant_type", 27, grantType));
					return;
			}
		}
		if (grant == null || !clientId.equals(grant.clientId)) {
			json(exchange, 400, error("invalid_grant", 4159, "the grant is unknown, used or not this client's"));
			return;
		}
		String access = token();
		String refresh = token();
		synchronized (AccountNetwork.class) {
			accessTokens.put(access, grant);
			refreshTokens.put(refresh, grant);
		}
		json(exchange, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\",\"expires_in\":" + EXPIRES_IN
				+ ",\"scope\":\"" + grant.scope + "\",\"refresh_token\":\"" + refresh + "\"}");
	}

	/** The user of the bearer access token. */
	private static void check(HttpExchange exchange) throws IOException {
		String user = userOf(bearer(exchange));
		if (user == null) {
			json(exchange, 401, error("invalid_token", 4167, "the access token is unknown"));
			return;
		}
		json(exchange, 200, "{\"user_id\":\"" + user + "\",\"sign_in_id\":\"" + (user.equals(USER_ID) ? SIGN_IN_ID : OTHER_SIGN_IN_ID) + "\"}");
	}

	/** Ends the browser's sign-in (drops its cookie) and redirects back. */
	private static void signOut(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String cookie = cookie(exchange);
		synchronized (AccountNetwork.class) {
			if (cookie != null)
				cookies.remove(cookie);
		}
		exchange.getResponseHeaders().add("Set-Cookie", "npsso=; Path=/; Max-Age=0");
		if (empty(query.get("redirect_uri"))) {
			json(exchange, 400, error("invalid_request", 20, "redirect_uri is required"));
			return;
		}
		Map<String, String> answer = new LinkedHashMap<>();
		if (query.containsKey("state"))
			answer.put("state", query.get("state"));
		redirect(exchange, query.get("redirect_uri"), answer);
	}

	/** DELETE: the sign-in cookie is revoked (204). */
	private static void revokeCookie(HttpExchange exchange) throws IOException {
		String cookie = cookie(exchange);
		boolean known;
		synchronized (AccountNetwork.class) {
			known = cookie != null && cookies.remove(cookie) != null;
		}
		if (!"DELETE".equals(exchange.getRequestMethod()) || !known) {
			json(exchange, 400, error("invalid_grant", 4159, "the cookie is unknown"));
			return;
		}
		exchange.sendResponseHeaders(204, -1);
	}

	private static void page(HttpExchange exchange, Map<String, String> query, String message) throws IOException {
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><h1>Sign in</h1><p>").append(message)
				.append("</p><form method=\"post\" action=\"/oauth/authorize\">");
		for (Map.Entry<String, String> field : query.entrySet())
			if (!field.getKey().equals("signin_id") && !field.getKey().equals("password") && !field.getKey().equals("action"))
				html.append("<input type=\"hidden\" name=\"").append(escape(field.getKey())).append("\" value=\"")
						.append(escape(field.getValue())).append("\">");
		html.append("<input type=\"text\" name=\"signin_id\" value=\"\"><input type=\"password\" name=\"password\" value=\"\">")
				.append("<button name=\"action\" value=\"signin\">Sign in</button>")
				.append("<button name=\"action\" value=\"cancel\">Cancel</button></form></body></html>");
		send(exchange, 200, "text/html; charset=utf-8", html.toString());
	}

	private static void redirect(HttpExchange exchange, String redirectUri, Map<String, String> answer) throws IOException {
		StringBuilder location = new StringBuilder(redirectUri);
		char separator = redirectUri.contains("?") ? '&' : '?';
		for (Map.Entry<String, String> field : answer.entrySet()) {
			location.append(separator).append(encode(field.getKey())).append('=').append(encode(field.getValue()));
			separator = '&';
		}
		exchange.getResponseHeaders().add("Location", location.toString());
		exchange.sendResponseHeaders(302, -1);
	}

	private static String error(String error, int code, String description) {
		return "{\"error\":\"" + error + "\",\"error_code\":" + code + ",\"error_description\":\"" + description.replace("\"", "'") + "\"}";
	}

	private static void json(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", body);
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String token() {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		StringBuilder text = new StringBuilder();
		for (byte b : bytes)
			text.append(String.format("%02x", b & 0xff));
		return text.toString();
	}

	private static String body(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(buffer);
		return buffer.toString(StandardCharsets.UTF_8);
	}

	private static String bearer(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
	}

	private static String cookie(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		if (header != null)
			for (String part : header.split(";")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("npsso") && !pair[1].isEmpty())
					return pair[1];
			}
		return null;
	}

	private static synchronized String cookieUser(HttpExchange exchange) {
		String cookie = cookie(exchange);
		return cookie == null ? null : cookies.get(cookie);
	}

	/** Form or query fields (application/x-www-form-urlencoded). */
	public static Map<String, String> parse(String encoded) {
		Map<String, String> fields = new LinkedHashMap<>();
		if (encoded != null && !encoded.isEmpty())
			for (String pair : encoded.split("&")) {
				String[] field = pair.split("=", 2);
				fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
						field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
			}
		return fields;
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private static boolean empty(String text) {
		return text == null || text.isEmpty();
	}
}
