package com.draratro.snei.np.android.sso.share.oauth.versa;

import android.net.Uri;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.share.net.http.NpByteArrayEntity;
import com.draratro.snei.np.android.sso.share.net.http.NpClientProtocolException;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpClient;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpRequest;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponseHandler;
import com.draratro.snei.np.android.sso.share.net.http.methods.NpHttpDelete;
import com.draratro.snei.np.android.sso.share.net.http.methods.NpHttpGet;
import com.draratro.snei.np.android.sso.share.net.http.methods.NpHttpPost;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthClientInfo;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthToken;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaNetworkException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * The URLs and calls of the account network's OAuth server. Every URL is built from the session
 * id, the name of the account network: https://auth.&lt;session id&gt;.api.example/.
 */
public final class VersaUtils {

	public static final String USER_AGENT = "NpSsoClient";

	private VersaUtils() {
	}

	public static Uri getRootUri(String sessionId) {
		return Uri.parse("https://auth." + sessionId + ".api.example/");
	}

	public static Uri getAuthorizationUri(String sessionId) {
		return getRootUri(sessionId).buildUpon().appendEncodedPath("oauth/authorize").build();
	}

	public static Uri getTokenUri(String sessionId) {
		return getRootUri(sessionId).buildUpon().appendEncodedPath("oauth/token").build();
	}

	public static Uri createAuthorizationUri(String sessionId, String responseType, OAuthClientInfo clientInfo,
			VersaOAuthClientOption option, String state) {
		return authorizationUri(sessionId, responseType, clientInfo, option, state).build();
	}

	/**
	 * The sign-in page is shown even when the user is signed in.
	 */
	public static Uri createAuthorizationPromptUri(String sessionId, String responseType, OAuthClientInfo clientInfo,
			VersaOAuthClientOption option, String state) {
		return authorizationUri(sessionId, responseType, clientInfo, option, state)
				.appendQueryParameter("prompt", "always").build();
	}

	/**
	 * The sign-in page for another user, opened for the sign-in client, then the authorization.
	 */
	public static Uri createSignInAsAnotherUserUri(String sessionId, String signInClientId, String responseType,
			OAuthClientInfo clientInfo, VersaOAuthClientOption option, String state) {
		return authorizationUri(sessionId, responseType, clientInfo, option, state)
				.appendQueryParameter("prompt", "login").appendQueryParameter("signin_client_id", signInClientId).build();
	}

	public static Uri createSignOutUri(String sessionId, OAuthClientInfo clientInfo, VersaOAuthClientOption option,
			String state) {
		Uri.Builder builder = getRootUri(sessionId).buildUpon().appendEncodedPath("oauth/signout");
		appendIfSet(builder, "client_id", clientInfo.getClientId());
		appendIfSet(builder, "redirect_uri", clientInfo.getRedirectUri());
		appendIfSet(builder, "state", state);
		appendIfSet(builder, "duid", option.getDuid());
		return builder.build();
	}

	public static OAuthToken retrieveTokenByGrantCode(String sessionId, OAuthClientInfo clientInfo,
			VersaOAuthClientOption option, String code, SSLSocketFactory sslSocketFactory) throws VersaException {
		Uri.Builder form = tokenForm(clientInfo, option, "authorization_code");
		form.appendQueryParameter("code", code);
		form.appendQueryParameter("redirect_uri", clientInfo.getRedirectUri());
		return post(getTokenUri(sessionId), form, null, new VersaAuthTokenResponseHandler(redirectUri(clientInfo)), sslSocketFactory);
	}

	public static OAuthToken retrieveTokenByRefreshToken(String sessionId, OAuthClientInfo clientInfo,
			VersaOAuthClientOption option, String refreshToken, SSLSocketFactory sslSocketFactory) throws VersaException {
		Uri.Builder form = tokenForm(clientInfo, option, "refresh_token");
		form.appendQueryParameter("refresh_token", refreshToken);
		return post(getTokenUri(sessionId), form, null, new VersaAuthTokenResponseHandler(redirectUri(clientInfo)), sslSocketFactory);
	}

	/**
	 * A token for the user whose sign-in cookie is given.
	 */
	public static OAuthToken retrieveTokenByGrantSsoCookie(String sessionId, OAuthClientInfo clientInfo,
			VersaOAuthClientOption option, String cookie, SSLSocketFactory sslSocketFactory) throws VersaException {
		Uri.Builder form = tokenForm(clientInfo, option, "sso_cookie");
		return post(getTokenUri(sessionId), form, cookie, new VersaAuthTokenResponseHandler(redirectUri(clientInfo)), sslSocketFactory);
	}

	/**
	 * An authorization code for the user whose sign-in cookie is given, without a page
	 * (prompt=none: without a valid cookie the server refuses).
	 */
	public static String retrieveAuthCodeByCookie(String sessionId, OAuthClientInfo clientInfo,
			VersaOAuthClientOption option, String cookie, SSLSocketFactory sslSocketFactory) throws VersaException {
		NpHttpGet request = new NpHttpGet(authorizationUri(sessionId, "code", clientInfo, option, null)
				.appendQueryParameter("prompt", "none").build().toString());
		request.addHeader("Cookie", cookie);
		return execute(request, new VersaAuthCodeResponseHandler(redirectUri(clientInfo)), sslSocketFactory);
	}

	public static void revokeCookie(String sessionId, OAuthClientInfo clientInfo, String cookie,
			SSLSocketFactory sslSocketFactory) throws VersaException {
		NpHttpDelete request = new NpHttpDelete(getRootUri(sessionId).buildUpon().appendEncodedPath("oauth/cookie").build().toString());
		request.addHeader("Cookie", cookie);
		execute(request, new VersaRevokeCookieResponseHandler(redirectUri(clientInfo)), sslSocketFactory);
	}

	/**
	 * Checks the access token with the server; the digest is the SHA-256 of the account id, in hex.
	 */
	public static VersaCheckTokenData verifyAccessToken(String sessionId, OAuthClientInfo clientInfo, String accessToken)
			throws VersaException, NoSuchAlgorithmException {
		NpHttpGet request = new NpHttpGet(getRootUri(sessionId).buildUpon().appendEncodedPath("oauth/token/check").build().toString());
		request.addHeader("Authorization", "Bearer " + accessToken);
		VersaCheckTokenData data = (VersaCheckTokenData) execute(request,
				new VersaAccessTokenVerificationResponseHandler(redirectUri(clientInfo)), null);
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.aid.getBytes(StandardCharsets.UTF_8));
		StringBuilder digest = new StringBuilder();
		for (byte b : hash) {
			digest.append(String.format("%02x", b & 0xff));
		}
		data.digest = digest.toString();
		return data;
	}

	public static Uri.Builder authorizationUri(String sessionId, String responseType, OAuthClientInfo clientInfo,
			VersaOAuthClientOption option, String state) {
		Uri.Builder builder = getAuthorizationUri(sessionId).buildUpon();
		appendIfSet(builder, "response_type", responseType);
		appendIfSet(builder, "client_id", clientInfo.getClientId());
		appendIfSet(builder, "redirect_uri", clientInfo.getRedirectUri());
		appendIfSet(builder, "scope", clientInfo.getScope());
		appendIfSet(builder, "state", state);
		appendIfSet(builder, "service_entity", option.getServiceEntity());
		appendIfSet(builder, "duid", option.getDuid());
		for (Map.Entry<String, String> extra : option.getAuthorizationQueryExtras().entrySet()) {
			builder.appendQueryParameter(extra.getKey(), extra.getValue());
		}
		return builder;
	}

	public static Uri.Builder tokenForm(OAuthClientInfo clientInfo, VersaOAuthClientOption option, String grantType) {
		Uri.Builder form = new Uri.Builder();
		form.appendQueryParameter("grant_type", grantType);
		appendIfSet(form, "client_id", clientInfo.getClientId());
		appendIfSet(form, "client_secret", clientInfo.getClientSecret());
		appendIfSet(form, "scope", clientInfo.getScope());
		appendIfSet(form, "service_entity", option.getServiceEntity());
		appendIfSet(form, "duid", option.getDuid());
		for (Map.Entry<String, String> extra : option.getTokenQueryExtras().entrySet()) {
			form.appendQueryParameter(extra.getKey(), extra.getValue());
		}
		return form;
	}

	public static void appendIfSet(Uri.Builder builder, String name, String value) {
		if (!TextUtils.isEmpty(value)) {
			builder.appendQueryParameter(name, value);
		}
	}

	public static Uri redirectUri(OAuthClientInfo clientInfo) {
		return clientInfo.getRedirectUri() != null ? Uri.parse(clientInfo.getRedirectUri()) : null;
	}

	public static <T> T post(Uri uri, Uri.Builder form, String cookie, NpHttpResponseHandler<T> handler,
			SSLSocketFactory sslSocketFactory) throws VersaException {
		NpHttpPost request = new NpHttpPost(uri.toString());
		request.setEntity(new NpByteArrayEntity(form.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8),
				"application/x-www-form-urlencoded"));
		if (cookie != null) {
			request.addHeader("Cookie", cookie);
		}
		return execute(request, handler, sslSocketFactory);
	}

	/**
	 * Sends the request without following redirects, which the handlers read themselves. A
	 * handler's VersaException comes out as it is; other failures are network errors.
	 */
	public static <T> T execute(NpHttpRequest request, NpHttpResponseHandler<T> handler, SSLSocketFactory sslSocketFactory)
			throws VersaException {
		NpHttpClient client = NpHttpClient.newInstance(USER_AGENT);
		client.setFollowRedirects(false);
		if (sslSocketFactory != null) {
			client.setSSLSocketFactory(sslSocketFactory);
		}
		try {
			return client.execute(request, handler);
		} catch (NpClientProtocolException e) {
			if (e.getCause() instanceof VersaException) {
				throw (VersaException) e.getCause();
			}
			throw new VersaNetworkException(e);
		} catch (IOException e) {
			throw new VersaNetworkException(e);
		} finally {
			client.close();
		}
	}
}
