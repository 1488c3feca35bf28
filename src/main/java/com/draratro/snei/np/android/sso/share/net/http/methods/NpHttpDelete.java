package com.draratro.snei.np.android.sso.share.net.http.methods;

import com.draratro.snei.np.android.sso.share.net.http.NpHttpRequest;

/**
 * An HTTP DELETE request.
 */
public class NpHttpDelete extends NpHttpRequest {

  public NpHttpDelete(String url) {
    super(url);
  }

  @Override
  public String getMethod() {
    return "DELETE";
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
