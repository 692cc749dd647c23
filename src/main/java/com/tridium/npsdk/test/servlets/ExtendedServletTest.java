package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;

/**
 * Tests that the extended servlet answers.
 */
public class ExtendedServletTest extends NPSDKServletTest
{
  /**
   * Verify SC - the extended servlet answers OK.
   */
  public void verifySc()
  {
    session.setMethod("GET");
    session.setURI("/extended");
    try
    {
      // Any exception from connecting or from the status check is reported as a failure with its
      // message.
      session.connect().checkOk();
      verify(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "The extended servlet did not answer OK (" + e.getMessage() + ")");
    }
  }

  public void test() throws NPSDKTestException
  {
    verifySc();
  }
}
