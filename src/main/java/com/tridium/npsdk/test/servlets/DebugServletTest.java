/*
 * Exercises the daemon's /debug servlet: setup fetches its XML, and test then checks for status
 * 200 and a daemonDebug attribute, flips that flag, confirms the change and restores the original
 * value. The calls must run in this order, because verifyXml records originalDebugState, which
 * verifyModify then uses in both its toggle and restore URIs. When the flag was off before the
 * toggle, the root path is also probed with plain HttpURLConnection requests. Under SCRAM it must
 * answer with a 302 to /login on the same scheme and port, even with a forged Host header, while
 * /login itself answers 200; otherwise it must answer 401 with no redirect.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.HttpsConnection;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;
import com.tridium.npsdk.test.http.ScramDaemonAuthenticator;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class DebugServletTest extends NPSDKServletTest
{
  /**
   * Most recently parsed reply; setup and each checkDebugState call replace it.
   */
  private XElem xmlResponse;
  /**
   * Status of the latest request; verifySc reads the value from setup, so it must run before
   * verifyModify overwrites it.
   */
  private int rc;
  /**
   * Set only by verifyXml; if that has not run, it stays false.
   */
  private boolean originalDebugState;

  @Override
  public void setup()
    throws Exception
  {
    super.setup();
    session.setMethod("GET");
    session.setURI("/debug");
    HttpConnection connection = session.connect();
    rc = connection.getStatusCode();
    // The body is parsed as XML whatever the status code is; a non-XML body makes setup throw.
    xmlResponse = XParser.make(connection.getInputStream()).parse();
    connection.close();
  }

  public void verifySc()
  {
    verify(rc == 200);
  }

  public void verifyXml()
  {
    verify("debug".equals(xmlResponse.name()));
    // Reading with a null default tells a missing attribute apart from a present one before getb
    // parses it as a boolean.
    String debugEnabled = xmlResponse.get("daemonDebug", null);
    verify(debugEnabled != null);
    assert debugEnabled != null;
    originalDebugState = xmlResponse.getb("daemonDebug");
  }

  public void verifyModify()
  {
    // toggle debug state
    try
    {
      // For example, an original state of false gives "/debug?update=true&daemonDebug=true".
      String uri = "/debug?update=true&daemonDebug=" + !originalDebugState;
      // The update is a state-changing GET, so the session's CSRF token is added to the query.
      uri = session.appendSessionCSRFToken(uri);
      session.setMethod("GET");
      session.setURI(uri);
      HttpConnection connection = session.connect();
      rc = connection.getStatusCode();
      // The reply body is only drained; the actual state is confirmed by fetching /debug again in
      // checkDebugState.
      NiagaraDaemonClientSession.readFully(connection);
      connection.close();
      checkDebugState(!originalDebugState);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to modify the Daemon Debug state");
    }

    // Runs only when debug was off before, meaning the toggle has just switched it on.
    if (!originalDebugState)
    {
      // verify we get redirected to the login page when access the DD
      try
      {
        // hit the root page first, then check the auth behavior
        if (session.getAuthenticator() instanceof ScramDaemonAuthenticator)
        {
          // At this point we know that we have SCRAM auth
          session.setMethod("GET");
          // An authenticated request to the root through the session must succeed before the
          // unauthenticated probes.
          session.setURI("/");
          HttpConnection connection = session.connect();
          connection.checkOk();
          NiagaraDaemonClientSession.readFully(connection);
          connection.close();

          // use a plain Java URL connection to check the raw HTTP response
          URL rootServlet = new URL(NiagaraDaemonServletTestRunner._SECURE ? "https" : "http", NiagaraDaemonServletTestRunner._HOST, NiagaraDaemonServletTestRunner._PORT, "/");
          // A raw URL connection sends none of the session's credentials or cookies, so the server
          // sees an anonymous request.
          HttpURLConnection conn = (HttpURLConnection) rootServlet.openConnection();
          if (conn instanceof HttpsURLConnection)
          {
            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
            // TLS uses HttpsConnection's default socket factory and hostname verifier, so the
            // certificate is handled the same way as in the test's own client.
            httpsConn.setSSLSocketFactory((SSLSocketFactory) HttpsConnection.getDefaultSocketFactory());
            httpsConn.setHostnameVerifier(HttpsConnection.TRUSTING_HOSTNAME_VERIFIER);
          }
          conn.setRequestProperty("Connection", "close");
          // Redirects are not followed, so the 302 and its Location header can be inspected
          // directly.
          conn.setInstanceFollowRedirects(false);
          int responseCode = conn.getResponseCode();
          verify(responseCode == HttpURLConnection.HTTP_MOVED_TEMP, "Failed to get a URL redirection status code when expected");
          String redirectLocation = conn.getHeaderField("Location");
          verify(redirectLocation.startsWith(NiagaraDaemonServletTestRunner._SECURE ? "https" : "http"), "Failed to get the expected redirect protocol");
          verify(redirectLocation.endsWith("/login"), "Failed to get the expected redirect servlet");
          verify(redirectLocation.contains(String.valueOf(NiagaraDaemonServletTestRunner._PORT)), "Failed to get the expected redirect port");

          try
          {
            conn.disconnect();
          }
          catch (Throwable ignored)
          {
          }

          // Ensure that we can't inject locations into our redirect
          conn = (HttpURLConnection) rootServlet.openConnection();
          if (conn instanceof HttpsURLConnection)
          {
            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
            httpsConn.setSSLSocketFactory((SSLSocketFactory) HttpsConnection.getDefaultSocketFactory());
            httpsConn.setHostnameVerifier(HttpsConnection.TRUSTING_HOSTNAME_VERIFIER);
          }
          conn.setRequestProperty("Connection", "close");
          conn.setInstanceFollowRedirects(false);
          // A made-up Host header must not leak into the Location; the port and /login checks
          // still apply.
          conn.setRequestProperty("Host", "notareallocation:" + NiagaraDaemonServletTestRunner._PORT);
          responseCode = conn.getResponseCode();
          verify(responseCode == HttpURLConnection.HTTP_MOVED_TEMP, "Failed to get a URL redirection status code when expected");
          redirectLocation = conn.getHeaderField("Location");
          verify(redirectLocation.startsWith(NiagaraDaemonServletTestRunner._SECURE ? "https" : "http"), "Failed to get the expected redirect protocol");
          verify(redirectLocation.endsWith("/login"), "Failed to get the expected redirect servlet");
          verify(redirectLocation.contains(String.valueOf(NiagaraDaemonServletTestRunner._PORT)), "Failed to get the expected redirect port");
          verify(!redirectLocation.contains("notareallocation"), "Location should not point to an injected location");

          try
          {
            conn.disconnect();
          }
          catch (Throwable ignored)
          {
          }

          // Ensure accessing /login avoids redirects
          rootServlet = new URL(NiagaraDaemonServletTestRunner._SECURE ? "https" : "http", NiagaraDaemonServletTestRunner._HOST, NiagaraDaemonServletTestRunner._PORT, "/login");
          // The login page itself must answer 200 and carry no Location header; getHeaderField
          // returns null when the header is absent.
          conn = (HttpURLConnection) rootServlet.openConnection();
          if (conn instanceof HttpsURLConnection)
          {
            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
            httpsConn.setSSLSocketFactory((SSLSocketFactory) HttpsConnection.getDefaultSocketFactory());
            httpsConn.setHostnameVerifier(HttpsConnection.TRUSTING_HOSTNAME_VERIFIER);
          }
          conn.setRequestProperty("Connection", "close");
          conn.setInstanceFollowRedirects(false);
          responseCode = conn.getResponseCode();
          verify(responseCode == HttpURLConnection.HTTP_OK, "Failed to get a SC_OK status code when expected");
          redirectLocation = conn.getHeaderField("Location");
          verify(redirectLocation == null, "Should not have received a URI redirect on /login request");

          try
          {
            conn.disconnect();
          }
          catch (Throwable ignored)
          {
          }
        }
        else
        {
          // Any authenticator other than SCRAM: the root path must return a 401 challenge instead
          // of a redirect.
          session.setMethod("GET");
          session.setURI("/");
          HttpConnection connection = session.connect();
          connection.checkOk();
          NiagaraDaemonClientSession.readFully(connection);
          connection.close();

          // use a plain Java URL connection to check the raw HTTP response
          URL rootServlet = new URL(NiagaraDaemonServletTestRunner._SECURE ? "https" : "http", NiagaraDaemonServletTestRunner._HOST, NiagaraDaemonServletTestRunner._PORT, "/");
          HttpURLConnection conn = (HttpURLConnection) rootServlet.openConnection();
          if (conn instanceof HttpsURLConnection)
          {
            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
            httpsConn.setSSLSocketFactory((SSLSocketFactory) HttpsConnection.getDefaultSocketFactory());
            httpsConn.setHostnameVerifier(HttpsConnection.TRUSTING_HOSTNAME_VERIFIER);
          }
          conn.setRequestProperty("Connection", "close");
          conn.setInstanceFollowRedirects(false);
          int responseCode = conn.getResponseCode();
          verify(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED, "Failed to get a authorization status code when expected");
          String redirectLocation = conn.getHeaderField("Location");
          verify(redirectLocation == null, "Should not have gotten a URI redirect when using browser supported auth mode");

          try
          {
            conn.disconnect();
          }
          catch (Throwable ignored)
          {
          }
        }
      }
      catch (Exception e)
      {
        // An exception in either branch is reported as a single redirect-check failure.
        e.printStackTrace();
        verify(false, "Failed to verify the Daemon Debug login redirect");
      }
    }

    // restore debug state
    try
    {
      // The restore step runs even if the toggle or the redirect checks failed, so the daemon is
      // left in its original debug state.
      String uri = "/debug?update=true&daemonDebug=" + originalDebugState;
      uri = session.appendSessionCSRFToken(uri);
      session.setMethod("GET");
      session.setURI(uri);
      HttpConnection connection = session.connect();
      rc = connection.getStatusCode();
      NiagaraDaemonClientSession.readFully(connection);
      connection.close();
      checkDebugState(originalDebugState);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to modify the Daemon Debug state");
    }
  }

  public void test()
    throws NPSDKTestException
  {
    verifySc();
    verifyXml();
    verifyModify();
  }

  /**
   * Fetches /debug again and compares its daemonDebug value with the expected one; if the root
   * element is not "debug", the reply is dumped first so the failure can be diagnosed.
   */
  private void checkDebugState(boolean expectedState)
    throws Exception
  {
    session.setMethod("GET");
    session.setURI("/debug");
    HttpConnection connection = session.connect();
    rc = connection.getStatusCode();
    xmlResponse = XParser.make(connection.getInputStream()).parse();
    connection.close();
    if (!"debug".equals(xmlResponse.name()))
    {
      System.out.println("Actual response:");
      xmlResponse.dump();
      verify(false, "Debug servlet did not respond with debug XML");
    }

    String debugEnabled = xmlResponse.get("daemonDebug", null);
    verify(debugEnabled != null);
    assert debugEnabled != null;

    boolean actualDebugState = xmlResponse.getb("daemonDebug");
    verify(actualDebugState == expectedState);
  }
}
