/*
 * Abstract message body that subclasses expose as an InputStream and write to an OutputStream; its
 * content type is null unless set.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class NpHttpEntity {
  
  /**
   * NpHttpRequest sends this as Content-Type whenever an entity is set.
   */
  public String contentType = null;
  

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }
  public String getContentType() {
    return contentType;
  }

  public abstract InputStream getContent();

  public abstract void writeTo(OutputStream os) throws IOException;

}
