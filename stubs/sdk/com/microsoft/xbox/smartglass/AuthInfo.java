// Stand-in for the Xbox SmartGlass SDK (com.microsoft.xbox.smartglass, not served by a registry); see SGPlatform.
package com.microsoft.xbox.smartglass;

/** The signed-in user's ticket, from the sign-in view. */
public class AuthInfo {
	public static final String DefaultPolicy = "MBI_SSL";

	public String authTicket;
	public String clientId;
	public String policy;
	public String refreshToken;
	public String sandboxId;
}
