package com.draratro.snei.np.android.sso.share.net.http;

import com.draratro.snei.np.android.sso.share.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reading bodies from connections.
 */
public final class NpHttpUtils {

  private NpHttpUtils() {
  }

  /**
   * The body as UTF-8 text; an absent body is empty.
   */
  public static String toStringFromEntity(NpHttpEntity entity) throws IOException {
    if (entity == null) {
      return "";
    }
    InputStream input = entity.getContent();
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      IOUtils.copyLarge(input, buffer);
      return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      IOUtils.closeQuietly(input);
    }
  }

  /**
   * Reads the whole response body, from the error stream for an error status.
   */
  public static NpHttpEntity createEntityFromConnection(HttpURLConnection connection) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    InputStream input = getAvailableInputStream(connection);
    try {
      IOUtils.copyLarge(input, buffer);
    } finally {
      IOUtils.closeQuietly(input);
    }
    return new NpByteArrayEntity(buffer.toByteArray(), connection.getContentType());
  }

  /**
   * The input stream, or the error stream when the status is an error, or an empty stream.
   */
  public static InputStream getAvailableInputStream(HttpURLConnection connection) throws IOException {
    try {
      return connection.getInputStream();
    } catch (IOException e) {
      InputStream error = connection.getErrorStream();
      if (error == null) {
        if (connection.getResponseCode() < 0) {
          throw e;
        }
        return new ByteArrayInputStream(new byte[0]);
      }
      return error;
    }
  }
}
