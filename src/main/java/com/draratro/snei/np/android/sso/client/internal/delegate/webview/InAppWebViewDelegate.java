/*
 * Signs a user in through an in-app web view activity and returns OAuth results as Bundles. Each
 * public operation first builds client info and an authorization URI on the caller's thread. It
 * then submits a DelegateTask whose checkPreconditions, execute, onSuccess and onError hooks all
 * receive the same DelegateStateHolder. authorize and loginInteractive first try routes that need
 * no user, such as a stored refresh token or the SSO cookie, and start the web view only when
 * those yield nothing. A successful sign-in records the account digest, saves the refresh token
 * and sets the state to SignedIn, while verifyAccount clears them and sets SignedOut.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.webview;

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

import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.WebViewActivity;
import com.draratro.snei.np.android.sso.client.internal.attributes.AttributeRegistry;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;
import com.draratro.snei.np.android.sso.client.internal.delegate.BaseSsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegateSpec;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateTask;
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
import com.draratro.snei.np.android.sso.share.webview.WebViewCookieManager;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

public class InAppWebViewDelegate extends BaseSsoDelegate {
    public final Class<? extends Activity> webViewActivityClass;
    public final WebViewCookieManager cookieManager;

    public InAppWebViewDelegate(Context context, List<SsoDelegateSpec> specs, int order, DelegateCallback listener) {
        super(context, specs, order, listener);
        // Resolved once from the activity map, so an app without a mapping for WebViewActivity
        // fails here at construction and never later, when a task tries to launch the web view.
        this.webViewActivityClass = getActivityMap().getDependentActivity(WebViewActivity.class);
        if (this.webViewActivityClass == null) {
            throw new IllegalStateException(new StringBuilder().append("WebViewActivity is not found.").toString());
        }
        // One cookie manager per delegate; authorize, loginInteractive and verifyAccount read from
        // it the cookie stored for their authorization URI.
        this.cookieManager = new WebViewCookieManager(context);
    }

    @Override
    public SsoType getSsoType() {
        return SsoType.INAPP_WEBVIEW;
    }

    @Override
    public boolean changeAccount(String accountName) {
        return super.changeAccount(accountName);
    }

    @Override
    public String getSessionId() {
        return super.getSessionId();
    }

    // Obtains an authorization code, from the stored SSO cookie unless a prompt is requested, otherwise through the web view.
    @Override
    public AccountManagerFuture<Bundle> authorize(Activity activity, String clientId, String redirectUri, String scope, String serviceEntity, Bundle authenticatorOptions, AccountManagerCallback<Bundle> callback, Handler handler, boolean prompt) throws InvalidInstanceException, UnsupportedOperationException {
        // Runs on the caller's thread, before any task is built or submitted, unlike the state
        // checks inside checkPreconditions.
        checkNotInvalidated();
        final String sessionId = getSessionId();
        final OAuthClientInfo clientInfo = new OAuthClientInfo(clientId, null, scope, redirectUri);
        final VersaOAuthClientOption clientOption = new VersaOAuthClientOption();
        clientOption.setServiceEntity(serviceEntity);
        // The same authenticatorOptions bundle supplies both the duid, through resolveAccount, and
        // the extra query parameters of the URI.
        clientOption.setDuid(resolveAccount(authenticatorOptions));
        clientOption.setQueryExtras(authenticatorOptions);
        // With prompt set, the prompt URI is built and the cookie step in execute is skipped, so
        // the user always sees the web view. The last argument is this instance's hashCode as
        // text, which is the same for every request from one delegate.
        final Uri authorizationUri = prompt
                ? VersaUtils.createAuthorizationPromptUri(sessionId, "code", clientInfo, clientOption, String.valueOf(hashCode()))
                : VersaUtils.createAuthorizationUri(sessionId, "code", clientInfo, clientOption, String.valueOf(hashCode()));
        return submit(new DelegateTask<Bundle>(getContext(), callback, resolveHandler(handler)) {
            @Override
            public void checkPreconditions(DelegateStateHolder stateHolder) throws IllegalStateException, NpamException {
                InvalidationTracker.getInstance().refresh();
                // Disposed and Invalidated states reject the task with an IllegalStateException
                // that carries the state name; any other state goes on to the argument checks.
                switch (stateHolder.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(stateHolder.getState().name());
                    default:
                        // The client info here has no secret and is checked with
                        // isValidForAuthorize, whereas loginInteractive and login build it with a
                        // secret and call isValid.
                        if (!clientInfo.isValidForAuthorize()) {
                            throw new IllegalArgumentException();
                        }
                        if (TextUtils.isEmpty(serviceEntity)) {
                            throw new IllegalArgumentException();
                        }
                        return;
                }
            }

            @Override
            public Bundle execute(DelegateStateHolder stateHolder) throws OperationCanceledException, NpamException {
                String code = null;
                // The cookie route is tried only without prompt and only when a cookie exists. A
                // VersaException whose reason-code spec asks for an intent leaves code null, so
                // control falls through to the web view; any other VersaException goes straight to
                // onError.
                if (!prompt) {
                    String cookie = InAppWebViewDelegate.this.getCookieManager().getCookie(authorizationUri);
                    // The factory is chosen for the host of the URL derived from the session id;
                    // see getSslSocketFactory.
                    SSLSocketFactory sslFactory = InAppWebViewDelegate.getSslSocketFactory(sessionId);
                    if (!TextUtils.isEmpty(cookie)) {
                        try {
                            code = VersaUtils.retrieveAuthCodeByCookie(sessionId, clientInfo, clientOption, cookie, sslFactory);
                        } catch (VersaException e) {
                            if (InAppWebViewDelegate.shouldReturnIntent(e)) {
                                code = null;
                            } else {
                                throw e;
                            }
                        }
                    }
                }
                if (code == null) {
                    // The web view needs an activity. Without one the task fails with a
                    // reason-code exception, and onError can still attach a launch intent for the
                    // caller to start it.
                    if (activity == null) {
                        throw new NpamReasonCodeException(-2131755004);
                    }
                    // startActivityAndWait blocks this task until the web view returns its result
                    // Bundle, and extractAuthCode turns a missing result or a user cancel into
                    // OperationCanceledException.
                    code = InAppWebViewDelegate.extractAuthCode(startActivityAndWait(activity, InAppWebViewDelegate.this.getWebViewActivityClass(), authorizationUri, clientInfo.getRedirectUri()));
                }
                // For authorize the "authtoken" entry holds the authorization code itself, not an
                // access token.
                return InAppWebViewDelegate.toTokenBundle(code);
            }

            @Override
            public Bundle onSuccess(DelegateStateHolder stateHolder, Bundle data) {
                // No token is obtained here, so the delegate state is left unchanged.
                return data;
            }

            @Override
            public Bundle onError(DelegateStateHolder stateHolder, Exception cause) throws Exception {
                return InAppWebViewDelegate.this.buildErrorBundle(cause, authorizationUri);
            }
        });
    }

    // Signs in with the stored refresh token, then the SSO cookie, and finally the web view.
    @Override
    public AccountManagerFuture<Bundle> loginInteractive(boolean useCookie, Activity activity, String clientId, String clientSecret, String redirectUri, String scope, String serviceEntity, Bundle authenticatorOptions, AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException {
        checkNotInvalidated();
        final String sessionId = getSessionId();
        final OAuthClientInfo clientInfo = new OAuthClientInfo(clientId, clientSecret, scope, redirectUri);
        final VersaOAuthClientOption clientOption = new VersaOAuthClientOption();
        clientOption.setServiceEntity(serviceEntity);
        clientOption.setDuid(resolveAccount(authenticatorOptions));
        clientOption.setQueryExtras(authenticatorOptions);
        final Uri authorizationUri = VersaUtils.createAuthorizationUri(sessionId, "code", clientInfo, clientOption, String.valueOf(hashCode()));
        return submit(new DelegateTask<Bundle>(getContext(), callback, resolveHandler(handler)) {
            @Override
            public void checkPreconditions(DelegateStateHolder stateHolder) throws IllegalStateException, NpamException {
                InvalidationTracker.getInstance().refresh();
                switch (stateHolder.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(stateHolder.getState().name());
                    default:
                        if (!clientInfo.isValid()) {
                            throw new IllegalArgumentException();
                        }
                        if (TextUtils.isEmpty(serviceEntity)) {
                            throw new IllegalArgumentException();
                        }
                        return;
                }
            }

            @Override
            public Bundle execute(DelegateStateHolder stateHolder) throws OperationCanceledException, NpamException {
                VersaCheckTokenData tokenData;
                SSLSocketFactory sslFactory = InAppWebViewDelegate.getSslSocketFactory(sessionId);
                OAuthToken tokenData2 = null;
                // Step one, the stored refresh token, is skipped when useCookie is set. The value
                // from getSecretFor is passed back into load together with client id, redirect URI
                // and service entity, and an empty result skips the network call.
                if (!useCookie) {
                    String oldRefreshToken = InAppWebViewDelegate.this.getTokenStore().getSecretFor(sessionId);
                    String refreshToken = InAppWebViewDelegate.this.getTokenStore().load(sessionId, oldRefreshToken, clientId, redirectUri, serviceEntity);
                    if (!TextUtils.isEmpty(refreshToken)) {
                        try {
                            tokenData2 = VersaUtils.retrieveTokenByRefreshToken(sessionId, clientInfo, clientOption, refreshToken, sslFactory);
                        } catch (VersaException e) {
                            if (InAppWebViewDelegate.shouldReturnIntent(e)) {
                                tokenData2 = null;
                            } else {
                                throw e;
                            }
                        }
                    }
                }
                // Step two exchanges the SSO cookie for tokens. As in step one, only a
                // VersaException whose spec asks for an intent is swallowed, leaving tokenData2
                // null for the web view step.
                if (tokenData2 == null) {
                    String cookie = InAppWebViewDelegate.this.getCookieManager().getCookie(authorizationUri);
                    if (!TextUtils.isEmpty(cookie)) {
                        try {
                            tokenData2 = VersaUtils.retrieveTokenByGrantSsoCookie(sessionId, clientInfo, clientOption, cookie, sslFactory);
                        } catch (VersaException e2) {
                            if (!InAppWebViewDelegate.shouldReturnIntent(e2)) {
                                throw e2;
                            }
                        }
                    }
                }
                // Step three is the interactive fallback: the code returned by the web view is
                // exchanged for tokens, and any failure here propagates to onError.
                if (tokenData2 == null) {
                    if (activity == null) {
                        throw new NpamReasonCodeException(-2131755004);
                    }
                    String authCode = InAppWebViewDelegate.extractAuthCode(startActivityAndWait(activity, InAppWebViewDelegate.this.getWebViewActivityClass(), authorizationUri, clientInfo.getRedirectUri()));
                    tokenData2 = VersaUtils.retrieveTokenByGrantCode(sessionId, clientInfo, clientOption, authCode, sslFactory);
                }
                try {
                    // Each of the three routes ends here. Verifying the access token yields the
                    // digest and name, and a NoSuchAlgorithmException from that check is rewrapped
                    // as a reason-code exception.
                    tokenData = VersaUtils.verifyAccessToken(sessionId, clientInfo, tokenData2.accessToken);
                    InAppWebViewDelegate.this.setAccountName(tokenData.digest);
                    // The digest becomes both the account name and part of the key under which the
                    // new refresh token is saved, so a later loginInteractive with useCookie false
                    // can try step one again.
                    InAppWebViewDelegate.this.getTokenStore().save(sessionId, tokenData.digest, clientId, redirectUri, serviceEntity, tokenData2.refreshToken);
                    return InAppWebViewDelegate.buildSignInResult(tokenData2, tokenData);
                } catch (NoSuchAlgorithmException e3) {
                    throw new NpamReasonCodeException(-2146566143, e3);
                }
            }

            @Override
            public Bundle onSuccess(DelegateStateHolder stateHolder, Bundle data) {
                // buildSignInResult always sets booleanResult to true, so every successful execute
                // moves the state to SignedIn.
                if (data.getBoolean("booleanResult")) {
                    stateHolder.setState(DelegateStateId.SignedIn, null);
                }
                return data;
            }

            @Override
            public Bundle onError(DelegateStateHolder stateHolder, Exception cause) throws Exception {
                return InAppWebViewDelegate.this.buildErrorBundle(cause, authorizationUri);
            }
        });
    }

    @Override
    public AccountManagerFuture<Bundle> login(Activity activity, String clientId, String clientSecret, String redirectUri, String scope, String serviceEntity, Bundle authenticatorOptions, AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException {
        checkNotInvalidated();
        final String sessionId = getSessionId();
        final OAuthClientInfo clientInfo = new OAuthClientInfo(clientId, clientSecret, scope, redirectUri);
        final VersaOAuthClientOption clientOption = new VersaOAuthClientOption();
        clientOption.setServiceEntity(serviceEntity);
        clientOption.setDuid(resolveAccount(authenticatorOptions));
        clientOption.setQueryExtras(authenticatorOptions);
        final Uri authorizationUri = VersaUtils.createAuthorizationPromptUri(sessionId, "code", clientInfo, clientOption, String.valueOf(hashCode()));
        return submit(new DelegateTask<Bundle>(getContext(), callback, resolveHandler(handler)) {
            @Override
            public void checkPreconditions(DelegateStateHolder stateHolder) throws IllegalStateException, NpamException {
                InvalidationTracker.getInstance().refresh();
                switch (stateHolder.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(stateHolder.getState().name());
                    default:
                        if (!clientInfo.isValid()) {
                            throw new IllegalArgumentException();
                        }
                        if (TextUtils.isEmpty(serviceEntity)) {
                            throw new IllegalArgumentException();
                        }
                        // login always prompts, so it cannot work without an activity; checking
                        // here fails the task before any web view or network call.
                        if (activity == null) {
                            throw new NpamReasonCodeException(-2131755004);
                        }
                        return;
                }
            }

            @Override
            public Bundle execute(DelegateStateHolder stateHolder) throws OperationCanceledException, NpamException {
                // Unlike loginInteractive, there is no refresh-token or cookie attempt: the user
                // always goes through the web view, and its code is exchanged for tokens.
                String authCode = InAppWebViewDelegate.extractAuthCode(startActivityAndWait(activity, InAppWebViewDelegate.this.getWebViewActivityClass(), authorizationUri, clientInfo.getRedirectUri()));
                SSLSocketFactory sslFactory = InAppWebViewDelegate.getSslSocketFactory(sessionId);
                OAuthToken tokenData = VersaUtils.retrieveTokenByGrantCode(sessionId, clientInfo, clientOption, authCode, sslFactory);
                try {
                    VersaCheckTokenData tokenData2 = VersaUtils.verifyAccessToken(sessionId, clientInfo, tokenData.accessToken);
                    InAppWebViewDelegate.this.setAccountName(tokenData2.digest);
                    InAppWebViewDelegate.this.getTokenStore().save(sessionId, tokenData2.digest, clientId, redirectUri, serviceEntity, tokenData.refreshToken);
                    return InAppWebViewDelegate.buildSignInResult(tokenData, tokenData2);
                } catch (NoSuchAlgorithmException e) {
                    throw new NpamReasonCodeException(-2146566143, e);
                }
            }

            @Override
            public Bundle onSuccess(DelegateStateHolder stateHolder, Bundle data) {
                if (data.getBoolean("booleanResult", false)) {
                    stateHolder.setState(DelegateStateId.SignedIn, null);
                }
                return data;
            }

            @Override
            public Bundle onError(DelegateStateHolder stateHolder, Exception cause) throws Exception {
                return InAppWebViewDelegate.this.buildErrorBundle(cause, authorizationUri);
            }
        });
    }

    // Revokes the SSO cookie and clears the locally stored sign-in state.
    @Override
    public AccountManagerFuture<Boolean> verifyAccount(Activity activity, String clientId, String scope, AccountManagerCallback<Boolean> callback, Handler handler) throws InvalidInstanceException {
        checkNotInvalidated();
        final String sessionId = getSessionId();
        return submit(new DelegateTask<Boolean>(getContext(), callback, resolveHandler(handler)) {
            @Override
            public void checkPreconditions(DelegateStateHolder stateHolder) throws IllegalStateException, NpamException {
                InvalidationTracker.getInstance().refresh();
                switch (stateHolder.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(stateHolder.getState().name());
                    default:
                        // Only client id and scope are required; no redirect URI or service entity
                        // is involved in revocation.
                        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(scope)) {
                            throw new IllegalArgumentException();
                        }
                        return;
                }
            }

            @Override
            public Boolean execute(DelegateStateHolder stateHolder) throws OperationCanceledException, NpamException {
                OAuthClientInfo clientInfo = new OAuthClientInfo(clientId, null, scope, null);
                // The cookie is looked up under the plain authorization URI of the session, since
                // no client-specific URI is built here.
                Uri authorizationUri = VersaUtils.getAuthorizationUri(sessionId);
                String cookie = InAppWebViewDelegate.this.getCookieManager().getCookie(authorizationUri);
                VersaUtils.revokeCookie(sessionId, clientInfo, cookie, InAppWebViewDelegate.getSslSocketFactory(sessionId));
                return true;
            }

            @Override
            public Boolean onSuccess(DelegateStateHolder stateHolder, Boolean data) {
                // Local sign-in state is cleared only after the revoke call returned without
                // throwing.
                InAppWebViewDelegate.this.setAccountName(null);
                InAppWebViewDelegate.this.getTokenStore().clear();
                stateHolder.setState(DelegateStateId.SignedOut, null);
                return data;
            }

            @Override
            public Boolean onError(DelegateStateHolder stateHolder, Exception cause) throws Exception {
                // Without force, a failed revoke returns false and keeps the local account, tokens
                // and state. With force, local state is cleared anyway; an NpamException then
                // yields false, and any other cause is rethrown.
                if (!isForced()) {
                    return false;
                }
                InAppWebViewDelegate.this.setAccountName(null);
                InAppWebViewDelegate.this.getTokenStore().clear();
                stateHolder.setState(DelegateStateId.SignedOut, null);
                if (cause instanceof NpamException) {
                    return false;
                }
                throw cause;
            }
        });
    }

    // Reads the authorization code from the web view result; a user cancel becomes OperationCanceledException.
    public static String extractAuthCode(Bundle resultData) throws OperationCanceledException, NpamException {
        try {
            // A null result Bundle means the web view finished without data and is treated as a
            // cancel.
            if (resultData == null) {
                throw new OperationCanceledException();
            }
            // The redirect URI that the web view reached is read from the "MPc" entry and parsed
            // as an OAuth response, then checked with verifyFromAccountWebApp using 302.
            OAuthResponseParser parser = OAuthResponseParserUtils.newParser(Uri.parse(resultData.getString("MPc")));
            OAuthResponseParserUtils.verifyFromAccountWebApp(parser, 302);
            try {
                String authCode = parser.getCode();
                // A response without a code, or one whose code cannot be parsed, becomes the same
                // VersaProtocolException(302, 2).
                if (TextUtils.isEmpty(authCode)) {
                    throw new VersaProtocolException(302, 2);
                }
                return authCode;
            } catch (OAuthResponseParserException e) {
                throw new VersaProtocolException(302, 2, e);
            }
        } catch (VersaServerException e2) {
            // The server error code is combined with a fixed base into a common reason code; if
            // that code counts as a user cancel the caller sees OperationCanceledException, and
            // otherwise the original exception.
            if (CommonReasonCode.isUserCancel(CommonReasonCode.makeReasonCode(-2147287040, e2.getErrorCode()))) {
                throw new OperationCanceledException();
            }
            throw e2;
        } catch (AccountWebAppException e3) {
            // Same cancel mapping as above, but for errors reported by the account web app, using
            // its own base and error code.
            if (CommonReasonCode.isUserCancel(CommonReasonCode.makeReasonCode(-2146238464, e3.getPdrErrorCode()))) {
                throw new OperationCanceledException();
            }
            throw e3;
        }
    }

    public static boolean shouldReturnIntent(VersaException cause) {
        try {
            // The exception is converted to its error Bundle and the int under "9qz" selects the
            // reason-code spec. Any failure while doing so yields false, so callers rethrow the
            // original VersaException.
            CommonReasonCodeSpec spec = CommonReasonCodeSpec.lookupReasonCodeSpec(ExceptionBundles.fromException(cause).getInt("9qz"));
            return spec.isReturnIntentInAuthenticator();
        } catch (Exception e) {
            return false;
        }
    }

    // Builds the SSL socket factory for the host of the given server URL.
    public static SSLSocketFactory getSslSocketFactory(String url) {
        // Callers pass the session id here, so the root URI and host come from it.
        return AttributeRegistry.getInstance().getSSLSocketFactory(VersaUtils.getRootUri(url).getHost());
    }

    public final Bundle buildErrorBundle(Exception cause, Uri authorizationUri) throws Exception {
        // Unlike shouldReturnIntent, a failure while looking up the spec is not caught here and
        // leaves onError by exception.
        Bundle errorBundle = ExceptionBundles.fromException(cause);
        CommonReasonCodeSpec spec = CommonReasonCodeSpec.lookupReasonCodeSpec(errorBundle.getInt("9qz"));
        if (spec.isReturnIntentInAuthenticator()) {
            // The attached intent opens the web view at the same authorization URI that the failed
            // task would have used, so the caller can retry interactively.
            errorBundle.putParcelable("intent", buildWebViewIntent(getContext(), getWebViewActivityClass(), authorizationUri));
        }
        return errorBundle;
    }

    /**
     * Keys "authAccount", "accountType" and "authtoken" are the standard AccountManager ones; the
     * account type is a fixed string. "V4e" is written only when an id token is present, so
     * readers must allow it to be absent.
     */
    public static Bundle buildSignInResult(OAuthToken tokenData, VersaCheckTokenData accountInfo) {
        Bundle data = new Bundle();
        data.putBoolean("booleanResult", true);
        data.putString("authAccount", accountInfo.name);
        data.putString("accountType", "com.draratro.snei.np.android.account");
        data.putString("authtoken", tokenData.accessToken);
        data.putLong("SRQ", tokenData.expiresAbsolute);
        data.putString("dfg", tokenData.tokenType);
        if (!TextUtils.isEmpty(tokenData.idToken)) {
            data.putString("V4e", tokenData.idToken);
        }
        data.putString("pl1", accountInfo.digest);
        return data;
    }

    public static Bundle toTokenBundle(String code) {
        Bundle data = new Bundle();
        data.putBoolean("booleanResult", true);
        data.putString("authtoken", code);
        return data;
    }

    public static Intent buildWebViewIntent(Context context, Class<? extends Activity> webActivityClass, Uri authorizationUri) {
        Intent startWebView = new Intent(context, webActivityClass);
        // The authorization URI travels as the intent data, and the web view activity is expected
        // to read it from there.
        startWebView.setData(authorizationUri);
        return startWebView;
    }

    public final Class<? extends Activity> getWebViewActivityClass() {
        return this.webViewActivityClass;
    }

    public final WebViewCookieManager getCookieManager() {
        return this.cookieManager;
    }
}
