/*
 * Sends an NpHttpRequest over HttpURLConnection and passes the built NpHttpResponse to a
 * caller-supplied handler. execute adds trace logs around executeWithHandler, which calls
 * performRequest. performRequest parses the URL and rejects schemes other than http and https. It
 * then applies the client-wide timeouts, redirect flag, TLS socket factory and User-Agent, and
 * lets the request apply its own method, flags and headers. The body is written when output is
 * enabled, the status line is read with one retry, and the response headers are copied, with Date,
 * Last-Modified and Expires kept together with their parsed time. The connection's input stream is
 * closed in a finally block, before the handler is called.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import com.draratro.snei.np.android.sso.share.util.IOUtils;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class NpHttpClient {
  
  /**
   * Tag passed to every NpLog call in this class.
   */
  private static final String NP_HTTP = "NpHttp";
  /**
   * Compared case-sensitively against URL.getProtocol() in isSupportedScheme.
   */
  public static final String[] SUPPORTED_SCHEMES = new String[] { "http", "https" };
  private static final String USER_AGENT_HEADER = "User-Agent";
  
  // Headers whose values are stored together with their parsed date.
  public static final String[] DATE_HEADERS = new String[] { "Date", "Last-Modified", "Expires" };
  
  /**
   * Sent as User-Agent by configureConnection only when it is non-null.
   */
  public String userAgent;
  
  /**
   * 60000 ms is 60 seconds; setTimeoutMillis overwrites both this and socketTimeoutMillis with one
   * value.
   */
  public int connectTimeoutMillis = 60000;
  /**
   * Applied as the read timeout on every connection.
   */
  public int socketTimeoutMillis = 60000;
  
  /**
   * Captures the JVM-wide default when the client is built; later changes to that default do not
   * affect this client.
   */
  public boolean followRedirects = HttpURLConnection.getFollowRedirects();
  
  /**
   * Captured at construction and set only on HttpsURLConnection instances.
   */
  public SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

  public static NpHttpClient newInstance(String userAgent) {
    return new NpHttpClient(userAgent);
  }
  
  public NpHttpClient(String userAgent) {
    this.userAgent = userAgent;
  }

  public void setTimeoutMillis(int timeoutMillis) {
    this.connectTimeoutMillis = timeoutMillis;
    this.socketTimeoutMillis = timeoutMillis;
  }
  public int getConnectionTimeoutMillis() {
    return connectTimeoutMillis;
  }
  public int getSocketTimeoutMillis() {
    return socketTimeoutMillis;
  }

  public void setFollowRedirects(boolean followRedirects) {
    this.followRedirects = followRedirects;
  }
  public boolean isFollowRedirects() {
    return followRedirects;
  }

  public void setSSLSocketFactory(SSLSocketFactory socketFactory) {
    this.sslSocketFactory = socketFactory;
  }
  public SSLSocketFactory getSSLSocketFactory() {
    return sslSocketFactory;
  }

  /**
   * Connections are opened and closed inside performRequest, so the client keeps no connection
   * between calls.
   */
  public void close() {
  }
  
  /**
   * If the request throws, the exception propagates and the Leave line is not logged.
   */
  public <T> T execute(NpHttpRequest request, NpHttpResponseHandler<T> responseHandler) throws IOException {
    NpLog.trace(NP_HTTP, "Enter. url=%s", request.getUrl());
    T value = executeWithHandler(request, responseHandler);
    NpLog.trace(NP_HTTP, "Leave. url=%s", request.getUrl());

    return value;
  }
  
  /**
   * The handler runs after performRequest has already closed the connection's input stream.
   */
  public final <T> T executeWithHandler(NpHttpRequest request, NpHttpResponseHandler<T> responseHandler) throws IOException {
    NpHttpResponse response = performRequest(request);
    return responseHandler.handleResponse(response);
  }
  
  public final NpHttpResponse performRequest(NpHttpRequest request) throws IOException {
    request.finishHeaders();

    HttpURLConnection connection = null;

    try {
      // Only failures while preparing, sending and connecting are logged as connection errors.
      try {
        // An unsupported scheme raises IllegalArgumentException, which is unchecked, so it
        // bypasses the IOException catch and its log below.
        connection = prepareConnection(request);

        // The body is sent only when the request's doOutput() returned true; an entity on a
        // request with doOutput false is ignored.
        if (connection.getDoOutput()) {
          NpHttpEntity entity = request.getEntity();
              
          if (entity != null) {
            OutputStream os = null;

            try {
              os = connection.getOutputStream();
              entity.writeTo(os);
            }
            finally {
              // Runs even when writeTo throws, so the output stream is released before the
              // exception leaves.
              IOUtils.closeQuietly(os);
            }
          }
        }
        
        // If writing the body already opened the connection, HttpURLConnection ignores this call.
        connection.connect();
      }
      catch (IOException e) {
        NpLog.debug(NP_HTTP, "Connection error. exception=%s, msg=%s", e.getClass().getSimpleName(), e.getMessage());
        throw e;
      }

      // Failures from here onward are not logged as connection errors, but they still propagate
      // after the finally block.
      ensureResponseCode(connection);

      // Returns the status that ensureResponseCode already read.
      int statusCode = connection.getResponseCode();
      String statusMessage = connection.getResponseMessage();
      
      NpHttpEntity entity = NpHttpUtils.createEntityFromConnection(connection);
      NpHttpResponse response = new NpHttpResponse(statusCode, statusMessage, entity);
      
      // getHeaderFields can list the status line under a null key; that is the entry skipped
      // below.
      for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
        String headerName = entry.getKey();
        
        if (headerName == null) {
          continue; // Skip entries without a header name.
        }
        
        boolean handled = false;
        
        if (isDateHeader(headerName)) {
          long timestamp = connection.getHeaderFieldDate(headerName, -1); // -1 when the value is not a parsable date.
          
          // An unparsable date gives -1, so the header falls through and is stored as plain values
          // without a timestamp.
          if (timestamp >= 0) {
            // Stores the single value returned by getHeaderField rather than each entry in the
            // list.
            response.addHeaderDate(headerName, connection.getHeaderField(headerName), timestamp);
            handled = true;
          }
        }
        
        // Non-date headers, and date headers that did not parse, keep every value as a separate
        // NpHttpHeader, in list order.
        if (handled == false) {
          for (String value : entry.getValue()) {
            response.addHeader(headerName, value);
          }
        }
      }
      
      response.finishHeaders();

      return response;
    }
    finally {
      // Runs on success and on every exception, including when prepareConnection failed and
      // connection is still null.
      closeConnection(connection);
    }
  }
  
  public final HttpURLConnection prepareConnection(NpHttpRequest request) throws IOException {
    URL url;
    try {
      url = new URL(request.getUrl());
    }
    catch (MalformedURLException e) {
      NpLog.debug(NP_HTTP, "URL is malformed. url=%s", request.getUrl());
      // MalformedURLException is an IOException, so callers of execute receive it through the
      // declared IOException.
      throw e;
    }

    final String protocolString = url.getProtocol();
    
    // Refuse requests with unsupported schemes.
    if (isSupportedScheme(protocolString) == false) {
      NpLog.debug(NP_HTTP, "Protocol is not supported. protocol=%s", protocolString);
      throw new IllegalArgumentException(protocolString + " protocol is not supported.");
    }
    
    // Opening only creates the connection object; the server is not contacted until the body is
    // written or connect is called.
    HttpURLConnection connection = openConnection(url);
    configureConnection(connection);
    // Runs after configureConnection, so a request header named User-Agent replaces the client's
    // value, because setRequestProperty overwrites what addRequestProperty set.
    request.configureConnection(connection);

    return connection;
  }
  
  public final void configureConnection(HttpURLConnection connection) throws IOException {
    connection.setConnectTimeout(getConnectionTimeoutMillis());
    connection.setReadTimeout(getSocketTimeoutMillis());
    connection.setUseCaches(false);
    connection.setInstanceFollowRedirects(isFollowRedirects());
    
    if (connection instanceof HttpsURLConnection) {
      ((HttpsURLConnection) connection).setSSLSocketFactory(getSSLSocketFactory());
    }
    
    if (userAgent != null) {
      connection.addRequestProperty(USER_AGENT_HEADER, userAgent);
    }
  }
  
  /**
   * A null scheme returns false, because equals(null) is false.
   */
  public static boolean isSupportedScheme(String scheme) {
    for (String supported : SUPPORTED_SCHEMES) {
      if (supported.equals(scheme)) {
        return true;
      }
    }
    
    return false;
  }

  public static boolean isDateHeader(String headerName) {
    for (String dateHeader : DATE_HEADERS) {
      if (dateHeader.equals(headerName)) {
        return true;
      }
    }
    
    return false;
  }

  public static HttpURLConnection openConnection(URL url) throws IOException {
    // The cast holds for http and https URLs, which prepareConnection checks before calling this.
    return (HttpURLConnection) url.openConnection();
  }

  /** Reads the status line; on failure it retries once and rethrows the first failure if no status code can be obtained. */
  public static void ensureResponseCode(HttpURLConnection connection) throws IOException {
    try {
      // The first call sends the request if needed and reads the status line.
      connection.getResponseCode();
    }
    catch (IOException e1) {
      NpLog.debug(NP_HTTP, "An error has occurred in the first step. (exception=%s, msg=%s)", e1.getClass().getSimpleName(), e1.getMessage());
      
      try {
        int statusCode = connection.getResponseCode();
        
        // getResponseCode returns -1 when the response is not valid HTTP, and that counts as a
        // failed recovery.
        if (statusCode < 0) {
          NpLog.debug(NP_HTTP, "Failed to recovery, throw the first step's exception. (statusCode=%d)", statusCode);
          // This throw is caught by the catch block below, which logs again and rethrows the same
          // first exception.
          throw e1;
        }
      }
      catch (Throwable t) {
        NpLog.debug(NP_HTTP, "An error has occurred in the recovery step. (exception=%s, msg=%s)", t.getClass().getSimpleName(), t.getMessage());
        NpLog.debug(NP_HTTP, "Failed to recovery, throw the first step's exception.");

        throw e1;
      }
    }
  }

  /**
   * connection is null when prepareConnection failed before a connection was created.
   */
  public static void closeConnection(HttpURLConnection connection) {
    if (connection == null) {
      return;
    }

    try {
      // IOExceptions raised while obtaining the stream are swallowed, so cleanup never replaces
      // the request's own exception.
      IOUtils.closeQuietly(NpHttpUtils.getAvailableInputStream(connection));
    }
    catch (IOException e) {}
  }

}
