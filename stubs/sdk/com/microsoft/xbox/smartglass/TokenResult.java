// Stand-in for the Xbox SmartGlass SDK (com.microsoft.xbox.smartglass, not served by a registry); see SGPlatform.
package com.microsoft.xbox.smartglass;

/** What getToken answers at once; the token itself arrives at the listener. */
public class TokenResult {
	public final boolean pending;

	TokenResult(boolean pending) {
		this.pending = pending;
	}
}
