/*
 * Exercises the daemon's /getdaemonoutput endpoint end to end. setup fetches an upgrade token over
 * HTTP and keeps the status and parsed XML, and test() then runs the checks in a fixed order. The
 * websocket checks read daemon output lines for each combination of follow and updatesOnly, then
 * try refused requests, concurrent readers and a connection limit. Much of the coordination runs
 * through static flags on HttpConnection and NiagaraDaemonClientSession, so each check sets them
 * on entry and puts them back in a finally block, and later checks rely on that reset. Helper
 * threads close streams to end blocking reads, and each join loop restores the interrupt flag if
 * it was interrupted.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.HttpsConnection;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;
import com.tridium.npsdk.test.http.message.GetDaemonOutputMessage;
import com.tridium.nre.jetty.log.NullLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * Uses the inherited session and verify helpers; setup must run before test because the status and
 * XML checks read fields that setup fills.
 */
public class DaemonOutputServletTest extends NPSDKServletTest
{
  /**
   * Jetty's global logger as it was before setup, put back by cleanup; it stays null if reading it
   * failed, and then cleanup leaves logging as it is.
   */
  private Logger previousJettyLog;    
  /**
   * Parsed body of the token request made in setup; verifyXml expects an upgraderequest root that
   * carries a token value.
   */
  private XElem xmlResponse;
  /**
   * HTTP status of that same token request, checked by verifySc.
   */
  private int rc;
  
  /**
   * Runs the base setup first so the session exists, silences Jetty, then makes one GET to
   * /getdaemonoutput and keeps its status and parsed XML before closing the connection.
   */
  public void setup()
    throws Exception
  {
    super.setup();
    
    // muffle logging
    try
    {
      previousJettyLog = Log.getLog();
      // Installs a no-op logger for the whole process; the old logger is saved on the line above
      // so that cleanup can restore it.
      Log.setLog(NullLogger.getInstance());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to configure Jetty logging for test");
    }
    
    // make our connection and store our input
    session.setMethod("GET");
    session.setURI("/getdaemonoutput");
    
    HttpConnection hc = session.connect();
    
    rc = hc.getStatusCode();
    // The body is parsed before close is called, because the stream comes from the connection.
    xmlResponse = XParser.make(hc.getInputStream()).parse();
    hc.close();
  }

  /**
   * Restores the saved Jetty logger before the base cleanup runs; when nothing was saved, the
   * logger is left untouched.
   */
  public void cleanup()
  {
    if (previousJettyLog != null)
      Log.setLog(previousJettyLog);

    super.cleanup();
  }

  /**
   * Passes only on HTTP 200 from the token request made in setup.
   */
  public void verifySc()
  {
    verify(rc == 200);
  }
  
  public void verifyXml()
  {
    verify("upgraderequest".equals(xmlResponse.name()),
      "Top level xml element name != \"upgraderequest\"");
    // A null from get is treated as a response without a token and fails the check.
    String token = xmlResponse.get("token");
    verify(token != null, "Valid response failed to include an upgrade token");
  }
  
  /**
   * Opens a daemon output websocket with the given flags and reads lines until the stream ends, a
   * read times out without follow, or a helper thread closes the stream. With follow, the helper
   * closes the stream after 3 seconds to simulate a client going away. Without follow, a helper
   * closes it only after reading stops. Zero lines still pass when updatesOnly is true.
   */
  public void verifyWebSocket(boolean follow, boolean updatesOnly)
    throws NPSDKTestException
  {
    System.out.println();
    System.out.println("Testing Niagara Daemon output with follow = " + follow + ", " +
        "updatesOnly = " + updatesOnly + "...");
    System.out.println();
    
    Thread t    = null;
    InputStream in = null;
    
    BufferedReader reader = null;
    try
    {
      // Request echoing is off for the websocket traffic; the finally block turns it back on even
      // when the read fails.
      HttpConnection.echoRequest = false;
      in = session.getWebSocketInputStream(new GetDaemonOutputMessage(follow, updatesOnly), 60000, 500);
      // A null stream means the websocket could not be set up; throwing sends control to the catch
      // below, which fails the check.
      if (in == null)
      {
        System.out.println("ERROR: Failed to initialize WebSocketInputStream");
        throw new Exception("Failed to initialize WebSocketInputStream");
      }
      reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      
      if (follow)
      {
        // The lambda needs an effectively final copy of in, because in is assigned more than once.
        InputStream iRef = in;
        t = new Thread(() ->
        {
          // With follow, a timeout only sends the loop round again, so this delayed close is what
          // ends reading unless the stream ends first.
          try { Thread.sleep(3 * 1000); System.out.println(); System.out.println("Simulating client disconnect.."); iRef.close(); } catch(Exception e) {}
        });
        t.start();
      }
      
      // set up read
      int count = 0;
      String nextLine = null;
      // A timeout on the first read leaves nextLine null, so the loop is skipped and count stays
      // 0.
      try { nextLine = reader.readLine(); } catch (InterruptedIOException e) {}
      while(nextLine != null)
      {
        // read a max of 20 lines with truncation
        if (count < 20)
        {
          // Lines at counts 0 to 19 are echoed, each cut by truncateWithEllipsis; later lines are
          // only counted, with one ...... marker printed when count is 21.
          System.out.println("     READ OUTPUT '" + truncateWithEllipsis(nextLine) + "'");
        }
        else if (count == 21)
        {
          System.out.println("     ......");
        }
        count++;

        // queue up next read
        try { nextLine = reader.readLine(); }
        catch (InterruptedIOException e)
        {
          // With follow, a timeout means no new output yet and the loop goes round again; without
          // follow, a timeout ends the read.
          if (follow)
          {
            continue;
          }
          else
          {
            // read timed out, stop reading
            break;
          }
        }
        catch (Exception e)
        {
          continue;
        }
      }
            
      System.out.println();
      System.out.println("Read " + count + " lines from output");
      
      // Without follow no helper thread was started, so one is started now to close the stream;
      // this also leaves t non-null for the join below.
      if (!follow)
      {
        // we need to close the input stream in this case
        InputStream iRef = in;
        t = new Thread(() ->
        {
          try { iRef.close(); } catch(Exception e) {}
        });
        t.start();
      }
      
      boolean interrupted = false;
      // Waits for the close thread and retries the join after an interrupt, then restores the
      // interrupt flag, so the close has finished before the check moves on.
      while (t.isAlive())
      {
        try
        {
          t.join();
        }
        catch (InterruptedException e)
        {
          interrupted = true;
          System.out.println("WARNING: Failed to join with stop thread " + t.getName() + " (" + e + ")");
        }
      }
      if (interrupted)
      {
        Thread.currentThread().interrupt();
      }

      // verify at least 1 line was read when testing without updates only (i.e. rollover output)
      if (!updatesOnly)
      {
        verify(count > 0, "Failed to read any output from the Niagara Daemon when updatesOnly = false");
      }
    }
    catch (Exception e)
    {
      // Any exception from setting up or reading the stream lands here and fails the check.
      System.out.println();
      System.out.println("ERROR: Exception occurred while obtaining Niagara Daemon output socket (" + e + ")");
      e.printStackTrace();
      verify(false);
    }
    finally
    {
      // These closes may repeat ones the helper thread already made; errors from either are
      // ignored.
      try { if (reader != null) reader.close(); } catch (Exception e) {}
      try { if (in != null) in.close(); } catch (Exception e) {}
      HttpConnection.echoRequest = true;
    }
  }
  
  /**
   * Steps through requests the daemon should refuse, one case after another on the shared session:
   * a missing user agent on the token or upgrade request, an empty or made-up token, no
   * credentials, wrong credentials, a wrong upgrade URI, and a token made stale by later token
   * requests. Each websocket case is set up through static switches on NiagaraDaemonClientSession
   * and must return a null stream. After each case the user agent is set and a request to / is
   * sent, which the finally block describes as repairing the session.
   */
  private void verifyUnauthorizedWebSocket(boolean follow, boolean updatesOnly)
    throws NPSDKTestException
  {
    InputStream in = null;
    HttpConnection.echoRequest = false;
    try
    {
      System.out.println();
      System.out.println("Validating unauthorized responses from websocket with follow = " + follow +
          ", updatesOnly = " + updatesOnly + "...");

      // attempt request missing user-agent in the initial token request
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest = false;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest = true;
      NiagaraDaemonClientSession.expectWebSocketError = true;
      // Each of these case blocks sets all five switches, so no setting carries over from the case
      // before it.
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken = null;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI = null;
      in = session.getWebSocketInputStream(new GetDaemonOutputMessage(follow, updatesOnly), 60000, 500);
      verify(in == null, "Failed to get null input stream when missing user-agent in token request");
      // A 250 ms pause separates the refused attempt from the repair request that follows.
      try { Thread.sleep(1000 / 4); } catch (Exception e) {}
      session.setUserAgent("Niagara/4.15.3");
      session.sendMessage("/");
      System.out.print("..");

      // attempt request missing user-agent in the websocket upgrade request
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest = true;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest = false;
      NiagaraDaemonClientSession.expectWebSocketError = true;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken = null;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI = null;
      in = session.getWebSocketInputStream(new GetDaemonOutputMessage(follow, updatesOnly), 60000, 500);
      verify(in == null, "Failed to get null input stream when missing user-agent in upgrade request");
      try { Thread.sleep(1000 / 4); } catch (Exception e) {}
      session.setUserAgent("Niagara/4.15.3");
      session.sendMessage("/");
      System.out.print("..");

      // attempt request with an empty token
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest = true;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest = true;
      NiagaraDaemonClientSession.expectWebSocketError = true;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken = "";
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI = null;
      in = session.getWebSocketInputStream(new GetDaemonOutputMessage(follow, updatesOnly), 60000, 500);
      verify(in == null, "Failed to get null input stream when using invalid token");
      try { Thread.sleep(1000 / 4); } catch (Exception e) {}
      session.setUserAgent("Niagara/4.15.3");
      session.sendMessage("/");
      System.out.print("..");

      // attempt request with an invalid token
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest = true;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest = true;
      NiagaraDaemonClientSession.expectWebSocketError = true;
      // Same as the empty-token case but with a made-up token string.
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken = "InvalidToken";
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI = null;
      in = session.getWebSocketInputStream(new GetDaemonOutputMessage(follow, updatesOnly), 60000, 500);
      verify(in == null, "Failed to get null input stream when using invalid token");
      try { Thread.sleep(1000 / 4); } catch (Exception e) {}
      session.setUserAgent("Niagara/4.15.3");
      session.sendMessage("/");
      System.out.print("..");

      // attempt to get token without providing authorization
      URL daemonOutputUrl = new URL(NiagaraDaemonServletTestRunner._SECURE ? "https" : "http",
          NiagaraDaemonServletTestRunner._HOST,
          NiagaraDaemonServletTestRunner._PORT,
          "/getdaemonoutput");
      // Bypasses the client session, so no credentials are sent at all. The scheme follows
      // _SECURE, host and port come from the runner, and only a user agent and a Connection: close
      // header are set.
      HttpURLConnection conn = (HttpURLConnection) daemonOutputUrl.openConnection();
      if(conn instanceof HttpsURLConnection)
      {
        HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
        // For HTTPS the connection uses the socket factory and hostname verifier from
        // HttpsConnection instead of the JVM defaults.
        httpsConn.setSSLSocketFactory((SSLSocketFactory) HttpsConnection.getDefaultSocketFactory());
        httpsConn.setHostnameVerifier(HttpsConnection.TRUSTING_HOSTNAME_VERIFIER);
      }
      conn.setRequestProperty("user-agent", "Niagara/4.15.3");
      conn.setRequestProperty("Connection", "close");
      // getResponseCode sends the request; the case passes only on 401.
      int returnCode = conn.getResponseCode();
      verify(returnCode == HttpURLConnection.HTTP_UNAUTHORIZED,
          "Unexpected status code '" + returnCode + "' when missing credentials");
      try { Thread.sleep(1000 / 4); } catch (Exception e) {}
      session.setUserAgent("Niagara/4.15.3");
      session.sendMessage("/");
      System.out.print("..");

      // attempt request with bad username and password
      String user = NiagaraDaemonServletTestRunner._USER + "wrong";
      // Both the user name and the password get wrong appended, so neither matches the configured
      // account; a separate session carries them, so the shared session keeps its credentials.
      String password = NiagaraDaemonServletTestRunner._PASSWORD + "wrong";
      NiagaraDaemonClientSession altSession = new NiagaraDaemonClientSession(
          NiagaraDaemonServletTestRunner._HOST,
          NiagaraDaemonServletTestRunner._PORT,
          user,
          password,
          NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE,
          NiagaraDaemonServletTestRunner._SECURE);
      altSession.setMethod("GET");
      altSession.setURI("/getdaemonoutput");
      // verifyUnauthorizedResponse accepts a 401 either as a status code or inside an exception
      // message.
      verifyUnauthorizedResponse(altSession, "Wrong credentials");
      try { Thread.sleep(1000 / 4); } catch (Exception e) {}
      session.setUserAgent("Niagara/4.15.3");
      session.sendMessage("/");
      System.out.print("..");

      // attempt request with hand-modified uri
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest = true;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest = true;
      NiagaraDaemonClientSession.expectWebSocketError = true;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken = "";
      // Combines an empty token with a replaced upgrade URI; the stream must still come back null.
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI = "/nottherighturi";
      in = session.getWebSocketInputStream(new GetDaemonOutputMessage(follow, updatesOnly), 60000, 500);
      verify(in == null, "Failed to get null input stream when using invalid URI");
      try { Thread.sleep(1000 / 4); } catch (Exception e) {}
      session.setUserAgent("Niagara/4.15.3");
      session.sendMessage("/");
      System.out.print("..");

      // verify that a historic, valid token gets invalidated after further token requests
      session.setMethod("GET");
      session.setURI("/getdaemonoutput");
      HttpConnection hc = session.connect();
      hc.checkOk();
      XElem xmlResponse = XParser.make(hc.getInputStream()).parse();
      // This token was valid when issued; it is kept to be replayed after ten newer tokens have
      // been requested.
      String validToken = xmlResponse.get("token");
      hc.close();
      // request more tokens so the old one is invalidated
      for (int i = 0; i < 10; i++)
      {
        System.out.print(".");
        hc = session.connect();
        hc.checkOk();
        hc.close();
        // Ten extra token requests, 150 ms apart and about 1.5 s in total, each closed right away.
        try { Thread.sleep(150); } catch (Exception e) {}
      }
      // now attempt to use that old token
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken = validToken;
      in = session.getWebSocketInputStream(new GetDaemonOutputMessage(follow, updatesOnly), 60000, 500);
      // Replaying the first token must now be refused, giving a null stream.
      verify(in == null, "Failed to get null input stream when using old token");
      try { Thread.sleep(1000 / 4); } catch (Exception e) {}
      session.setUserAgent("Niagara/4.15.3");
      session.sendMessage("/");
      System.out.print("..");
    }
    catch (Exception e)
    {
      System.out.println();
      System.out.println("ERROR: Exception occurred while obtaining Niagara Daemon output socket (" + e + ")");
      e.printStackTrace();
      // Any exception in these cases fails the check rather than counting as a refusal.
      verify(false, "Unexpected exception occurred during verification");
    }
    finally
    {
      try { if (in != null) in.close(); } catch (Exception e) {}
      // Resets every switch to its default and repairs the session even when a case failed,
      // because later checks use the same static state and session.
      NiagaraDaemonClientSession.expectWebSocketError = false;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest = true;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest = true;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken = null;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI = null;
      session.setUserAgent("Niagara/4.15.3");
      try { session.sendMessage("/"); }
      catch (Exception e)
      {
        e.printStackTrace();
        verify(false, "Unexpected exception occurred when repairing session (" + e + ")");
      }
      HttpConnection.echoRequest = true;
    }
  }
  
  /**
   * Runs six threads at once, each with its own client session and websocket stream, reading up to
   * 1000 lines and printing a dot every 10. Start times are spread by a random delay. Each thread
   * ends its stream the same way verifyWebSocket does. The caller joins all threads and then
   * pauses 1.5 s.
   */
  private void verifyStressWebSocket(boolean follow, boolean updatesOnly)
    throws NPSDKTestException
  {
    System.out.println();
    System.out.println("Stress testing the Niagara Daemon output with follow = " + follow + ", " +
        "updatesOnly = " + updatesOnly + "...");
    
    HttpConnection.echoRequest = false;
    try
    {
      Thread[] threads = new Thread[6];
      for (int i = 0; i < threads.length; i++)
      {
        int tIndex = i;
        threads[i] = new Thread("WebSocketStressThread" + i)
        {
          public void run()
          {
            try
            {
              // stagger thread start with a random delay, failures are ignored
              int secondThreadsDelay = 5;
              // Example: thread 2 sleeps 0 plus nextInt(2500), so 0 to 2499 ms; thread 5 sleeps 5
              // to 2504 ms. The SecureRandom is seeded from the current time in milliseconds.
              int delay = (tIndex < 5) ? 0 : secondThreadsDelay;
              try { Thread.sleep(delay + new SecureRandom(
                String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8)).nextInt(1000 * 5 / 2)); } catch (Exception e) {}
              
              // open a daemon output stream for this thread
              Thread t        = null;
              NiagaraDaemonClientSession cSession = null;
              InputStream in  = null;
              
              BufferedReader reader = null;
              try
              {
                // Each thread builds its own session from the runner's settings instead of using
                // the shared session, so each one opens a separate stream.
                cSession = new NiagaraDaemonClientSession(
                  NiagaraDaemonServletTestRunner._HOST,
                  NiagaraDaemonServletTestRunner._PORT,
                  NiagaraDaemonServletTestRunner._USER,
                  NiagaraDaemonServletTestRunner._PASSWORD,
                  NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE,
                  NiagaraDaemonServletTestRunner._SECURE);
                in = cSession.getWebSocketInputStream(new GetDaemonOutputMessage(follow, updatesOnly), 60000, 500);
                if (in == null)
                {
                  System.out.println("ERROR: Failed to initialize WebSocketInputStream");
                  throw new Exception("Failed to initialize WebSocketInputStream");
                }
                reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                
                if (follow)
                {
                  InputStream iRef = in;
                  t = new Thread(() ->
                  {
                    try { Thread.sleep(3 * 1000); iRef.close(); } catch(Exception e) {}
                  });
                  t.start();
                }
                
                // set up read
                int count = 0;
                String nextLine = null;
                try { nextLine = reader.readLine(); } catch (InterruptedIOException e) {}
                while(nextLine != null)
                {
                  // read 1000 lines, print a dot every 10
                  if (count < 1000)
                  {
                    // Dots print at counts 0, 10, up to 990, so at most 100 per thread; once count
                    // reaches 1000, the next pass through the loop breaks.
                    if (count % 10 == 0)
                      HttpConnection.printHelper('.');
                  }
                  else
                  {
                    break;
                  }
                  count++;
          
                  // queue up next read
                  try { nextLine = reader.readLine(); }
                  catch (InterruptedIOException e)
                  {
                    if (follow)
                    {
                      continue;
                    }
                    else
                    {
                      // read timed out, stop reading
                      break;
                    }
                  }
                  catch (Exception e)
                  {
                    continue;
                  }
                }
                      
                if (!follow)
                {
                  // we need to close the input stream in this case
                  InputStream iRef = in;
                  t = new Thread(() ->
                  {
                    try { iRef.close(); } catch(Exception e) {}
                  });
                  t.start();
                }
                
                boolean interrupted = false;
                while (t.isAlive())
                {
                  try
                  {
                    t.join();
                  }
                  catch (InterruptedException e)
                  {
                    interrupted = true;
                    System.out.println("WARNING: Failed to join with stop thread " + t.getName() + " (" + e + ")");
                  }
                }
                if (interrupted)
                {
                  Thread.currentThread().interrupt();
                }

                // verify at least 1 line was read when testing without updates only (i.e. rollover output)
                if (!updatesOnly)
                {
                  verify(count > 0, "Failed to read any output from the Niagara Daemon when updatesOnly = false");
                }
              }
              catch (Exception e)
              {
                System.out.println();
                System.out.println("ERROR: Exception occurred while obtaining Niagara Daemon output socket (" + e + ")");
                e.printStackTrace();
                // Failures here call exitTestWithMessage instead of verify, and the message points
                // at the remote daemon output.
                exitTestWithMessage("ERROR: Stress test failed (" + e.getMessage() + "), check for " +
                    "errors in remote daemon output");
              }
              finally
              {
                try { if (reader != null) reader.close(); } catch (Exception e) {}
                try { if (in != null) in.close(); } catch (Exception e) {}
                // The per-thread session is also disconnected after its stream is closed, with
                // errors ignored.
                try { if (cSession != null) cSession.disconnect(true); } catch (Exception e) {}
              }
              // One more dot marks that this thread has finished.
              HttpConnection.printHelper('.');
              
              // brief pause before the thread ends
              try { Thread.sleep(1000 / 4); } catch(Exception e) {}
            }
            catch (Throwable t)
            {
              // Catches anything thrown outside the inner handling, errors included, so the thread
              // reports it before it ends.
              System.out.println();
              System.out.println("ERROR: Exception occurred while obtaining Niagara Station output socket (" + t + ")");
              t.printStackTrace();
              exitTestWithMessage("ERROR: Stress test failed (" + t.getMessage() + "), check for " +
                  "errors in remote daemon output");
            }
          }
        };
      }
      
      // execute all threads
      for (Thread t : threads)
      {
        // All threads are created first and then started back to back.
        t.start();
      }
      
      // join all threads
      boolean interrupted = false;
      // Joins each thread in turn and retries after an interrupt; the interrupt flag is restored
      // once all threads have ended.
      for (Thread t : threads)
      {
        while (t.isAlive())
        {
          try
          {
            t.join();
          }
          catch (InterruptedException e)
          {
            interrupted = true;
            System.out.println("WARNING: Failed to join with concurrent thread " + t.getName() + " (" + e + ")");
          }
        }
      }
      if (interrupted)
      {
        Thread.currentThread().interrupt();
      }
      
      // short pause before moving on
      try { Thread.sleep(1000 + 500); } catch (Throwable t) {}
    }
    finally
    {
      // Clears HttpConnection.charsPrinted and turns echoing back on for the checks that follow.
      HttpConnection.charsPrinted = 0;
      HttpConnection.echoRequest = true;
    }
  }
  
  /**
   * Opens 11 follow, update-only streams 250 ms apart and keeps each stream and session in
   * parallel lists. It then expects the first stream to carry a session-list-full message, and the
   * last to show a too-many-clients message or fail with Pipe closed. After closing the last two
   * clients it opens one more and expects no too-many-clients message on it. The finally block
   * closes every stream and session still in the lists.
   */
  private void verifyLimitWebSocket()
    throws NPSDKTestException
  {
    System.out.println();
    System.out.println("Verifying limits on Niagara Daemon output...");
    
    HttpConnection.echoRequest = false;
    
    // set up clients, wait to verify we raise an error when we try to connect when list is full
    ArrayList<NiagaraDaemonClientSession> sessions = new ArrayList<>();
    ArrayList<InputStream> inputs = new ArrayList<>();
    try
    {
      for (int i = 0; i < 11; i++)
      {
        try
        {
          NiagaraDaemonClientSession cSession = new NiagaraDaemonClientSession(
              NiagaraDaemonServletTestRunner._HOST,
              NiagaraDaemonServletTestRunner._PORT,
              NiagaraDaemonServletTestRunner._USER,
              NiagaraDaemonServletTestRunner._PASSWORD,
              NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE,
              NiagaraDaemonServletTestRunner._SECURE);
          // Each stream here asks to follow output, with updatesOnly set.
          InputStream in = cSession.getWebSocketInputStream(new GetDaemonOutputMessage(true, true), 60000, 500);
          if (in == null)
          {
            System.out.println("ERROR: Failed to initialize WebSocketInputStream");
            throw new Exception("Failed to initialize WebSocketInputStream");
          }
          // Streams and sessions are added together, so index i in inputs and in sessions refers
          // to the same client.
          inputs.add(in);
          sessions.add(cSession);
          HttpConnection.printHelper('.');
          try { Thread.sleep(1000 / 4); } catch (Exception e) {}
        }
        catch (Exception e)
        {
          System.out.println();
          System.out.println("ERROR: Exception occurred while obtaining Niagara Daemon output socket (" + e + ")");
          e.printStackTrace();
          verify(false);
        }
      }
      
      boolean foundExpected = false;
      
      // verify we denied the 11th connection request
      try
      {
        // Reads the first client's stream until the rejection notice appears or the stream ends; a
        // timeout ends the search with foundExpected still false. Closing this reader also closes
        // inputs.get(0).
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputs.get(0))))
        {
          String nextLine = reader.readLine();
          while  (nextLine != null)
          {
            if (nextLine.contains("SessionList: session list full, ignoring new follow daemon output request from client"))
            {
              foundExpected = true;
              break;
            }
            nextLine = reader.readLine();
          }
        }
      }
      catch (InterruptedIOException e) {}
      catch (Exception e)
      {
        System.out.println();
        System.out.println("ERROR: Exception occurred while obtaining Niagara Daemon output socket (" + e + ")");
        e.printStackTrace();
        verify(false);
      }
      verify(foundExpected, "Failed to find SessionList reject message in limit test when expected");

      // verify pipe closed client was actually disconnected
      foundExpected = false;
      try
      {
        // The last stream belongs to the 11th client; the case also passes when the read fails
        // with the message Pipe closed.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputs.get(inputs.size() - 1))))
        {
          String nextLine = reader.readLine();
          while  (nextLine != null)
          {
            if (nextLine.contains(
              "TOO MANY OUTPUT CLIENTS DETECTED, CANNOT STREAM OUTPUT!"))
            {
              foundExpected = true;
              break;
            }
            nextLine = reader.readLine();
          }
        }
      }
      catch (IOException ioe)
      {
        // Any other IOException, a timeout included, leaves foundExpected false, so the check
        // below fails.
        if ("Pipe closed".equals(ioe.getMessage()))
        {
          foundExpected = true;
        }
      }
      catch (Exception e)
      {
        System.out.println();
        System.out.println("ERROR: Exception occurred while obtaining Niagara Daemon output socket (" + e + ")");
        e.printStackTrace();
        verify(false);
      }
      verify(foundExpected, "Failed to find SessionList reject message in limit test when expected");
      
      // disconnect two clients so we can test that limits are actually lifted
      try
      {
        // Removes from the end, first the 11th client and then the 10th, closing both streams
        // before disconnecting the matching sessions.
        inputs.remove(inputs.size() - 1).close();
        inputs.remove(inputs.size() - 1).close();
        sessions.remove(sessions.size() - 1).disconnect(true);
        sessions.remove(sessions.size() - 1).disconnect(true);
      }
      catch (Exception e)
      {
        System.out.println();
        System.out.println("ERROR: Exception occurred while closing Niagara Station output socket (" + e + ")");
        e.printStackTrace();
        verify(false);
      }
      
      // verify we accept the 10th connection request
      try
      {
        // Opens one client in place of those removed; the lists hold it at the end again.
        NiagaraDaemonClientSession cSession = new NiagaraDaemonClientSession(
            NiagaraDaemonServletTestRunner._HOST,
            NiagaraDaemonServletTestRunner._PORT,
            NiagaraDaemonServletTestRunner._USER,
            NiagaraDaemonServletTestRunner._PASSWORD,
            NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE,
            NiagaraDaemonServletTestRunner._SECURE);
        InputStream in = cSession.getWebSocketInputStream(new GetDaemonOutputMessage(true, true), 60000, 500);
        if (in == null)
        {
          System.out.println("ERROR: Failed to initialize WebSocketInputStream");
          throw new Exception("Failed to initialize WebSocketInputStream");
        }
        inputs.add(in);
        sessions.add(cSession);
        HttpConnection.printHelper('.');
        
        // give output some time before reading from the socket
        try { Thread.sleep(1000 / 4); } catch (Exception e) {}
      }
      catch (Exception e)
      {
        System.out.println();
        System.out.println("ERROR: Exception occurred while obtaining Niagara Daemon output socket (" + e + ")");
        e.printStackTrace();
        verify(false);
      }
      
      // now verify that the 10th connection request is not immediately denied
      foundExpected = false;
      try
      {
        // Same scan as for the 11th client, but here the message must not appear; a timeout or the
        // end of the stream counts as not found.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputs.get(inputs.size() - 1))))
        {
          String nextLine = reader.readLine();
          while (nextLine != null)
          {
            if (nextLine.contains(
                "TOO MANY OUTPUT CLIENTS DETECTED, CANNOT STREAM OUTPUT!"))
            {
              foundExpected = true;
              break;
            }
            nextLine = reader.readLine();
          }
        }
      }
      catch (InterruptedIOException e) {}
      catch (Exception e)
      {
        System.out.println();
        System.out.println("ERROR: Exception occurred while obtaining Niagara Daemon output socket (" + e + ")");
        e.printStackTrace();
        verify(false);
      }
      verify(!foundExpected, "Unexpectedly found SessionList denied message in limit test");
      
      System.out.println();
    }
    finally
    {
      // clean up so we don't leave active connections open
      for (InputStream in : inputs)
      {
        // Some of these streams were already closed by the readers above; errors from closing them
        // again are ignored.
        try { if (in != null) in.close(); } catch (Exception e) {}
      }
      for (NiagaraDaemonClientSession s : sessions)
      {
        try { if (s != null) s.disconnect(true); } catch (Exception e) {}
      }
      HttpConnection.echoRequest = true;
    }
  }

  /**
   * Returns an empty string for null. When TextUtil.truncate returns a shorter string for maxLen
   * 150, ... is appended, so a 200-character line that comes back as 150 characters prints as 153.
   */
  private static String truncateWithEllipsis(String stringToTruncate)
  {
    if (stringToTruncate == null)
    {
      return "";
    }
    
    int maxLen = 150;
    String truncated = TextUtil.truncate(stringToTruncate, maxLen);
    if (truncated.length() != stringToTruncate.length())
    {
      truncated = truncated + "...";
    }
    return truncated;
  }
  
  /**
   * Connects with the given session and requires a 401, either as the status code or as an
   * exception whose message contains 401: Unauthorized. context appears only in the failure text.
   * The connection is closed afterwards when one was obtained.
   */
  private void verifyUnauthorizedResponse(NiagaraDaemonClientSession session, String context)
  {
    HttpConnection hc = null;
    try
    {
      hc = session.connect();
      verify(hc.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED,
          "Unexpected status code '" + hc.getStatusMessage() + "'");
    }
    catch (Throwable t)
    {
      // a 401 unauthorized response may surface as an exception instead of a status code
      if (t.getMessage() != null && t.getMessage().contains("401: Unauthorized") ||
          t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("401: Unauthorized"))
      {
        // The exception path counts as a pass when the 401 text is present in either message.
        verify(true);
      }
      // any other failure is unexpected
      else
      {
        t.printStackTrace();
        verify(false, "Failed to get Unauthorized response to request with context '" + context + "': " +
          t.getMessage());
      }
    }
    if (hc != null) hc.close();
  }

  /**
   * Runs the checks in a fixed order: the status and XML from setup first, then the four follow
   * and updatesOnly combinations for plain reads, refused requests and stress runs, and the limit
   * check last.
   */
  public void test() throws NPSDKTestException
  {
    verifySc();
    verifyXml();
    verifyWebSocket(false, false);
    verifyWebSocket(true, false);
    verifyWebSocket(false, true);
    verifyWebSocket(true, true);
    verifyUnauthorizedWebSocket(false, false);
    verifyUnauthorizedWebSocket(true, false);
    verifyUnauthorizedWebSocket(false, true);
    verifyUnauthorizedWebSocket(true, true);
    verifyStressWebSocket(false, false);
    verifyStressWebSocket(true, false);
    verifyStressWebSocket(false, true);
    verifyStressWebSocket(true, true);
    verifyLimitWebSocket();
  }

}
