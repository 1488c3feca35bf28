package com.draratro.snei.np.android.sso.share.net.http.methods;

import com.draratro.snei.np.android.sso.share.net.http.NpHttpRequest;

/**
 * An HTTP HEAD request.
 */
public class NpHttpHead extends NpHttpRequest {

  public NpHttpHead(String url) {
    super(url);
  }

  @Override
  public String getMethod() {
    return "HEAD";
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
