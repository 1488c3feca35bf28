package com.dorralio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for Adjust's attribution service (the SDK's HTTPS back end), on 127.0.0.1 with a key
 * pair made when it starts. It keeps every package that the SDK sends (session, event, sdk_click,
 * attribution), with its signature header, and attributes each device: to the network, campaign, ad group and creative of the
 * install referrer that a click brought (utm_source, utm_campaign, utm_content, utm_term), else to
 * "Organic". Each answer carries the device's id and its attribution, as the service's do.
 */
public class AdjustServer {
	private static final String PASSWORD = "loopback";

	private final HttpsServer server;
	private final SSLContext client;
	private final List<Map<String, String>> received = new ArrayList<>();
	private final Map<String, JSONObject> attributions = new HashMap<>();

	public AdjustServer() throws Exception {
		File store = File.createTempFile("adjust-server", ".p12");
		store.delete();
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
				.redirectErrorStream(true).start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool: " + new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD.toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(keyManagers.getKeyManagers(), null, null);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keys);
		client = SSLContext.getInstance("TLS");
		client.init(null, trust.getTrustManagers(), null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		server.createContext("/", this::answer);
		server.start();
	}

	/** The base URL that the SDK is pointed at. */
	public String url() {
		return "https://127.0.0.1:" + server.getAddress().getPort();
	}

	/** A socket factory that trusts this server's key and no other. */
	public SSLSocketFactory trust() {
		return client.getSocketFactory();
	}

	/** The packages received on this path ("/session", "/event", ...), oldest first. */
	public synchronized List<Map<String, String>> received(String path) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> params : received)
			if (path.equals(params.get("path")))
				found.add(params);
		return found;
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if (query == null)
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static String adid(String device) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(device.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < 16; i++)
			hex.append(String.format("%02x", hash[i]));
		return hex.toString();
	}

	private static JSONObject attribution(String network, String campaign, String adgroup, String creative) throws Exception {
		String name = network + "::" + campaign + "::" + adgroup + "::" + creative;
		return new JSONObject().put("tracker_token", adid(name).substring(0, 6)).put("tracker_name", name)
				.put("network", network).put("campaign", campaign).put("adgroup", adgroup).put("creative", creative);
	}

	private void answer(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(body.toString(StandardCharsets.UTF_8)));
		String path = exchange.getRequestURI().getPath();
		params.put("path", path);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null)
			params.put("authorization", authorization);
		int status = 200;
		JSONObject reply = new JSONObject();
		try {
			String device = params.get("android_uuid");
			if (params.get("app_token") == null || device == null) {
				status = 400;
				reply.put("error", "app_token and android_uuid are required");
			} else {
				synchronized (this) {
					received.add(params);
					Map<String, String> referrer = parse(params.get("referrer"));
					if ("/sdk_click".equals(path) && referrer.containsKey("utm_source"))
						attributions.put(device, attribution(referrer.get("utm_source"), referrer.getOrDefault("utm_campaign", ""),
								referrer.getOrDefault("utm_content", ""), referrer.getOrDefault("utm_term", "")));
					if (!attributions.containsKey(device))
						attributions.put(device, attribution("Organic", "", "", ""));
					reply.put("adid", adid(device)).put("message", path.substring(1) + " tracked")
							.put("attribution", attributions.get(device));
				}
			}
		} catch (Exception e) {
			status = 500;
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(out);
		}
	}
}
