/*
 * Base class for requests: subclasses choose the method and the input and output flags.
 * configureConnection copies those, the entity's content type and every header onto the
 * connection.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import java.io.IOException;
import java.net.HttpURLConnection;

public abstract class NpHttpRequest extends NpHttpMessage {
  
  public final String url;
  public NpHttpEntity entity;
  

  public NpHttpRequest(String url) {
    this.url = url;
  }
  
  public String getUrl() {
    return url;
  }
  
  public void setEntity(NpHttpEntity entity) {
    this.entity = entity;
  }
  public NpHttpEntity getEntity() {
    return entity;
  }

  public abstract String getMethod();
  public abstract boolean doInput();
  public abstract boolean doOutput();

  
  public void configureConnection(HttpURLConnection connection) throws IOException {
    connection.setRequestMethod(getMethod());
    connection.setDoInput(doInput());
    connection.setDoOutput(doOutput());

    if (entity != null) {
      // Set before the header loop, so a request header named Content-Type replaces this value.
      connection.setRequestProperty("Content-Type", entity.getContentType());
    }
    
    for (NpHttpHeader header : getAllHeaders()) {
      // setRequestProperty replaces earlier values, so when two headers share a name only the last
      // one is sent.
      connection.setRequestProperty(header.getName(), header.getValue());
    }
  }
  
}
