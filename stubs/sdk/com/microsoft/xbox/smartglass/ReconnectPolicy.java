// Stand-in for the Xbox SmartGlass SDK (com.microsoft.xbox.smartglass, not served by a registry); see SGPlatform.
package com.microsoft.xbox.smartglass;

public class ReconnectPolicy {
	public final int retries;

	private ReconnectPolicy(int retries) {
		this.retries = retries;
	}

	public static ReconnectPolicy getDefault() {
		return new ReconnectPolicy(1);
	}
}
