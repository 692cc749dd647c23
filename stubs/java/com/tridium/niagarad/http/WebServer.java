package com.tridium.niagarad.http;

/**
 * Stand-in for Niagara's WebServer (a proprietary niagarad class): the
 * daemon's web server settings; here only its request header limit, the
 * one the stand-in daemon enforces.
 */
public final class WebServer
{
  private WebServer()
  {
  }

  /**
   * Largest request line plus header block, in bytes, the daemon accepts.
   */
  public static int getJettyMaxHttpRequestHeaderSize()
  {
    return MAX_REQUEST_HEADER_SIZE;
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static final int MAX_REQUEST_HEADER_SIZE = 8192;
}
