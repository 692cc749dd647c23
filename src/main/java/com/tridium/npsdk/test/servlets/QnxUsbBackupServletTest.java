package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.HttpConnection;

/**
 * Checks the usbbackup servlet from a new session with a CSRF token.
 */
public class QnxUsbBackupServletTest extends NPSDKServletTest
{

  //////////////////////////////////////////////////////////////////////////////
  // Verify
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Verify SC - the usbbackup servlet answers OK.
   */
  public void verifySc()
  {
    // start from a fresh session
    try
    {
      // The old session is dropped before the new one is made.
      session.disconnect(true);

      try
      {
        Thread.sleep(250);
      }
      catch (Exception e)
      {
        // do-nothing, this thread sleep is purely to give the server side
        // some breathing room to process our last err
      }

      try
      {
        // send an intermediate message to force a new session
        session.setMethod("GET");
        // The request to / gets the new session, so the token appended below belongs to that
        // session.
        session.sendMessage("/");
      }
      catch (Exception e)
      {
        e.printStackTrace();
        verify(false, "Failed to negotiate new session");
      }

      // The token is appended only after the new session exists.
      String uri = "/usbbackup";

      // append token
      uri = session.appendSessionCSRFToken(uri);

      session.setMethod("GET");
      session.setURI(uri);

      HttpConnection c = session.connect();
      c.checkOk();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // Test
  //////////////////////////////////////////////////////////////////////////////

  public void test() throws NPSDKTestException
  {
      verifySc();
  }
}
