// Stand-in for the Xbox SmartGlass SDK (com.microsoft.xbox.smartglass, not served by a registry); see SGPlatform.
package com.microsoft.xbox.smartglass;

import java.util.EnumSet;

public class ClientInformation {
	public String appKey;
	public String configuration;
	public EnumSet<DeviceCapabilities> capabilities;
	public String displayName;
	public int osMajorVersion;
	public int osMinorVersion;
	public int version;
}
