package com.dorralio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the account network's web API that the companion library calls (not had here),
 * served by the account-network stand-in ({@link AccountNetwork}): the account info, the base-URL
 * lookup and, behind the userProfile base URL, the friend list. Each call checks the access token
 * that the sign-in issued and answers for its user; an unknown token is refused with the error
 * body that the clients read.
 */
public final class AccountWebApi {
	/** A stand-in user's account: online id, region, language and the online ids of friends. */
	private static final class Account {
		final String onlineId;
		final String region;
		final String language;
		final List<String> friends;

		Account(String onlineId, String region, String language, List<String> friends) {
			this.onlineId = onlineId;
			this.region = region;
			this.language = language;
			this.friends = friends;
		}
	}

	/** The stand-in users, by user id. */
	private static final Map<String, Account> accounts = Map.of(
			AccountNetwork.USER_ID, new Account("Stand-in-Player", "us", "en", List.of("Stand-in-Friend", "Other-Player")),
			AccountNetwork.OTHER_USER_ID, new Account("Other-Player", "gb", "en", List.of("Stand-in-Player")));

	private AccountWebApi() {
	}

	/** Adds the web API to the account-network stand-in. */
	public static void install() {
		AccountNetwork.route("/vl/api/v1/mobile/users/me/info", AccountWebApi::info);
		AccountNetwork.route("/asm/v1/apps/me/baseUrls/", AccountWebApi::baseUrl);
		AccountNetwork.route("/userProfile/", AccountWebApi::userProfile);
	}

	/** GET with X-NP-ACCESS-TOKEN: the token's account. */
	private static void info(HttpExchange exchange) throws IOException {
		String user = AccountNetwork.userOf(exchange.getRequestHeaders().getFirst("X-NP-ACCESS-TOKEN"));
		Account account = user == null ? null : accounts.get(user);
		if (account == null) {
			refuse(exchange);
			return;
		}
		json(exchange, 200, "{\"accountId\":\"" + user + "\",\"mAccountId\":\"" + Long.toHexString(Long.parseLong(user))
				+ "\",\"onlineId\":\"" + account.onlineId + "\",\"region\":\"" + account.region + "\",\"language\":\""
				+ account.language + "\",\"ps4Available\":true}");
	}

	/** GET with a bearer token: the base URL of the named service, on this host. */
	private static void baseUrl(HttpExchange exchange) throws IOException {
		if (account(exchange) == null) {
			refuse(exchange);
			return;
		}
		String path = exchange.getRequestURI().getRawPath();
		String service = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
		if (!service.equals("userProfile")) {
			json(exchange, 404, "{\"error\":{\"code\":2105868,\"message\":\"no such service: " + service + "\"}}");
			return;
		}
		json(exchange, 200, "{\"url\":\"https://" + exchange.getRequestHeaders().getFirst("Host") + "/userProfile/\"}");
	}

	/** GET v1/users/&lt;online id&gt;/friendList with a bearer token: the friends of that user, who must be the token's. */
	private static void userProfile(HttpExchange exchange) throws IOException {
		Account account = account(exchange);
		if (account == null) {
			refuse(exchange);
			return;
		}
		String[] path = exchange.getRequestURI().getPath().split("/");
		if (path.length != 6 || !path[2].equals("v1") || !path[3].equals("users") || !path[5].equals("friendList")) {
			json(exchange, 404, "{\"error\":{\"code\":2105868,\"message\":\"not found\"}}");
			return;
		}
		if (!path[4].equals(account.onlineId) && !path[4].equals("me")) {
			json(exchange, 403, "{\"error\":{\"code\":2105859,\"message\":\"not this user's friend list\"}}");
			return;
		}
		StringBuilder list = new StringBuilder();
		for (String friend : account.friends)
			list.append(list.length() == 0 ? "" : ",").append("{\"onlineId\":\"").append(friend).append("\"}");
		json(exchange, 200, "{\"friendList\":[" + list + "],\"totalResults\":" + account.friends.size() + "}");
	}

	private static Account account(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		String user = header != null && header.startsWith("Bearer ") ? AccountNetwork.userOf(header.substring(7)) : null;
		return user == null ? null : accounts.get(user);
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		json(exchange, 401, "{\"error\":{\"code\":2105858,\"message\":\"Invalid access token\"}}");
	}

	private static void json(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
