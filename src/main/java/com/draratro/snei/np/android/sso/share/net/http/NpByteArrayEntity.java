package com.draratro.snei.np.android.sso.share.net.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A body held in memory: a request's form, or a response read whole.
 */
public class NpByteArrayEntity extends NpHttpEntity {

  public final byte[] content;

  public NpByteArrayEntity(byte[] content, String contentType) {
    this.content = content;
    setContentType(contentType);
  }

  @Override
  public InputStream getContent() {
    return new ByteArrayInputStream(content);
  }

  @Override
  public void writeTo(OutputStream os) throws IOException {
    os.write(content);
  }
}
