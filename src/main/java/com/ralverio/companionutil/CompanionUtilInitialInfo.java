package com.ralverio.companionutil;

import java.util.LinkedHashMap;

/**
 * Initial information for companion  
 */
public class CompanionUtilInitialInfo implements Cloneable
{
	/** Client Id */
	public String clientId = "";

	/** Client secret */
	public String clientSecret = "";

	/** Operation target platform */
	public int server = 0;

	/** Debug mode flag */
	public boolean debugMode = false;
	
	/** Force refresh flag */
	public boolean forceRefresh = false;

	/** Add scope */
	public String addScope = null;

	/** Service entities by name */
	public final static LinkedHashMap<String, String> serviceEntities = new LinkedHashMap<String, String>();

	/** Client id and scope of the application server */
	public final ClientScope appServerInfo = new ClientScope();
	
	/**
	 * Registers service entities
	 */
	static {
		// Filled once at class load into a shared static map; getServiceEntity reads the psn
		// entry.
		serviceEntities.put("psn", "urn:service-entity:psn");
	}
	
	@Override
	public CompanionUtilInitialInfo clone()
	{
		CompanionUtilInitialInfo result = null;

		try {
			// Shallow copy, so appServerInfo is the same object in the original and the clone.
			result = (CompanionUtilInitialInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			CipherDataInputStream.logError("CompanionUtilInitialInfo.clone() " + e.getClass());
		}
		return result;
	}

	/**
	 * Gets a additional scope. 
	 * @return this addition scope.
	 */
	public String getAddScope() {
		return this.addScope;
	}

	/**
	 * Gets a client ID of the expected application server to access from application clients,
	 * to be used for authentication/authorization by CompanionUtil APIs.
	 * @return A client ID of the expected application server.
	 */
	public String getAppServerClientId() {
		return this.appServerInfo.getClientId();
	}

	public String getAuthorizationScope() {
		return this.appServerInfo.getScope();
	}

	/**
	 * Gets a client ID for for getting an access token
	 * @return client id
	 */
	public String getClientId() {
		return this.clientId;
	}

	/**
	 * Gets a client secret for getting an access token
	 * @return client secret code
	 */
	public String getClientSecret() {
		return this.clientSecret;
	}

	/**
	 * Gets a redirect URI for getting an access token
	 * @param app_id : application id
	 * @return redirect URI
	 */
	public String getRedirectUri(final String app_id) {
		return app_id + ".scecompcall://redirect";
	}

	/**
	 * Gets a scope for getting an access token
	 * @param add_scope : additional scope
	 * @return scope 
	 */
	public String getScope (final String add_scope) {
		// A null or empty add_scope gives "psn:clientapp"; for example, "a,b" gives
		// "psn:clientapp,a,b".
		if (add_scope == null || add_scope.length() <= 0) {
			return "psn:clientapp";
		} else {
			return "psn:clientapp," + add_scope.replaceAll(",", ",");
		}
	}

	/**
	 * Gets a PlayStation server target for operation
	 * @return server target
	 */
	public int getServer() {
		return this.server;
	}

	/**
	 * Gets a PlayStation server name (packed)
	 * @param unused : not used
	 * @return server name (packed)
	 */
	public String getServerName (final int unused) {
		// Only server value 1 selects the second string; every other value, including the default
		// 0, gets the first. The parameter is ignored.
		if (this.server != 1) {
			return "OiI=";
		} else {
			return "JyJ8XC0t";
		}
	}

	public String getServiceEntity() {
		return CompanionUtilInitialInfo.serviceEntities.get("psn");
	}

	/**
	 * Sets a client ID
	 * @param	_clientId : client id
	 */
	public void setClientId(final String _clientId) {
		this.clientId = _clientId;
	}

	/**
	 * Sets a client secrets
	 * @param	_clientSecret : client secret
	 */
	public void setClientSecret(final String _clientSecret) {
		this.clientSecret = _clientSecret;
	}

	/**
	 * Sets a server
	 * @param	_server : server target
	 */
	public void setServer(final int _server) {
		this.server = _server;
	}
}
