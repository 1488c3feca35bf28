// Stand-in for the Xbox SmartGlass SDK (com.microsoft.xbox.smartglass, not served by a registry); see SGPlatform.
package com.microsoft.xbox.smartglass;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the signed-in user's ticket and issues a token for each audience. */
public class TokenManager {
	private final List<TokenManagerListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<String, Token> tokens = new HashMap<>();
	private String sandboxId;
	private AuthInfo authInfo;
	private String userHash;
	private long xuid;

	public void setSandboxId(String sandboxId) {
		this.sandboxId = sandboxId;
	}

	public void addListener(TokenManagerListener listener) {
		listeners.add(listener);
	}

	public void removeListener(TokenManagerListener listener) {
		listeners.remove(listener);
	}

	public synchronized AuthInfo getAuthInfo() {
		return authInfo;
	}

	public synchronized TokenResult getToken(String audienceUri, boolean forceRefresh, final TokenListener listener) {
		if (authInfo == null) {
			SGPlatform.post(() -> listener.onTokenReceived(new SGResult(SGResult.NOT_SIGNED_IN), null));
			return new TokenResult(false);
		}
		Token token = tokens.get(audienceUri);
		if (token == null || forceRefresh) {
			token = new Token();
			token.audienceUri = audienceUri;
			token.userHash = userHash;
			token.xuid = xuid;
			token.authorization = "XBL3.0 x=" + userHash + ";" + SGPlatform.random(24);
			tokens.put(audienceUri, token);
		}
		final Token issued = token;
		SGPlatform.post(() -> listener.onTokenReceived(new SGResult(SGResult.OK), issued));
		return new TokenResult(true);
	}

	/** Called by the sign-in view: a new user with a fresh ticket, or none (clientId null). */
	public synchronized void signIn(String clientId, String policy) {
		tokens.clear();
		if (clientId == null) {
			authInfo = null;
			return;
		}
		authInfo = new AuthInfo();
		authInfo.authTicket = SGPlatform.random(32);
		authInfo.refreshToken = SGPlatform.random(32);
		authInfo.clientId = clientId;
		authInfo.policy = policy;
		authInfo.sandboxId = sandboxId;
		userHash = SGPlatform.random(8);
		xuid = Long.parseLong(SGPlatform.random(6), 16);
	}

	synchronized String userHash() {
		return userHash;
	}
}
