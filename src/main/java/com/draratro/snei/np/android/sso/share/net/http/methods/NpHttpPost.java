package com.draratro.snei.np.android.sso.share.net.http.methods;

import com.draratro.snei.np.android.sso.share.net.http.NpHttpRequest;

/**
 * An HTTP POST request.
 */
public class NpHttpPost extends NpHttpRequest {

  public NpHttpPost(String url) {
    super(url);
  }

  @Override
  public String getMethod() {
    return "POST";
  }

  @Override
  public boolean doInput() {
    return true;
  }

  @Override
  public boolean doOutput() {
    return true;
  }
}
