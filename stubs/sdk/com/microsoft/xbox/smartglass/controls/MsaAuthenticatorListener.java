// Stand-in for the Xbox SmartGlass SDK's sign-in view listener (see com.microsoft.xbox.smartglass.SGPlatform).
package com.microsoft.xbox.smartglass.controls;

public class MsaAuthenticatorListener {
	public void onAuthenticationComplete(boolean isAuthenticated, boolean failed) {
	}
}
