/*
 * An IOException subtype with no-argument, message and cause constructors, so any code that
 * catches IOException also catches it.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import java.io.IOException;

public class NpClientProtocolException extends IOException {
  
  public static final long serialVersionUID = -2583601684084065429L;

  public NpClientProtocolException() {
    super();
  }
  
  public NpClientProtocolException(String message) {
    super(message);
  }
  
  public NpClientProtocolException(Throwable cause) {
    super(cause);
  }

}
