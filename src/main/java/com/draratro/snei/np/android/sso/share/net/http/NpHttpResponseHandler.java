package com.draratro.snei.np.android.sso.share.net.http;

import java.io.IOException;

/**
 * Turns a response into the caller's result.
 */
public interface NpHttpResponseHandler<T> {

  T handleResponse(NpHttpResponse response) throws NpClientProtocolException, IOException;
}
