// Stand-in for the Xbox SmartGlass SDK (com.microsoft.xbox.smartglass, not served by a registry); see SGPlatform.
package com.microsoft.xbox.smartglass;

public class Token {
	public String audienceUri;
	public String authorization;
	public String userHash;
	public long xuid;
}
