// Stand-in for the Xbox SmartGlass SDK (com.microsoft.xbox.smartglass, not served by a registry); see SGPlatform.
package com.microsoft.xbox.smartglass;

public class SGResult {
	public static final int OK = 0;
	public static final int NOT_SIGNED_IN = 0x80048821;
	public static final int NO_CONSOLE = 0x80048822;
	public static final int REFUSED = 0x80048823;

	public final int error;

	SGResult(int error) {
		this.error = error;
	}

	public boolean isSuccess() {
		return error == OK;
	}

	@Override
	public String toString() {
		return String.format("SGResult(0x%08X)", error);
	}
}
