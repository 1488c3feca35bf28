// Stand-in for the Xbox SmartGlass SDK (com.microsoft.xbox.smartglass, not served by a registry); see SGPlatform.
package com.microsoft.xbox.smartglass;

public class JsonMessage extends Message {
	public String text;

	public JsonMessage(MessageTarget target, String text) {
		this.target = target;
		this.type = MessageType.Json;
		this.text = text;
	}
}
