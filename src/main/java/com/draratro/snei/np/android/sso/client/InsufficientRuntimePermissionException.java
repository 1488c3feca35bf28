package com.draratro.snei.np.android.sso.client;

import java.util.Set;

/**
 * Runtime permissions that the chosen type needs and that the app has not been granted.
 */
public class InsufficientRuntimePermissionException extends Exception {

    public static final long serialVersionUID = 1L;

    public final String[] revokedPermissions;

    public InsufficientRuntimePermissionException(Set<String> revokedPermissions) {
        super(revokedPermissions.toString());
        this.revokedPermissions = revokedPermissions.toArray(new String[0]);
    }

    public String[] getRevokedPermissions() {
        return revokedPermissions.clone();
    }
}
