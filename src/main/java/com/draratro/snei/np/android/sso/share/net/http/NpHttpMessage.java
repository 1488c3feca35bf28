/*
 * Holds the ordered header list shared by requests and responses, and duplicate names are allowed.
 * Date headers are stored as a private subclass, so getHeaderFieldDate can return the parsed time
 * without parsing it again.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import java.util.ArrayList;
import java.util.List;

public abstract class NpHttpMessage {
  
  /**
   * Keeps insertion order, so getFirstHeader returns the earliest header added with a matching
   * name.
   */
  public final List<NpHttpHeader> headers = new ArrayList<NpHttpHeader>();
  

  public void addHeader(NpHttpHeader header) {
    headers.add(header);
  }
  public void addHeader(String headerName, String value) {
    NpHttpHeader header = new NpHttpHeader(headerName, value);
    
    headers.add(header);
  }
  public void addHeaderDate(String headerName, String value, long timestamp) {
    headers.add(new DateHeader(headerName, value, timestamp));
  }
  
  /** Headers are compared in a case-insensitive manner for this lookup. */
  public NpHttpHeader getFirstHeader(String headerName) {
    for (NpHttpHeader header : headers) {
      // A null headerName never matches, because equalsIgnoreCase(null) returns false.
      if (header.getName().equalsIgnoreCase(headerName)) {
        return header;
      }
    }
    
    return null;
  }
  public List<NpHttpHeader> getAllHeaders() {
    // Changes to the returned list do not alter this message's headers.
    List<NpHttpHeader> allHeaders = new ArrayList<NpHttpHeader>(headers); // Return a copy.
    
    return allHeaders;
  }

  /**
   * Example: a header added by addHeaderDate("Date", v, 1000) returns 1000, while one added by
   * addHeader returns defaultValue; only the first header with that name is checked.
   */
  public long getHeaderFieldDate(String headerName, long defaultValue) {
    NpHttpHeader header = getFirstHeader(headerName);

    if (header instanceof DateHeader) {
      return ((DateHeader) header).getDate();
    }

    return defaultValue;
  }

  public final void finishHeaders() {}
  
  private static class DateHeader extends NpHttpHeader {
    
    public final long date;
    
    public DateHeader(String name, String value, long date) {
      super(name, value);
      
      this.date = date;
    }
    
    public long getDate() {
      return date;
    }
    
  }

}
