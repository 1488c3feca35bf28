// Stand-in for the Xbox SmartGlass SDK's Microsoft account sign-in view (see
// com.microsoft.xbox.smartglass.SGPlatform). The account service is not rebuilt: login() signs a
// new stand-in user in at once with a fresh ticket, logout() signs the user out.
package com.microsoft.xbox.smartglass.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.microsoft.xbox.smartglass.Environment;
import com.microsoft.xbox.smartglass.SGPlatform;
import com.microsoft.xbox.smartglass.TokenManager;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MsaAuthenticatorView extends FrameLayout {
	private final List<MsaAuthenticatorListener> listeners = new CopyOnWriteArrayList<>();
	private HashMap<Environment, String> clientIds;
	private String policy;

	public MsaAuthenticatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize(HashMap<Environment, String> clientIds, String policy) {
		this.clientIds = clientIds;
		this.policy = policy;
	}

	public void addListener(MsaAuthenticatorListener listener) {
		listeners.add(listener);
	}

	public void removeListener(MsaAuthenticatorListener listener) {
		listeners.remove(listener);
	}

	public void setSandboxId(String sandboxId) {
		TokenManager tokens = SGPlatform.getTokenManager();
		if (tokens != null)
			tokens.setSandboxId(sandboxId);
	}

	public void login() {
		TokenManager tokens = SGPlatform.getTokenManager();
		String clientId = clientIds == null ? null : clientIds.get(Environment.Production);
		if (tokens == null || clientId == null) {
			complete(false, true);
			return;
		}
		tokens.signIn(clientId, policy);
		complete(true, false);
	}

	public void logout() {
		TokenManager tokens = SGPlatform.getTokenManager();
		if (tokens != null)
			tokens.signIn(null, null);
		complete(false, tokens == null);
	}

	private void complete(final boolean isAuthenticated, final boolean failed) {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (MsaAuthenticatorListener listener : listeners)
				listener.onAuthenticationComplete(isAuthenticated, failed);
		});
	}
}
