/*
 * Checked exception that carries a Bundle of details, copying the given bundle's entries into a
 * new Bundle that it owns.
 */
package com.draratro.snei.np.android.sso.client.internal;

import android.os.Bundle;

public class ApiException extends java.lang.Exception {

    public static final long serialVersionUID = -2474894512269429528L;

    public final Bundle extras;
	
	public ApiException(final Bundle bundle) {
		super();
		extras = new Bundle();
		extras.putAll(bundle);
	}
	
	public Bundle getExtras() {
		return extras;
	}
}
