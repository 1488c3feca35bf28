// Stand-in for the Xbox SmartGlass SDK (com.microsoft.xbox.smartglass, not served by a registry); see SGPlatform.
package com.microsoft.xbox.smartglass;

/** A console found on the network. */
public class PrimaryDevice {
	public String id;
	public String name;
	public String host;
	public String service;
	public DeviceStatus status;
}
