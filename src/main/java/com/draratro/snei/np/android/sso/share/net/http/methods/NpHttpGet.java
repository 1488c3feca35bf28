package com.draratro.snei.np.android.sso.share.net.http.methods;

import com.draratro.snei.np.android.sso.share.net.http.NpHttpRequest;

/**
 * An HTTP GET request.
 */
public class NpHttpGet extends NpHttpRequest {

  public NpHttpGet(String url) {
    super(url);
  }

  @Override
  public String getMethod() {
    return "GET";
  }

  @Override
  public boolean doInput() {
    return true;
  }

  @Override
  public boolean doOutput() {
    return false;
  }
}
