/*
 * Holds a client ID and an extra scope. getScope always begins with psn:s2s and adds the extra
 * scope after a comma when one is set.
 */
package com.ralverio.companionutil;

/**
 * スコープのデータクラスです。
 */
public class ClientScope {
	public String clientId = null;
	public String scope = null;

	public final String getClientId() {
		return clientId;
	}

	/**
	 * スコープを取得します。
	 */
	public final String getScope() {
		if (scope == null || scope.isEmpty() == true) {
			return "psn:s2s";
		}
		return "psn:s2s," + scope;
	}
}
