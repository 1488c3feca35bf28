/*
 * Name and value pair fixed at construction; NpHttpMessage's DateHeader subclass adds a parsed
 * timestamp.
 */
package com.draratro.snei.np.android.sso.share.net.http;

public class NpHttpHeader {
  
  public final String name;
  public final String value;

  public NpHttpHeader(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }
  public String getValue() {
    return value;
  }

}
