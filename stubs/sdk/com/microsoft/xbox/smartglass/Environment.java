// Stand-in for the Xbox SmartGlass SDK (com.microsoft.xbox.smartglass, not served by a registry); see SGPlatform.
package com.microsoft.xbox.smartglass;

public enum Environment {
	Production
}
