package com.dorralio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for Mixpanel's ingestion service (the SDK's back end), on 127.0.0.1 over HTTP. It takes
 * the batches that the SDK posts to /track (events) and /engage (people updates), as the form field
 * "data" holding a JSON array, keeps every record of a batch whose records all carry a project token,
 * and answers 1; a batch without one is refused with 0. /decide offers nothing (no in-app messages,
 * no experiments). One server serves the whole test run, because the SDK reads its endpoints once.
 */
public class MixpanelServer {
	private static MixpanelServer shared;

	private final HttpServer server;
	private final List<JSONObject> events = new ArrayList<>();
	private final List<JSONObject> people = new ArrayList<>();

	public static synchronized MixpanelServer shared() throws IOException {
		if (shared == null)
			shared = new MixpanelServer();
		return shared;
	}

	private MixpanelServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** The URL of an endpoint ("track", "engage", "decide"). */
	public String endpoint(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + "/";
	}

	/** The events received so far, oldest first. */
	public synchronized List<JSONObject> events() {
		return new ArrayList<>(events);
	}

	/** The people updates received so far, oldest first. */
	public synchronized List<JSONObject> people() {
		return new ArrayList<>(people);
	}

	private static String field(String form, String name) {
		for (String pair : form.split("&"))
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return null;
	}

	private void answer(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		String path = exchange.getRequestURI().getPath();
		String reply = "1";
		if (path.startsWith("/decide")) {
			reply = "{\"notifications\":[],\"event_bindings\":[],\"variants\":[]}";
		} else {
			try {
				String data = field(body.toString(StandardCharsets.UTF_8), "data");
				if (!data.startsWith("["))
					data = new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
				JSONArray batch = new JSONArray(data);
				List<JSONObject> records = new ArrayList<>();
				for (int i = 0; i < batch.length(); i++) {
					JSONObject record = batch.getJSONObject(i);
					String token = path.startsWith("/track") ? record.getJSONObject("properties").optString("token") : record.optString("$token");
					if (token.isEmpty())
						throw new IllegalArgumentException("no project token");
					records.add(record);
				}
				synchronized (this) {
					(path.startsWith("/track") ? events : people).addAll(records);
				}
			} catch (Exception refused) {
				reply = "0";
			}
		}
		byte[] out = (reply + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(out);
		}
	}
}
