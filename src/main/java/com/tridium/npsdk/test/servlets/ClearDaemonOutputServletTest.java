package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.HttpConnection;

/**
 * Tests the cleardaemonoutput servlet.
 */
public class ClearDaemonOutputServletTest extends NPSDKServletTest
{
  public void verifySc()
  {
    try
    {
      // The session is renegotiated first, and the CSRF token is taken from the new session
      // afterwards.
      session.disconnect(true);
      // pause before negotiating a new session
      try { Thread.sleep(250); } catch (Exception ignore) {}
      try
      {
        // negotiate another session to make sure we are OK
        session.setMethod("GET");
        session.sendMessage("/");
      }
      catch (Exception e)
      {
        e.printStackTrace();
        verify(false, "Failed to negotiate new session");
      }

      // clear output
      String uri = "/cleardaemonoutput";
      uri = session.appendSessionCSRFToken(uri);
      session.setMethod("GET");
      session.setURI(uri);
      HttpConnection conn = session.connect();
      // Any exception, including a non-OK status, fails the test.
      conn.checkOk();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      e.printStackTrace();
    }
  }

  public void test() throws NPSDKTestException
  {
    verifySc();
  }
}
