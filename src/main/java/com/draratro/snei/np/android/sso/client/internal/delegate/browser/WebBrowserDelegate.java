/*
 * Runs the web-browser single sign-on flows. Authorize, interactive login, login as another user
 * and sign-out each build a Versa URI and submit an anonymous AuthOperation. Its prepare checks
 * state and arguments, its execute opens the browser activity and turns the reply bundle into an
 * auth code or tokens, and its complete and recover turn results and errors into Bundle or Boolean
 * replies. Token flows exchange the code, verify the access token, set the account name to the
 * verified digest and store the refresh token under it. Every store accessor here returns the same
 * base token store, and the static helpers only forward to instance or base methods.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.BrowserActivity;
import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.attributes.AttributeRegistry;
import com.draratro.snei.np.android.sso.client.internal.crypto.SsoSessionStore;
import com.draratro.snei.np.android.sso.client.internal.delegate.BaseSsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegateSpec;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateHolder;
import com.draratro.snei.np.android.sso.client.internal.util.ExceptionBundles;
import com.draratro.snei.np.android.sso.client.internal.util.InvalidationTracker;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCodeSpec;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthClientInfo;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthResponseParser;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthResponseParserUtils;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthToken;
import com.draratro.snei.np.android.sso.share.oauth.exception.AccountWebAppException;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;
import com.draratro.snei.np.android.sso.share.oauth.versa.VersaCheckTokenData;
import com.draratro.snei.np.android.sso.share.oauth.versa.VersaOAuthClientOption;
import com.draratro.snei.np.android.sso.share.oauth.versa.VersaUtils;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

public class WebBrowserDelegate extends BaseSsoDelegate {
	/**
	 * Resolved through the base delegate's activity map and set once in the constructor;
	 * getActivityClass hands it to every launchBrowser call.
	 */
	public final Class<? extends Activity> browserActivityClass;

	public WebBrowserDelegate(Context context, List<SsoDelegateSpec> delegateConfiguration, int delegateIndex,
			DelegateCallback callback) {
		super(context, delegateConfiguration, delegateIndex, callback);
		browserActivityClass = getActivityMap().getDependentActivity(BrowserActivity.class);
		// Construction fails here, not at first sign-in, if no class is mapped for
		// BrowserActivity, so every built instance holds a non-null browserActivityClass.
		if (browserActivityClass == null) {
			throw new IllegalStateException("BrowserActivity is not found.");
		}
	}

	public final Class<? extends Activity> getBrowserActivityClass() {
		return browserActivityClass;
	}

	@Override
	public SsoType getSsoType() {
		return SsoType.WEB_BROWSER;
	}

	@Override
	public boolean changeAccount(final String toAccount) {
		return super.changeAccount(toAccount);
	}

	@Override
	public String getSessionId() {
		return super.getSessionId();
	}

	@Override
	public AccountManagerFuture<Bundle> authorize(final Activity activity, final String clientId, final String clientSecret, final String scopes,
			final String serviceEntityId, final Bundle optionalParams, AccountManagerCallback<Bundle> callback,
			Handler handler, final boolean forcePrompt) throws InvalidInstanceException, UnsupportedOperationException {

		// Checked before any URI is built or operation submitted, so an invalidated delegate is
		// rejected synchronously before any work is queued.
		checkNotInvalidated();

		final String sessionId = getSessionId();
		// Here the client id fills the first slot and the second is null, unlike login and
		// loginInteractive which pass developerId and clientId; prepare checks this info with
		// isValidForAuthorize rather than isValid.
		final OAuthClientInfo clientInfo = new OAuthClientInfo(clientId, null, scopes, clientSecret);

		final VersaOAuthClientOption clientOption = new VersaOAuthClientOption();
		clientOption.setServiceEntity(serviceEntityId);
		// The account value is resolved from optionalParams now, and the same bundle is also
		// attached as query extras.
		clientOption.setDuid(resolveAccount(optionalParams));
		clientOption.setQueryExtras(optionalParams);

		// forcePrompt picks the prompt variant of the authorization URI; both ask for response
		// type code and pass the delegate's hash code as a decimal string, since this here is the
		// delegate, not the operation.
		final Uri uriToLoad =
				!forcePrompt ? VersaUtils.createAuthorizationUri(sessionId, "code",
						clientInfo, clientOption, Integer.toString(this.hashCode())) : VersaUtils.createAuthorizationPromptUri(sessionId,
						"code", clientInfo, clientOption, Integer.toString(this.hashCode()));

		return submit(new AuthOperation(getContext(), callback, resolveHandler(handler)) {
			@Override
			public Object complete(DelegateStateHolder stateHolder, Object result) {
				Bundle bundle = (Bundle) result;
				return handleSuccess(stateHolder, bundle);
			}

			@Override
			public Object recover(DelegateStateHolder stateHolder, Exception exception) throws Exception {
				return handleFailure(stateHolder, exception);
			}

			@Override
			public Object execute(DelegateStateHolder stateHolder) throws OperationCanceledException, NpamException {
				return runAuthorize(stateHolder);
			}

			@Override
			public void prepare(DelegateStateHolder stateHolder) throws IllegalStateException, NpamException {
				InvalidationTracker.getInstance().refresh();

				// State validation
				switch (stateHolder.getState()) {
				// Invalidated and Disposed reject the call with an IllegalStateException carrying
				// the state name; SignedOut, SignedIn and any other state go on to the argument
				// checks.
				case Invalidated:
				case Disposed:
					throw new IllegalStateException(stateHolder.getState().name());
				case SignedOut:
				case SignedIn:
					break;
				default:
					break;
				}

				// Argument validation
				if (!clientInfo.isValidForAuthorize()) {
					throw new IllegalArgumentException();
				}
				if (TextUtils.isEmpty(serviceEntityId)) {
					throw new IllegalArgumentException();
				}
			}

			// No token exchange happens here: the auth code from the browser reply is returned as
			// the authtoken value, and handleSuccess returns the bundle as is, so the delegate
			// state is left unchanged.
			public Bundle runAuthorize(DelegateStateHolder stateHolder) throws OperationCanceledException, NpamException {
				Bundle intent = null;
				Activity authActivity = activity;
				// A null activity is only caught while executing, so it reaches recover and
				// handleFailure like any other NpamReasonCodeException.
				if (null == authActivity) {
					throw new NpamReasonCodeException(-2131755004);
				}
				// The bundle returned by launchBrowser may be null, in which case extractAuthCode
				// throws OperationCanceledException.
				intent = launchBrowser(authActivity, getActivityClass(WebBrowserDelegate.this), uriToLoad);
				final String authCode = extractAuthCode(intent);
				return createAuthResultBundle(authCode);
			}

			public Bundle handleFailure(DelegateStateHolder stateHolder, Exception exception) throws Exception {
				// The error bundle may carry a VIEW intent for uriToLoad so the caller can reopen
				// the same authorization page; see handleAuthError.
				return buildErrorResult(stateHolder, exception, uriToLoad);
			}

			public Bundle handleSuccess(DelegateStateHolder stateHolder, Bundle result) {
				return result;
			}
		});
	}

	@Override
	public AccountManagerFuture<Bundle> loginInteractive(final boolean bypassesCachedCredential, final Activity activity, final String developerId,
			final String clientId, final String clientSecret, final String scopes, final String serviceEntityId,
			final Bundle optionalParams, AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException {
		checkNotInvalidated();

		final String sessionId = getSessionId();
		// As in login, the developer id fills the first slot and the client id the second, so
		// prepare checks isValid.
		final OAuthClientInfo clientInfo = new OAuthClientInfo(developerId, clientId, scopes, clientSecret);

		final VersaOAuthClientOption clientOption = new VersaOAuthClientOption();
		clientOption.setServiceEntity(serviceEntityId);
		clientOption.setDuid(resolveAccount(optionalParams));
		clientOption.setQueryExtras(optionalParams);

		// Interactive login always uses the plain authorization URI; there is no forced-prompt
		// variant.
		final Uri uriToLoad =
				VersaUtils.createAuthorizationUri(sessionId, "code", clientInfo, clientOption,
						Integer.toString(this.hashCode()));

		return submit(new AuthOperation(getContext(), callback, resolveHandler(handler)) {
			@Override
			public Object complete(DelegateStateHolder stateHolder, Object result) {
				Bundle bundle = (Bundle) result;
				return handleSuccess(stateHolder, bundle);
			}

			@Override
			public Object recover(DelegateStateHolder stateHolder, Exception exception) throws Exception {
				return handleFailure(stateHolder, exception);
			}

			@Override
			public Object execute(DelegateStateHolder stateHolder) throws OperationCanceledException, NpamException {
				return runInteractiveLogin(stateHolder);
			}

			@Override
			public void prepare(DelegateStateHolder stateHolder) throws IllegalStateException, NpamException {
				InvalidationTracker.getInstance().refresh();

				// State validation
				switch (stateHolder.getState()) {
				// Same state gate as authorize, but with no default branch; unlisted states fall
				// through to the argument checks.
				case Invalidated:
				case Disposed:
					throw new IllegalStateException(stateHolder.getState().name());
				case SignedOut:
				case SignedIn:
					break;
				}

				// Argument validation
				if (!clientInfo.isValid()) {
					throw new IllegalArgumentException();
				}

				if (TextUtils.isEmpty(serviceEntityId)) {
					throw new IllegalArgumentException();
				}
			}

			// Tries the cached refresh token first and opens the browser only when that yields no
			// token. Example: with bypassesCachedCredential false and a stored refresh token, a
			// successful refresh skips the browser; with an empty stored token, or a refresh
			// failure whose reason code asks for an intent, checkTokenResult stays null and the
			// browser flow runs.
			public Bundle runInteractiveLogin(DelegateStateHolder stateHolder) throws OperationCanceledException, NpamException {
				final OAuthToken token;
				OAuthToken checkTokenResult = null;
				if (!bypassesCachedCredential) {
					// The account id is looked up by session id and then used with the developer
					// id, client secret and service entity to load the stored refresh token from
					// the same token store.
					String accountId = getTokenStore(WebBrowserDelegate.this).getSecretFor(sessionId);
					final String refreshToken =
							getAccountStore(WebBrowserDelegate.this).load(sessionId, accountId, developerId, clientSecret, serviceEntityId);
					final SSLSocketFactory sslFactory = getSslFactory(sessionId);

					try {
						// An empty refresh token skips the network call and leaves
						// checkTokenResult null.
						checkTokenResult =
								!TextUtils.isEmpty(refreshToken) ? VersaUtils.retrieveTokenByRefreshToken(sessionId, clientInfo, clientOption,
										refreshToken, sslFactory) : null;
					} catch (VersaException exception) {
						// Only VersaExceptions whose reason code spec says to return an intent
						// fall back to the browser; any other, including one whose spec lookup
						// throws, is rethrown and goes to recover.
						if (!isIntentRequiredFor(exception)) {
							throw exception;
						}
						checkTokenResult = null;
					}
				}

				if (null == checkTokenResult) {
					Activity authActivity = activity;
					// The activity is needed only on the browser path, so a null activity is
					// accepted as long as the cached refresh succeeds.
					if (null == authActivity) {
						throw new NpamReasonCodeException(-2131755004);
					}

					final Bundle intent = launchBrowser(authActivity, getActivityClass(WebBrowserDelegate.this), uriToLoad);
					final String authCode = extractAuthCode(intent);
					final SSLSocketFactory sslFactory = getSslFactory(sessionId);

					// The browser's auth code is exchanged for tokens over the socket factory
					// picked for this session's host.
					checkTokenResult = VersaUtils.retrieveTokenByGrantCode(sessionId, clientInfo, clientOption, authCode, sslFactory);
				}

				token = checkTokenResult;
				VersaCheckTokenData validationInfo = null;
				try {
					// The access token is verified before anything is stored; a
					// NoSuchAlgorithmException becomes an NpamReasonCodeException that keeps the
					// cause.
					validationInfo = VersaUtils.verifyAccessToken(sessionId, clientInfo, token.accessToken);
				} catch (NoSuchAlgorithmException e) {
					throw new NpamReasonCodeException(-2146566143, e);
				}
				// The account name becomes the verified digest, and the refresh token is saved
				// under that digest, not under the account id used for loading above.
				setDigest(WebBrowserDelegate.this, validationInfo.digest);

				getRefreshTokenStore(WebBrowserDelegate.this).save(sessionId, validationInfo.digest, developerId, clientSecret, serviceEntityId,
						token.refreshToken);
				return createResultBundle(WebBrowserDelegate.this, token, validationInfo);
			}

			public Bundle handleSuccess(DelegateStateHolder stateHolder, Bundle result) {
				// Only a true booleanResult flag moves the state to SignedIn; buildResultBundle
				// always sets it true, so every token result from runInteractiveLogin signs in.
				if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {
					stateHolder.setState(DelegateStateId.SignedIn, null);
				}
				return result;
			}

			public Bundle handleFailure(DelegateStateHolder stateHolder, Exception exception) throws Exception {
				return buildErrorResult(stateHolder, exception, uriToLoad);
			}
		});
	}

	@Override
	public AccountManagerFuture<Bundle> login(final Activity activity, final String developerId, final String clientId, final String clientSecret,
			final String scopes, final String serviceEntityId, final Bundle optionalParams, AccountManagerCallback<Bundle> callback,
			Handler handler) throws InvalidInstanceException {

		checkNotInvalidated();

		final String sessionId = getSessionId();
		final OAuthClientInfo clientInfo = new OAuthClientInfo(developerId, clientId, scopes, clientSecret);

		final VersaOAuthClientOption clientOption = new VersaOAuthClientOption();
		clientOption.setServiceEntity(serviceEntityId);
		clientOption.setDuid(resolveAccount(optionalParams));
		clientOption.setQueryExtras(optionalParams);

		// Builds the sign-in-as-another-user URI, passing a fixed client id string as the second
		// argument alongside the client info.
		final Uri uriToLoad =
				VersaUtils.createSignInAsAnotherUserUri(sessionId, "YOUR_SIGN_IN_CLIENT_ID", "code", clientInfo, clientOption,
						Integer.toString(this.hashCode()));

		return submit(new AuthOperation(getContext(), callback, resolveHandler(handler)) {
			@Override
			public Object complete(DelegateStateHolder stateHolder, Object result) {
				Bundle bundle = (Bundle) result;
				return handleSuccess(stateHolder, bundle);
			}

			@Override
			public Object recover(DelegateStateHolder stateHolder, Exception exception) throws Exception {
				return handleFailure(stateHolder, exception);
			}

			@Override
			public Object execute(DelegateStateHolder stateHolder) throws OperationCanceledException, NpamException {
				return runLogin(stateHolder);
			}

			@Override
			public void prepare(DelegateStateHolder stateHolder) throws IllegalStateException, NpamException {
				InvalidationTracker.getInstance().refresh();

				// State validation
				switch (stateHolder.getState()) {
				case Invalidated:
				case Disposed:
					throw new IllegalStateException(stateHolder.getState().name());
				case SignedOut:
				case SignedIn:
					break;
				}

				// Argument validation
				if (!clientInfo.isValid()) {
					throw new IllegalArgumentException();
				}
				if (TextUtils.isEmpty(serviceEntityId)) {
					throw new IllegalArgumentException();
				}
				// A null activity is rejected here in prepare, before execute, whereas authorize
				// and loginInteractive check it only when the browser is about to open.
				if (null == activity) {
					throw new NpamReasonCodeException(-2131755004);
				}
			}

			// Always opens the browser and never tries a cached refresh token, then runs the same
			// exchange, verify and save steps as loginInteractive.
			public Bundle runLogin(DelegateStateHolder stateHolder) throws OperationCanceledException, NpamException {
				final Bundle intent = launchBrowser(activity, getActivityClass(WebBrowserDelegate.this), uriToLoad);
				final String authCode = extractAuthCode(intent);
				final SSLSocketFactory sslFactory = getSslFactory(sessionId);

				final OAuthToken token = VersaUtils.retrieveTokenByGrantCode(sessionId, clientInfo, clientOption, authCode, sslFactory);
				VersaCheckTokenData validationInfo = null;
				try {
					validationInfo = VersaUtils.verifyAccessToken(sessionId, clientInfo, token.accessToken);
				} catch (NoSuchAlgorithmException e) {
					throw new NpamReasonCodeException(-2146566143, e);
				}
				// setUserIdFor and setDigest both call setAccountName, so as in loginInteractive
				// the account name ends up as the verified digest.
				setUserIdFor(WebBrowserDelegate.this, validationInfo.digest);

				getCredentialStore(WebBrowserDelegate.this).save(sessionId, validationInfo.digest, developerId, clientSecret, serviceEntityId,
						token.refreshToken);
				return createResultBundle(WebBrowserDelegate.this, token, validationInfo);
			}

			public Bundle handleSuccess(DelegateStateHolder stateHolder, Bundle result) {
				if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {
					stateHolder.setState(DelegateStateId.SignedIn, null);
				}
				return result;
			}

			public Bundle handleFailure(DelegateStateHolder stateHolder, Exception exception) throws Exception {
				return buildErrorResult(stateHolder, exception, uriToLoad);
			}
		});
	}

	@Override
	public AccountManagerFuture<Boolean> verifyAccount(final Activity activity, final String crossAppId, final String notificationUri,
			AccountManagerCallback<Boolean> callback, Handler handler) throws InvalidInstanceException {

		checkNotInvalidated();

		final String sessionId = getSessionId();

		return submit(new AuthOperation(getContext(), callback, resolveHandler(handler)) {
			@Override
			public Object complete(DelegateStateHolder stateHolder, Object result) {
				Boolean flag = (Boolean) result;
				return handleSuccess(stateHolder, flag);
			}

			@Override
			public Object recover(DelegateStateHolder stateHolder, Exception exception) throws Exception {
				return handleFailure(stateHolder, exception);
			}

			@Override
			public Object execute(DelegateStateHolder stateHolder) throws OperationCanceledException, NpamException {
				// Execute performs the browser sign-out below, not a check of the account.
				return runSignOut(stateHolder);
			}

			@Override
			public void prepare(DelegateStateHolder stateHolder) throws IllegalStateException, NpamException {

				InvalidationTracker.getInstance().refresh();

				// State validation
				switch (stateHolder.getState()) {
				case Invalidated:
				case Disposed:
					throw new IllegalStateException(stateHolder.getState().name());
				case SignedOut:
				case SignedIn:
					break;
				}

				// Argument validation
				if (TextUtils.isEmpty(crossAppId) || TextUtils.isEmpty(notificationUri)) {
					// Both crossAppId and notificationUri must be non-empty; they become the first
					// and third arguments of the sign-out client info.
					throw new IllegalArgumentException();
				}
			}

			// Returns false without opening anything when no account name is stored. Otherwise it
			// needs an activity, builds the sign-out URI, and returns true once launchBrowser
			// returns, ignoring its reply.
			public Boolean runSignOut(DelegateStateHolder stateHolder) throws OperationCanceledException, NpamException {
				final String userId = getUserIdentifier(WebBrowserDelegate.this);
				if (!TextUtils.isEmpty(userId)) {
					Activity authActivity = activity;
					if (null == authActivity) {
						throw new NpamReasonCodeException(-2131755004);
					}

					final OAuthClientInfo clientInfo = new OAuthClientInfo(crossAppId, null, notificationUri, null);
					final VersaOAuthClientOption clientOption = new VersaOAuthClientOption();
					// The device-id option comes from the delegate's default account, not from the
					// caller's parameters.
					clientOption.setDuid(WebBrowserDelegate.this.getDefaultAccount());

					// Inside the anonymous operation this is the AuthOperation instance, so its
					// hash code, not the delegate's, is passed as the last URI argument.
					final Uri uriToLoad = VersaUtils.createSignOutUri(sessionId, clientInfo, clientOption, Integer.toString(this.hashCode()));
					launchBrowser(authActivity, getActivityClass(WebBrowserDelegate.this), uriToLoad);
					return true;
				}
				return false;
			}

			public Boolean handleSuccess(DelegateStateHolder stateHolder, Boolean result) {
				// Runs for both true and false results: the account name is set to null, the token
				// store is cleared and the state becomes SignedOut even when no browser was
				// opened.
				updateAccountName(WebBrowserDelegate.this, null);
				getPrefsStore(WebBrowserDelegate.this).clear();
				stateHolder.setState(DelegateStateId.SignedOut, null);
				return result;
			}

			public Boolean handleFailure(DelegateStateHolder stateHolder, Exception exception) throws Exception {
				// Only when isStarted() is true is local data cleared and the state set to
				// SignedOut; an NpamException then yields false and any other exception is
				// rethrown. When isStarted() is false every exception yields false with no state
				// change.
				if (isStarted()) {
					resetDigest(WebBrowserDelegate.this, null);
					getCacheStore(WebBrowserDelegate.this).clear();
					stateHolder.setState(DelegateStateId.SignedOut, null);
					if (exception instanceof NpamException) {
						return false; // No failure for NpamException
					}
					throw exception;
				}
				return false;
			}
		});
	}

	/**
	 * Turns the browser reply bundle into an authorization code. The string under key MPc is
	 * parsed as a URI and passed with 302 to verifyFromAccountWebApp; a missing or empty code, or
	 * a parser failure, becomes VersaProtocolException(302, 2). Server and web-app errors are
	 * mapped to a reason code, and those that CommonReasonCode treats as a user cancel are
	 * rethrown as OperationCanceledException.
	 */
	public static String extractAuthCode(final Bundle intent) throws OperationCanceledException, NpamException {
		try {
			// A null reply bundle is reported as a cancel, not as an error.
			if (null == intent) {
				throw new OperationCanceledException();
			}

			final OAuthResponseParser parser = OAuthResponseParserUtils.newParser(Uri.parse(intent.getString("MPc")));
			OAuthResponseParserUtils.verifyFromAccountWebApp(parser, 302);
			try {
				final String result = parser.getCode();
				if (TextUtils.isEmpty(result)) {
					throw new VersaProtocolException(302, 2);
				}
				return result;
			} catch (OAuthResponseParserException e) {
				throw new VersaProtocolException(302, 2, e);
			}
		} catch (VersaServerException exception) {
			// The server error code is combined with a fixed base by makeReasonCode; the result
			// only drives the cancel check, and otherwise the original exception is rethrown.
			final int reasonCode = CommonReasonCode.makeReasonCode(-2147287040, exception.getErrorCode());
			if (CommonReasonCode.isUserCancel(reasonCode)) {
				throw new OperationCanceledException();
			}
			throw exception;
		} catch (AccountWebAppException exception) {
			// Same mapping as above, with a different base and the web app's own error code.
			final int reasonCode =
					CommonReasonCode.makeReasonCode(-2146238464, exception.getPdrErrorCode());
			if (CommonReasonCode.isUserCancel(reasonCode)) {
				throw new OperationCanceledException();
			}
			throw exception;
		}
	}

	/**
	 * Wraps only the authorization code, so authorize replies carry no access token, expiry or
	 * account name.
	 */
	public static Bundle createAuthResultBundle(String authCode) {
		return createAuthtokenBundle(authCode);
	}

	public static Bundle createResultBundle(WebBrowserDelegate delegate, OAuthToken token, VersaCheckTokenData validationInfo) {
		return delegate.buildResultBundle(token, validationInfo);
	}

	public static SSLSocketFactory getSslFactory(final String sessionId) {
		return getSslSocketFactory(sessionId);
	}

	public static boolean isIntentRequiredFor(VersaException exception) {
		return checkIntentRequired(exception);
	}

	public static Bundle buildErrorResult(DelegateStateHolder stateHolder, Exception exception, Uri uriToLoad) throws Exception {
		return handleAuthError(stateHolder, exception, uriToLoad);

	}

	/**
	 * setUserIdFor, setDigest, updateAccountName and resetDigest all forward to setAccountName;
	 * the sign-out paths pass null.
	 */
	public static void setUserIdFor(WebBrowserDelegate delegate, final String digest) {
		delegate.setAccountName(digest);
	}

	public static Class<? extends Activity> getActivityClass(WebBrowserDelegate delegate) {
		return delegate.getBrowserActivityClass();
	}

	public static void setDigest(WebBrowserDelegate delegate, final String digest) {
		delegate.setAccountName(digest);
	}

	public static void updateAccountName(WebBrowserDelegate delegate, final String digest) {
		delegate.setAccountName(digest);
	}

	public static void resetDigest(WebBrowserDelegate delegate, final String digest) {
		delegate.setAccountName(digest);
	}

	public static String getUserIdentifier(WebBrowserDelegate delegate) {
		return delegate.getAccountName();
	}

	public static SsoSessionStore getTokenStore(WebBrowserDelegate delegate) {
		return delegate.getTokenStore();
	}

	/**
	 * getAccountStore, getRefreshTokenStore, getCredentialStore, getPrefsStore and getCacheStore
	 * all return delegate.getTokenStore(), so a clear through the prefs or cache accessor acts on
	 * the store refresh tokens are loaded from.
	 */
	public static SsoSessionStore getAccountStore(WebBrowserDelegate delegate) {
		return delegate.getTokenStore();
	}

	public static SsoSessionStore getRefreshTokenStore(WebBrowserDelegate delegate) {
		return delegate.getTokenStore();
	}

	public static SsoSessionStore getCredentialStore(WebBrowserDelegate delegate) {
		return delegate.getTokenStore();
	}

	public static SsoSessionStore getPrefsStore(WebBrowserDelegate delegate) {
		return delegate.getTokenStore();
	}

	public static SsoSessionStore getCacheStore(WebBrowserDelegate delegate) {
		return delegate.getTokenStore();
	}

	// The socket factory is chosen by the host of the session's root URI.
	public static SSLSocketFactory getSslSocketFactory(final String sessionId) {
		return AttributeRegistry.getInstance().getSSLSocketFactory(VersaUtils.getRootUri(sessionId).getHost());
	}

	/**
	 * booleanResult, authAccount, accountType and authtoken are the values of AccountManager's
	 * KEY_BOOLEAN_RESULT, KEY_ACCOUNT_NAME, KEY_ACCOUNT_TYPE and KEY_AUTHTOKEN. The account name
	 * is the verified name, while expiry, token type, optional id token and digest go under the
	 * short keys.
	 */
	public final Bundle buildResultBundle(OAuthToken token, VersaCheckTokenData validationInfo) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("booleanResult", true);
		bundle.putString("authAccount", validationInfo.name);
		bundle.putString("accountType", "com.draratro.snei.np.android.account");
		bundle.putString("authtoken", token.accessToken);
		bundle.putLong("SRQ", token.expiresAbsolute);
		bundle.putString("dfg", token.tokenType);
		// The id token is added only when non-empty, so readers must allow that key to be absent.
		if (!TextUtils.isEmpty(token.idToken)) {
			bundle.putString("V4e", token.idToken);
		}
		bundle.putString("pl1", validationInfo.digest);
		return bundle;
	}

	public static Bundle createAuthtokenBundle(String authCode) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("booleanResult", true);
		bundle.putString("authtoken", authCode);
		return bundle;
	}

	/**
	 * Reads the reason code from the exception's bundle form and asks its spec whether an intent
	 * should be returned; any failure in conversion or lookup counts as false.
	 */
	public static boolean checkIntentRequired(VersaException exception) {
		try {
			return CommonReasonCodeSpec.lookupReasonCodeSpec(ExceptionBundles.toBundle((Exception) exception).getInt("9qz"))
					.isReturnIntentInAuthenticator();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Every error becomes a bundle built by ExceptionBundles. When the reason code's spec asks for
	 * an intent, a VIEW intent for the flow's URI is added under intent, AccountManager's
	 * KEY_INTENT, so the caller can open that page itself. Unlike checkIntentRequired, a lookup
	 * failure here propagates.
	 */
	public static Bundle handleAuthError(DelegateStateHolder stateHolder, Exception exception, Uri uriToLoad) throws Exception {
		Bundle bundle = ExceptionBundles.toBundle(exception);
		if (CommonReasonCodeSpec.lookupReasonCodeSpec(bundle.getInt("9qz")).isReturnIntentInAuthenticator()) {
			bundle.putParcelable("intent", createViewIntent(uriToLoad));
		}
		return bundle;
	}

	public static Intent createViewIntent(Uri uri) {
		// Only action and data are set, with no component, so the system picks which app handles
		// the URI.
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setData(uri);
		return intent;
	}

}
