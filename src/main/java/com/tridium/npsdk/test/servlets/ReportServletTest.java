package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;

/**
 * Tests that the report servlet answers.
 */
public class ReportServletTest extends NPSDKServletTest
{
  /**
   * Verify SC - the report servlet answers OK.
   */
  public void verifySc()
  {
    session.setMethod("GET");
    session.setURI("/report");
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
      verify(false, "The report servlet did not answer OK (" + e.getMessage() + ")");
    }
  }

  public void test() throws NPSDKTestException
  {
    verifySc();
  }
}
