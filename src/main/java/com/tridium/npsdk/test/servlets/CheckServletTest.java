/*
 * Checks the daemon's /check endpoint in a fixed order. verifySc fetches it through the shared
 * session and parses the XML reply into xmlResponse. verifyXml then inspects that element, and
 * verifyNoAuthRequired sends a separate request over a plain HttpURLConnection that carries no
 * Authorization header. xmlResponse is assigned only in verifySc, so verifyXml depends on it
 * having run first.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.HttpsConnection;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Tests the check servlet.
 */
public class CheckServletTest extends NPSDKServletTest
{
  public void verifySc()
  {
    session.setMethod("GET");
    session.setURI("/check");
    try
    {
      HttpConnection conn = session.connect();
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      conn.checkOk();
    }
    catch (Throwable t)
    {
      // Refused connections and 403 replies are matched in both the plain and localized messages
      // and reported as a daemon probably not listening on the port; any other failure gets the
      // generic message.
      if ((t.getMessage() != null && t.getMessage().contains("Connection refused: connect")) ||
          (t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("Connection refused: connect"))||
          (t.getMessage() != null && t.getMessage().contains("403: Forbidden")) ||
          (t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("403: Forbidden")))
      {
        exitTestWithMessage("ERROR: Failed to pass check servlet test (" + t.getMessage() + "), daemon is not running on port?");
      }
      else
      {
        exitTestWithMessage("ERROR: Failed to pass check servlet test (" + t.getMessage() + "), can not continue");
      }
    }
  }

  public void verifyXml()
  {
    verify("success".equals(xmlResponse.name()));
    // With a default of -1, a reply lacking the statusCode attribute fails the check and reports
    // -1 as the value.
    int rc = xmlResponse.geti("statusCode", -1);
    verify(rc == 200, "Invalid statusCode value (" + rc + ")");
  }

  public void verifyNoAuthRequired()
  {
    try
    {
      // open our own connection so we can test for a 200 when no Authorization header is part of the request
      HttpURLConnection conn = (HttpURLConnection)(new URL(NiagaraDaemonServletTestRunner._SECURE?"https":"http", NiagaraDaemonServletTestRunner._HOST, NiagaraDaemonServletTestRunner._PORT, "/check")).openConnection();

      // The connection gets the test client's socket factory and hostname verifier only when
      // _SECURE selects the https scheme.
      if (conn instanceof HttpsURLConnection)
      {
        // use the test client's socket factory and hostname verifier
        HttpsURLConnection httpsConn = (HttpsURLConnection)conn;
        httpsConn.setSSLSocketFactory((SSLSocketFactory)HttpsConnection.getDefaultSocketFactory());
        httpsConn.setHostnameVerifier(HttpsConnection.TRUSTING_HOSTNAME_VERIFIER);
      }
      conn.setRequestProperty("user-agent", "Niagara/4.15.3");
      // Asks the server to close the connection after this single request instead of keeping it
      // alive.
      conn.setRequestProperty("Connection", "close");

      // make the request and verify we get a 200
      int responseCode = conn.getResponseCode();
      verify(responseCode == 200, "Failed to get a 200 status response from the check servlet without auth, got '" + responseCode + "'");
      conn.disconnect();
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      verify(false, "Unexpected throwable '" + t.getMessage() + "' occurred during check servlet testing");
    }
  }

  public void test() throws NPSDKTestException
  {
    // verifySc must come first because verifyXml reads the element it stores.
    verifySc();
    verifyXml();
    verifyNoAuthRequired();
  }

  private XElem xmlResponse;
}
