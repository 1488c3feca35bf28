package com.draratro.snei.np.android.sso.share.oauth.common;

/**
 * Options of an OAuth request beyond the client's own data; servers' clients extend it.
 */
public class OAuthClientOption {
}
