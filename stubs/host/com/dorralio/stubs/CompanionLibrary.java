package com.dorralio.stubs;

import com.ralverio.companionutil.CompanionUtilTokenUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libscecompanionutil, the companion library's native code (not had here): a
 * Robolectric shadow of {@link CompanionUtilTokenUtil}. Its sceInvert decodes nothing: it ignores
 * the packed string and returns the account network's name from the setting stubs.npName, so that
 * every host the companion library builds points at the account-network stand-in.
 */
@Implements(CompanionUtilTokenUtil.class)
public class CompanionLibrary {
	@Implementation
	protected static String sceInvert(String packed) {
		return System.getProperty("stubs.npName");
	}
}
