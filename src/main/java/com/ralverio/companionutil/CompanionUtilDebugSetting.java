package com.ralverio.companionutil;

/**
 * Configuration Manager to create for debug from the View.<br/>
 * It is necessary to override this class by new compilationUnit and setting it.<br/>
 * 
 */
public class CompanionUtilDebugSetting {
	public boolean isDebug() {
		// throw null raises NullPointerException on every call, so subclasses must override.
		throw null;
	}
}
