// Stand-in for the Xbox SmartGlass SDK (com.microsoft.xbox.smartglass, not served by a registry); see SGPlatform.
package com.microsoft.xbox.smartglass;

/** A channel's end on the console: a title, by its id. */
public class MessageTarget {
	public final int titleId;

	public MessageTarget(int titleId) {
		this.titleId = titleId;
	}

	public boolean isValid() {
		return titleId != 0;
	}

	public boolean isTitleId() {
		return true;
	}
}
