/*
 * Requests "/" through the session and requires an OK status and a Set-Cookie header containing
 * SameSite=Strict. Any throwable ends the whole test run through exitTestWithMessage.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.HttpConnection;

public class DefaultServletTest extends NPSDKServletTest
{
  public void verifySc()
  {
    HttpConnection connection = null;
    try
    {
      session.setMethod("GET");
      session.setURI("/");
      connection = session.connect();
      connection.checkOk();
      String setCookie = connection.getResponseHeader("Set-Cookie");
      System.out.println(setCookie);
      verify(setCookie != null && setCookie.contains("SameSite=Strict"), "Expected cookie to have SameSite=Strict attribute.");
      connection.close();
      verify(true);
    }
    catch (Throwable t)
    {
      // Because && binds tighter than ||, this is three alternatives: a 401 status on the
      // connection, or "401: Unauthorized" in either the plain or the localized message; any of
      // them is reported as a likely credentials problem.
      if (connection != null && connection.getStatusCode() == 401
          || t.getMessage() != null && t.getMessage().contains("401: Unauthorized")
          || t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("401: Unauthorized"))
      {
        exitTestWithMessage("ERROR: Failed to pass default servlet test (" + t.getMessage() + "), credentials not valid?");
      }
      else
      {
        t.printStackTrace();
        exitTestWithMessage("ERROR: Failed to pass default servlet test (" + t.getMessage() + "), can not continue");
      }
    }
  }

  public void test()
    throws NPSDKTestException
  {
    verifySc();
  }
}
