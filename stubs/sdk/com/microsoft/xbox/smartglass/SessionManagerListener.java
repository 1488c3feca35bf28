// Stand-in for the Xbox SmartGlass SDK (com.microsoft.xbox.smartglass, not served by a registry); see SGPlatform.
package com.microsoft.xbox.smartglass;

public class SessionManagerListener {
	public void onMessageReceived(Message message) {
	}

	public void onChannelEstablished(MessageTarget target, SGResult result) {
	}

	public void onConnectionStateChanged(ConnectionState state, SGResult result) {
	}

	public void onTitleChanged(ActiveTitleState state) {
	}
}
