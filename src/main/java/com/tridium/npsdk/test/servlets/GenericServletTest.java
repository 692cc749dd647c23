package com.tridium.npsdk.test.servlets;

import com.tridium.niagarad.http.WebServer;
import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.HttpsConnection;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;
import com.tridium.nre.util.Version;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * GenericServletTest tests for header constraints that might be enforced
 * by a GenericServlet
 */
public class GenericServletTest
    extends NPSDKServletTest
{

////////////////////////////////////////////////////////////////
// Response header verification
////////////////////////////////////////////////////////////////

  /**
   * Verify the correctness of standard headers returned by Niagara servers
   */
  public void verifyResponseHeaders()
  {
    // Every check shares one try, so any exception is reported as the single failure message
    // below.
    try
    {
      session.setMethod("GET");
      session.setURI("/");

      HttpConnection connection = session.connect();

      // The headers below are read after close, so the connection must keep its response headers
      // once it is closed.
      connection.checkOk();
      
      // Close the connection right away
      connection.close();

      // Verify Niagara-Platform Header exists      
      String niagaraPlatform = connection.getResponseHeader("Niagara-Platform");
      verify(niagaraPlatform != null, "Missing Niagara-Platform Header, not a Niagara Daemon connection?");

      String server = connection.getResponseHeader("Server");
      verify(server != null, "Missing Server Header, not a Niagara Daemon connection?");
      assert server != null;
      verify(server.startsWith("Niagara Web Server/"), "Server Header did not start with \"Niagara Web Server/\", not a Niagara Daemon connection?");

      // Get the remote version and save it
      NiagaraDaemonServletTestRunner.remoteDaemonVersion = new Version(server.substring(server.indexOf('/')+1));
      // The version is everything after the first '/', e.g. "Niagara Web Server/4.10.1" gives
      // "4.10.1". verifyUserAgent compares against this field, so this method must run first.
      System.out.println("NOTICE: Remote version is '" + NiagaraDaemonServletTestRunner.remoteDaemonVersion + "'");
      
      String niagaraHostId = connection.getResponseHeader("Niagara-HostId");
      verify(niagaraHostId != null, "Missing Niagara-HostId Header, not a Niagara Daemon connection?");

      String niagaraStarted = connection.getResponseHeader("Niagara-Started");
      verify(niagaraStarted != null, "Missing Niagara-Started Header, not a Niagara Daemon connection?");
      
      // Strict-Transport-Security is only required on HTTPS; plain HTTP connections skip this
      // check.
      if( connection instanceof HttpsConnection )
      {
        // Verify HTTP Strict Transport Security headers for HTTPS connections
        String hstsHeader = connection.getResponseHeader("Strict-Transport-Security");
        verify(hstsHeader != null, "Missing Strict-Transport-Security header");
        assert hstsHeader != null;
        // The whole value must be "max-age=" followed by digits, so "max-age=31536000" passes,
        // while adding a directive such as "; includeSubDomains" fails.
        verify(HSTS_PATTERN.matcher(hstsHeader).matches(),
               "Strict-Transport-Security header value did not match pattern. Expected: " + HSTS_PATTERN + " actual: " + hstsHeader);
      }
      
      // Verify that the x-frame-options response header is set correctly
      String xframeOption = connection.getResponseHeader("x-frame-options");
      verify(xframeOption != null, "Missing x-frame-options header");
      // The comparison is case-sensitive, so "DENY" fails.
      verify("deny".equals(xframeOption), "x-frame-option did not specify 'deny', found '" + xframeOption + "'");
    }
    catch(Exception e)
    {
      System.out.println();
      e.printStackTrace();      
      verify(false, "Failed to validate server response headers");
    }
  }
  
  /**
   * Verify that the NiagaraWebServer responds with a Bad Request
   * response when writing a request header with an extremely
   * large value
   */
  public void verifyRequestHeaders()
  {
    // Attempt to write a header who's size is larger than the allowed maximum request header size
    // We need to use HttpURLConnection because the NiagaraDaemonClientSession requires non-malformed communications
    try
    {
      // Setup the request
      URL checkServletURL = new URL(NiagaraDaemonServletTestRunner._SECURE?"https":"http", NiagaraDaemonServletTestRunner._HOST, NiagaraDaemonServletTestRunner._PORT, "/");
      HttpURLConnection conn = (HttpURLConnection)checkServletURL.openConnection();
      if( conn instanceof HttpsURLConnection )
      {
        HttpsURLConnection httpsConn = (HttpsURLConnection)conn;
        // The HTTPS connection gets the socket factory and hostname verifier from HttpsConnection,
        // so the malformed request uses the same TLS setup as the session-based tests.
        httpsConn.setSSLSocketFactory((SSLSocketFactory)HttpsConnection.getDefaultSocketFactory());
        httpsConn.setHostnameVerifier(HttpsConnection.TRUSTING_HOSTNAME_VERIFIER);
      }
      
      // Add a header with an extremely large value
      conn.setRequestProperty("Connection", "close");
      // One value of the limit plus 10 characters is over the limit by itself; with a limit of
      // 8192 it is 8202 characters.
      conn.setRequestProperty("badheader", generateString(WebServer.getJettyMaxHttpRequestHeaderSize()+10)); //adding 10 (bogus) bytes is sufficient to "screw up" properly formatted header
      
      // Verify that we got the proper response code (i.e. the server responded that the request was malformed)
      int responseCode = conn.getResponseCode();
      // 431 is Request Header Fields Too Large.
      verify(responseCode == 431, "Failed to get a bad request response when writing a header that was too large");
      
      // Disconnect errors are ignored because the status has already been checked.
      try { conn.disconnect(); } catch(Throwable e) { }
    }
    catch(Exception e)
    {
      // Only this exact message counts as the server refusing the request; any other exception,
      // including one with a null message, fails.
      if( "Error writing to server".equals(e.getMessage()) ) //this is the -expected- message for when a bad client request is sent
      {
        verify(true);
      }
      else
      {
        System.out.println();
        System.out.println("Unexpected error message '" + e.getMessage() + "' when writing a bad request");
        e.printStackTrace();
        verify(false);
      }
    }

    // Attempt to write two headers who's size together is larger than the allowed maximum request header size
    // We need to use HttpURLConnection because the NiagaraDaemonClientSession requires non-malformed communications
    try
    {
      // Setup the request
      URL checkServletURL = new URL(NiagaraDaemonServletTestRunner._SECURE ? "https" : "http", NiagaraDaemonServletTestRunner._HOST, NiagaraDaemonServletTestRunner._PORT, "/");
      HttpURLConnection conn = (HttpURLConnection)checkServletURL.openConnection();
      if( conn instanceof HttpsURLConnection )
      {
        HttpsURLConnection httpsConn = (HttpsURLConnection)conn;
        httpsConn.setSSLSocketFactory((SSLSocketFactory)HttpsConnection.getDefaultSocketFactory());
        httpsConn.setHostnameVerifier(HttpsConnection.TRUSTING_HOSTNAME_VERIFIER);
      }
      
      // Add two headers with an extremely large value
      conn.setRequestProperty("Connection", "close");
      // Each value (limit minus 200) is under the limit alone, but together they exceed it; a
      // limit of 8192 gives two 7992-character values, 15984 in total. The limit must be at least
      // 200, or generateString gets a negative length.
      for(int i=0; i<2; i++)
        conn.addRequestProperty("badheader" + i, generateString(WebServer.getJettyMaxHttpRequestHeaderSize() - 200));
      
      // Verify that we got the proper response code (i.e. the server responded that the request was malformed)
      int responseCode = conn.getResponseCode();
      verify(responseCode == 431, "Failed to get a bad request response when writing a header that was too large");
      
      try { conn.disconnect(); } catch(Throwable e) { }
    }
    catch(Exception e)
    {
      if( "Error writing to server".equals(e.getMessage()) ) //this is the -expected- message for when a bad client request is sent
      {
        verify(true);
      }
      else
      {
        System.out.println();
        System.out.println("Unexpected error message '" + e.getMessage() + "' when writing a bad request");
        e.printStackTrace();
        verify(false);
      }
    }
  }

  /**
   * Verify handling of user agent headers by the GenericServlet
   */
  public void verifyUserAgent()
  {
    // Verify a "bad" User Agent gets rejected with Status 403: Forbidden
    {
      // Declared outside the try so the finally block can release them even when connect throws.
      HttpConnection connection = null;
      NiagaraDaemonClientSession cleanSession = null;
      try
      {
        // Create a new session
        cleanSession = new NiagaraDaemonClientSession(NiagaraDaemonServletTestRunner._HOST, NiagaraDaemonServletTestRunner._PORT, NiagaraDaemonServletTestRunner._USER, NiagaraDaemonServletTestRunner._PASSWORD, NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE, NiagaraDaemonServletTestRunner._SECURE);

        cleanSession.setMethod("GET");
        cleanSession.setURI("/");
        // A separate session is used, so the shared session keeps its own user agent.
        cleanSession.setUserAgent("BadUserAgent");
        connection = cleanSession.connect();
        connection.checkStatus(HttpURLConnection.HTTP_FORBIDDEN);
        verify(true);
      }
      catch(Exception e)
      {
        System.out.println();
        e.printStackTrace();      
        verify(false);
      }
      finally
      {
        // Cleanup errors are ignored so they cannot change the result already recorded.
        try { if(connection != null) connection.close(); } catch(Exception e) { }
        try { if(cleanSession != null) cleanSession.disconnect(true); } catch(Exception e) { }
      }
    }

    // If at least 4.0 verify that use agent version 3.8 gets rejected
    if(NiagaraDaemonServletTestRunner.remoteDaemonVersion.compareTo(new Version("4.0")) >= 0 )
    {
      // Reached only when the version stored by verifyResponseHeaders is at least 4.0.
      System.out.println("Remote version is 4.0+, verifying that AX client is rejected");
      tryUserAgentVersion("Niagara/3.8");
    }
    
    // If at least 4.3 verify that use agent version 4.2 gets rejected
    if(NiagaraDaemonServletTestRunner.remoteDaemonVersion.compareTo(new Version("4.3")) >= 0 )
    {
      System.out.println("Remote version is 4.2+, verifying that 4.2 client is rejected");
      tryUserAgentVersion("Niagara/4.2");
    }
    
    // Start out with an assortment of bad user agents
    tryUserAgentVersion("Niagara");
    tryUserAgentVersion("Niagar/");
    tryUserAgentVersion("Niagara/");
    tryUserAgentVersion("Niagara/4.");
    tryUserAgentVersion("Niagara/asdf");
    tryUserAgentVersion("Niagara/asdfsda.");
    // The last segment has more digits than a long can hold; a 403 is still expected.
    tryUserAgentVersion("Niagara/4.3.123213123213131231231231231231312312");
  }

  ////////////////////////////////////////////////////////////////
  // Private methods
  ////////////////////////////////////////////////////////////////
  
  private static final String _CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890-=[]'./\\`~!@$%^*()_+{}|:\"<>";

  /**
   * Returns length random characters from _CHARS, which contains no space, '#', '&', ';', ',' or
   * '?'. Zero gives an empty string; a negative length throws NegativeArraySizeException.
   */
  private static String generateString(int length)
  {
    Random rng = new SecureRandom();
    char[] text = new char[length];
    for (int i = 0; i < length; i++)
    {
        text[i] = _CHARS.charAt(rng.nextInt(_CHARS.length()));
    }
    return new String(text);
  }

  /**
   * Any exception from connecting or from the 403 status check is recorded as a failure that names
   * the user agent.
   */
  private void tryUserAgentVersion(String userAgent)
  {
    // Verify a "old" User Agent gets rejected with Status 403: Forbidden
    try
    {
      // Create a new session
      NiagaraDaemonClientSession cleanSession = new NiagaraDaemonClientSession(NiagaraDaemonServletTestRunner._HOST, NiagaraDaemonServletTestRunner._PORT, NiagaraDaemonServletTestRunner._USER, NiagaraDaemonServletTestRunner._PASSWORD, NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE, NiagaraDaemonServletTestRunner._SECURE);

      cleanSession.setMethod("GET");
      cleanSession.setURI("/");
      cleanSession.setUserAgent(userAgent);
      HttpConnection connection = cleanSession.connect();
      connection.checkStatus(HttpURLConnection.HTTP_FORBIDDEN);
      connection.close();
      cleanSession.disconnect(true);
      verify(true);
    }
    catch(Exception e)
    {
      verify(false, "Failed to get expected status when using invalid user agent '" + userAgent + "' (" + e +")");
    }    
  }
  
////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  private final static Pattern HSTS_PATTERN = Pattern.compile("^max-age=\\d+$");

////////////////////////////////////////////////////////////////
// NiagaraDaemonServletTest Implementation
////////////////////////////////////////////////////////////////

  public void test()
    throws NPSDKTestException
  {
    // verifyResponseHeaders must stay first because it sets remoteDaemonVersion, which
    // verifyUserAgent reads.
    verifyResponseHeaders();
    verifyRequestHeaders();
    
    // Quit if this test is not in the requested test list
    if( !NiagaraDaemonServletTestRunner.testList.isEmpty() && !NiagaraDaemonServletTestRunner.testList.contains(this.getClass().getSimpleName()) )
      return;
    
    // Reached only when testList is empty or names this class; the two header checks above run
    // either way.
    verifyUserAgent();
  }
  
}
