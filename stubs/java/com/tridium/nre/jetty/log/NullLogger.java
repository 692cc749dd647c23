/*
 * A Jetty Logger that drops every message and reports debug as off even after setDebugEnabled;
 * getLogger hands back this one shared instance for any name.
 */
package com.tridium.nre.jetty.log;

import org.eclipse.jetty.util.log.Logger;

/**
 * Stand-in for Niagara's NullLogger (a proprietary NRE class): a Jetty 9.4 Logger that
 * discards everything; the tests install it to mute Jetty around WebSocket reads.
 */
public final class NullLogger
  implements Logger
{
  private NullLogger()
  {
  }

  /**
   * The singleton.
   */
  public static NullLogger getInstance()
  {
    return INSTANCE;
  }

  @Override
  public String getName()
  {
    return "null";
  }

  @Override
  public void warn(String msg, Object... args)
  {
  }

  @Override
  public void warn(Throwable thrown)
  {
  }

  @Override
  public void warn(String msg, Throwable thrown)
  {
  }

  @Override
  public void info(String msg, Object... args)
  {
  }

  @Override
  public void info(Throwable thrown)
  {
  }

  @Override
  public void info(String msg, Throwable thrown)
  {
  }

  @Override
  public boolean isDebugEnabled()
  {
    return false;
  }

  @Override
  public void setDebugEnabled(boolean enabled)
  {
  }

  @Override
  public void debug(String msg, Object... args)
  {
  }

  @Override
  public void debug(String msg, long value)
  {
  }

  @Override
  public void debug(Throwable thrown)
  {
  }

  @Override
  public void debug(String msg, Throwable thrown)
  {
  }

  @Override
  public Logger getLogger(String name)
  {
    return this;
  }

  @Override
  public void ignore(Throwable ignored)
  {
  }

  private static final NullLogger INSTANCE = new NullLogger();
}
