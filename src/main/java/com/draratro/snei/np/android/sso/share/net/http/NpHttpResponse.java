package com.draratro.snei.np.android.sso.share.net.http;

/**
 * Holds the final status code, status message and body entity, plus headers that
 * NpHttpClient.performRequest appends through the inherited methods.
 */
public class NpHttpResponse extends NpHttpMessage {
  
  public final int statusCode;
  public final String message;
  public final NpHttpEntity entity;
  

  public NpHttpResponse(int statusCode, String message, NpHttpEntity entity) {
    this.statusCode = statusCode;
    this.message = message;
    this.entity = entity;
  }

  public int getStatusCode() {
    return statusCode;
  }
  public NpHttpEntity getEntity() {
    return entity;
  }

}
