/*
 * Holds the Versa-specific client settings: a service entity, a DUID and two sets of extra query
 * parameters, one for the authorization request and one for the token request. The extras are
 * filled from Android Bundles and exposed as live maps, since the getters return the fields
 * themselves.
 */
package com.draratro.snei.np.android.sso.share.oauth.versa;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.oauth.common.OAuthClientOption;
import com.draratro.snei.np.android.sso.share.util.BundleUtils;

import java.util.HashMap;
import java.util.Map;

public class VersaOAuthClientOption extends OAuthClientOption {
	
	public String serviceEntity;

	public String duid;
	public final HashMap<String, String> authorizationQueryExtras = new HashMap<String, String>();
	public final HashMap<String, String> tokenQueryExtras = new HashMap<String, String>();
	
	public String getServiceEntity() {
		return serviceEntity;
	}
	public void setServiceEntity(String serviceEntity) {
		this.serviceEntity = serviceEntity;
	}

	public String getDuid() {
		return duid;
	}
	public void setDuid(String duid) {
		this.duid = duid;
	}
	
	public Map<String, String> getAuthorizationQueryExtras() {
		return authorizationQueryExtras;
	}
	
	/**
	 * Replaces rather than merges: earlier entries are cleared before the converted bundle is
	 * added.
	 */
	public void setAuthorizationQueryExtras(Bundle map) {
		authorizationQueryExtras.clear();
		authorizationQueryExtras.putAll(BundleUtils.bundle2Map(map));
	}
	
	public Map<String, String> getTokenQueryExtras() {
		return tokenQueryExtras;
	}
	
	public void setTokenQueryExtras(Bundle map) {
		tokenQueryExtras.clear();
		tokenQueryExtras.putAll(BundleUtils.bundle2Map(map));
	}
	
	/**
	 * A null extras bundle, or a missing nested bundle under either key, leaves the matching map
	 * untouched instead of clearing it.
	 */
	public void setQueryExtras(Bundle extras) {
		if (extras != null) {
			Bundle map = extras.getBundle("3OC");
			if (map != null) {
				setAuthorizationQueryExtras(map);
			}
			
			map = extras.getBundle("k0m");
			if (map != null) {
				setTokenQueryExtras(map);
			}
		}
	}	
}
