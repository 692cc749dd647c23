/*
 * Asks the daemon to stop through /stopdaemon on a freshly negotiated session, then checks for
 * HTTP status 200 and a success element whose statusCode attribute is 200. setup does all the HTTP
 * work and keeps only the parsed reply and the status code, and the verify methods inspect just
 * those two fields.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.HttpConnection;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class StopServletTest extends NPSDKServletTest
{

  public void setup() throws Exception {
    super.setup();

    session.disconnect(true);
    // Go around again to grab a fresh session
    try
    {
      try { Thread.sleep(250); } catch (Exception e) {}
      session.setMethod("GET");
      session.sendMessage("/"); // send message to initialize servlet negotiation
    }
    catch (java.lang.Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to negotiate new session");
    }

    // Built after renegotiation, so the token is appended for the new session.
    String uri = "/stopdaemon";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri); // note that this is NOT encoded
    HttpConnection connection = session.connect();
    xmlResponse = XParser.make(connection.getInputStream()).parse();
    rc = connection.getStatusCode();
  }

  public void verifySc()
  {
  	verify(rc == 200);
  }

  public void verifyXml()
  {
  	
  	verify("success".equals(xmlResponse.name()));
  	// A missing statusCode attribute falls back to -1 and so fails the check.
  	int statusCode = xmlResponse.geti("statusCode", -1);
  	verify(statusCode == 200, "Invalid statusCode value (" + statusCode + ")");
  }

  public void test() throws NPSDKTestException
  {
  	verifySc();
  	verifyXml();
  }

  private XElem xmlResponse;
  private int rc;
}
