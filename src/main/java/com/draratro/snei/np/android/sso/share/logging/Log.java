/*
 * Declares a logger with trace, debug, info, warn and error levels, plus warn and debug overloads
 * that take a Throwable.
 */
package com.draratro.snei.np.android.sso.share.logging;

public interface Log {
  public void trace(Object message);
  public void debug(Object message);
  public void info(Object message);
  public void warn(Object message);
  public void error(Object message);
  public void warn(Object message, Throwable t);
  public void debug(Object message, Throwable t);
}
