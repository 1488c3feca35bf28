// Stand-in for the Xbox SmartGlass SDK (com.microsoft.xbox.smartglass, not served by a registry); see SGPlatform.
package com.microsoft.xbox.smartglass;

public class EnvironmentManager {
	public static class Settings {
		public final String xliveAudienceUri;

		Settings(String xliveAudienceUri) {
			this.xliveAudienceUri = xliveAudienceUri;
		}
	}

	public Settings getSettings() {
		return new Settings(System.getProperty("xbox.audience", "http://xboxlive.com"));
	}
}
