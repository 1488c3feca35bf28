// Stand-in for the Xbox SmartGlass SDK (com.microsoft.xbox.smartglass, not served by a registry); see SGPlatform.
package com.microsoft.xbox.smartglass;

/** The client's screen as the console sees it. */
public class ClientResolution {
	public final int width;
	public final int height;

	public ClientResolution(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
