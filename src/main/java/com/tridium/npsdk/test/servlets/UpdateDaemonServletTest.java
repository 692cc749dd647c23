/*
 * Drives a Niagara Daemon's /updatedaemon servlet through one shared HTTP client session, sending
 * GET requests with query parameters and checking status codes, response headers and XML or JSON
 * bodies. test() is the single entry point and calls the verify methods in a fixed order. Simple
 * action requests run first. Next comes the subscription license sequence, once in the configured
 * mode and once in the other mode. Then settings are read from /platformInfo, changed, re-read and
 * restored. Last come requests that restart the web server and require reconnecting. The four
 * subscriptionPoll fields carry results from the start and status requests into the wait loop and
 * the registration checks, while xmlResponse and rc carry the baseline captured by setup into the
 * first two checks. Every request first rewrites the shared session's method and URI, so calls
 * must run one after another.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;
import com.tridium.nre.util.LicenseMode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import org.jose4j.json.JsonUtil;

/**
 * Each public verify method exercises one servlet parameter or one related group of requests,
 * using the inherited session and verify helpers together with the runner's static configuration
 * (ports, license mode and implementation flags).
 */
public class UpdateDaemonServletTest extends NPSDKServletTest
{
  @Override
  public void setup() throws Exception
  {
    // The inherited session is used right after the parent setup; this parameterless baseline
    // request is sent without a CSRF token.
    super.setup();

    session.setMethod("GET");
    session.setURI("/updatedaemon");

    HttpConnection conn = session.connect();

    // The body is parsed before the status code is read; both results are kept in fields for
    // verifySc and verifyXml, which test() calls first.
    xmlResponse = XParser.make(conn.getInputStream()).parse();

    rc = conn.getStatusCode();
    conn.close();

  }

  /**
   * Passes only if the parameterless baseline request made in setup answered 200.
   */
  public void verifySc()
  {
    verify(rc == 200);
  }

  public void verifyXml()
  {
    // The root element of the baseline XML must be named success.
    verify("success".equals(xmlResponse.name()));
    // geti falls back to -1 when the attribute is missing, so an absent statusCode fails with the
    // message "Invalid statusCode value (-1)" instead of throwing.
    int statusCode = xmlResponse.geti("statusCode", -1);
    verify(statusCode == 200, "Invalid statusCode value (" + statusCode + ")");
  }

  /**
   * Sends rebuildSignatureRegistry=true and requires a 200; the body is drained but not inspected.
   * The dump-threads, time zone, garbage collection and license reload checks below follow the
   * same request, check, drain and close pattern.
   */
  public void verifyRebuildSignatureRegistry()
  {
    String uri = "/updatedaemon?rebuildSignatureRegistry=true";
    // The CSRF token is appended to every /updatedaemon request that carries a parameter; the
    // baseline request in setup and the /platformInfo reads go without it.
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();

      // let's make sure we get a servlet success scode
      conn.checkOk();

      // read the output
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      // Any exception from connect, checkOk or draining is printed and turned into a failed
      // verification rather than propagating directly.
      e.printStackTrace();
      verify (false);
    }

    // The close comes after the catch, so it is reached on success and on a caught failure; conn
    // stays null only when connect itself threw.
    if (conn != null)
    {
      conn.close();
    }

  }

  /**
   * Same pattern as the signature registry check, with dumpThreads=true.
   */
  public void verifyDumpThreads()
  {
    String uri = "/updatedaemon?dumpThreads=true";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();

      // let's make sure we get a servlet success scode
      conn.checkOk();

      // read the output
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null)
    {
      conn.close();
    }

  }

  public void verifyReloadTz()
  {
    // Same pattern with reloadTz=true.
    String uri = "/updatedaemon?reloadTz=true";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();

      // let's make sure we get a servlet success scode
      conn.checkOk();

      // read the output
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null)
    {
      conn.close();
    }

  }

  public void verifyGC()
  {
    // Same pattern with garbageCollection=true.
    String uri = "/updatedaemon?garbageCollection=true";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();

      // let's make sure we get a servlet success scode
      conn.checkOk();

      // read the output
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null)
    {
      conn.close();
    }

  }

  public void verifyReloadLicense()
  {
    // Same pattern with reloadLicenses=true; test() runs it before the subscription checks.
    String uri = "/updatedaemon?reloadLicenses=true";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();

      // let's make sure we get a servlet success scode
      conn.checkOk();

      // read the output
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null)
    {
      conn.close();
    }

  }

  public void verifyReloadLicenseMode()
  {
    // Same pattern with reloadLicenseMode=true; test() calls it right after each
    // verifySubscriptionMode.
    String uri = "/updatedaemon?reloadLicenseMode=true";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();

      // let's make sure we get a servlet success scode
      conn.checkOk();

      // read the output
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null)
    {
      conn.close();
    }

  }

  /**
   * Sets the daemon's license mode. The parameter value is whatever the enum's toString returns,
   * and only a 200 passes. test() follows each call with verifyReloadLicenseMode before any check
   * that depends on the mode.
   */
  public void verifySubscriptionMode(LicenseMode desiredLicenseMode)
  {
    String uri = "/updatedaemon?subscriptionMode=" + desiredLicenseMode.toString();
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();

      // let's make sure we get a servlet success scode
      conn.checkOk();

      // read the output
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null)
    {
      conn.close();
    }

  }

  /**
   * Requests updateSubscriptionLicense and checks the response against the mode the caller
   * expects. In perpetual mode only a 400 passes. In subscription mode 200, 400 and 500 are
   * accepted, and only a 200 body is read, echoed as at most 20 lines followed by a marker.
   */
  public void verifyUpdateSubscriptionLicense(LicenseMode expectedLicenseMode)
  {
    String uri = "/updatedaemon?updateSubscriptionLicense=true";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    InputStream through = null;
    BufferedReader bis = null;
    try
    {
      conn = session.connect();

      // let's make sure we get expected response from server during subscription mode
      // notice we accept all known response codes, because this is a best effort call
      if (expectedLicenseMode == LicenseMode.SUBSCRIPTION)
      {
        int sc = conn.getStatusCode();
        // Any code other than 200, 400 or 500 fails. A 400 or 500 skips the header checks and
        // falls through to the finally block, which drains its body.
        if ((sc != 200) && (sc != 500) && (sc != 400))
        {
          verify(false, "Failed to get a known status code for request 'updateSubscriptionLicense' while in subscription mode");
        }

        // for 200 response, validate http headers, then read response
        if (sc == 200)
        {
          String contentType = conn.getResponseHeader("Content-Type");
          verify("text/xml".equals(contentType), "Failed to get expected Content-Type in a updateSubscriptionLicense response, got '" + contentType + "'");

          int contentLength = conn.getResponseHeaderInt("Content-Length");
          // A non-positive Content-Length fails the check.
          if (contentLength <= 0)
          {
            verify(false, "Content-Length should have been present in a updateSubscriptionLicense response");
          }

          // read the output
          // because we don't know the formatting of the XML response, just output the first few lines
          through = conn.getInputStream();
          if (through == null)
          {
            System.out.println("ERROR: Failed to initialize InputStream in subscription license test");
            throw new Exception("Failed to initialize InputStream in subscription license test");
          }

          int lineCount = 0;
          bis = new BufferedReader(new InputStreamReader(through, StandardCharsets.UTF_8));
          String line = bis.readLine();
          System.out.println();
          System.out.println("     UPDATE SUBSCRIPTION LICENSE RESPONSE:");
          System.out.println();
          while (line != null)
          {
            if (lineCount < 20)
            {
              System.out.println("     " + truncateWithEllipsis(line));
            }
            else if (lineCount == 20)
            {
              System.out.println("     ......");
            }

            lineCount++;

            // A read error partway through stops the loop and keeps the count reached so far
            // instead of failing the test.
            try
            {
              line = bis.readLine();
            }
            catch (Exception e)
            {
              break;
            }
          }

          System.out.println();
          System.out.println("     Read " + lineCount + " lines from output");
          System.out.println();
        }
      }
      else
      {
        // in perpetual mode, we expect 400
        conn.checkStatus(400);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }
    finally
    {
      try
      {
        // Reader and stream are closed separately and their close errors are swallowed, so the
        // connection below is still drained and closed.
        if (bis != null) { bis.close(); }
      }
      catch (Exception e) {}

      try
      {
        if (through != null) { through.close(); }
      }
      catch (Exception e) {}

      // Only a 200 body was consumed through the reader above. Any other status, including the
      // expected 400 in perpetual mode, still has an unread body, which is drained before closing.
      if ((conn != null) && (conn.getStatusCode() != 200))
      {
        // read the output
        NiagaraDaemonClientSession.readFully(conn);
      }

      if (conn != null)
      {
        conn.close();
      }
    }

  }

  /**
   * regenerateNreId must succeed in subscription mode and be rejected with 400 otherwise; the body
   * is drained in both cases.
   */
  public void verifyRegenerateNreId(LicenseMode expectedLicenseMode)
  {
    String uri = "/updatedaemon?regenerateNreId=true";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();

      // let's make sure we get a servlet success scode
      if (expectedLicenseMode == LicenseMode.SUBSCRIPTION)
      {
        conn.checkOk();
      }
      else
      {
        // in perpetual mode, we expect 400
        conn.checkStatus(400);
      }

      // read the output
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null)
    {
      conn.close();
    }

  }

  /**
   * Starts the access-token poll and returns true only when the servlet answered 200 and its JSON
   * body was parsed without an exception. test() passes the result to verifyRegisterDevice, where
   * it selects the expected status of the full registration request.
   */
  public boolean verifyStartAccessTokenPoll(LicenseMode expectedLicenseMode)
  {
    boolean isPolling = false;

    String uri = "/updatedaemon?startAccessTokenPoll=true";

    // reset information about poll request
    subscriptionPollInterval = -1;
    subscriptionPollIsComplete = false;
    subscriptionPollIsFailure = false;
    subscriptionPollFailureMessage = null;

    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    InputStream through = null;
    BufferedReader bis = null;
    try
    {
      conn = session.connect();

      // let's make sure we get expected response from server during subscription mode
      // notice we check for all known responses, this is best effort call during polling periods
      if (expectedLicenseMode == LicenseMode.SUBSCRIPTION)
      {
        int sc = conn.getStatusCode();
        // Only 200 and 500 are known results here; unlike updateSubscriptionLicense, a 400 fails
        // in subscription mode.
        if ((sc != 200) && (sc != 500))
        {
          verify(false, "Failed to get a known status code for request 'startAccessTokenPoll' while in subscription mode");
        }

        // for 200 response, validate http headers, then read response
        String contentType = conn.getResponseHeader("Content-Type");
        // The Content-Type is read before branching because both branches check it:
        // application/json for a 200, text/xml for the error response.
        if (sc == 200)
        {
          verify("application/json".equals(contentType), "Failed to get expected Content-Type in a startAccessTokenPoll response, got '" + contentType + "'");

          int contentLength = conn.getResponseHeaderInt("Content-Length");
          if (contentLength <= 0)
          {
            verify(false, "Content-Length should have been present in a startAccessTokenPoll response");
          }

          // read the output and parse the json
          // the json should have the following keys: device_code, user_code, verification_uri and interval
          through = conn.getInputStream();
          if (through == null)
          {
            System.out.println("ERROR: Failed to initialize InputStream in subscription license test");
            throw new Exception("Failed to initialize InputStream in subscription license test");
          }

          // Lines are joined with no separator, since readLine drops the line breaks and the JSON
          // parse does not need them.
          StringBuilder json = new StringBuilder();
          bis = new BufferedReader(new InputStreamReader(through, StandardCharsets.UTF_8));
          String line = bis.readLine();
          while (line != null)
          {
            json.append(line);

            try
            {
              line = bis.readLine();
            }
            catch (Exception e)
            {
              break;
            }
          }

          Map<String, Object> jsonData = JsonUtil.parseJson(json.toString());
          // Exactly four entries are allowed, so an extra key fails even when all four expected
          // keys are present.
          verify(jsonData.size() == 4, "Failed to find expected number of json entries for start request, got " + jsonData.size());
          verify(jsonData.containsKey("device_code"), "Failed to find device_code in start poll request");
          verify(jsonData.containsKey("user_code"), "Failed to find user_code in start poll request");
          verify(jsonData.containsKey("verification_uri"), "Failed to find verification_uri in start poll request");
          verify(jsonData.containsKey("interval"), "Failed to find interval in start poll request");
          // The cast on the next line depends on this check. The interval is kept in seconds;
          // test() later multiplies it by 1000 * 5 to get the wait limit, so an interval of 5
          // becomes 25000 ms.
          verify(jsonData.get("interval") instanceof Long, "Failed to find interval as Long in start poll request");
          subscriptionPollInterval = (Long) jsonData.get("interval");

          // isPolling is set only after the parse; an exception anywhere earlier leaves it false.
          isPolling = true;
        }
        else
        {
          verify("text/xml".equals(contentType), "Failed to get expected Content-Type in a startAccessTokenPoll response, got '" + contentType + "'");

          int contentLength = conn.getResponseHeaderInt("Content-Length");
          if (contentLength <= 0)
          {
            verify(false, "Content-Length should have been present in a startAccessTokenPoll response");
          }

          // read the response for reporting purposes
          through = conn.getInputStream();
          if (through == null)
          {
            System.out.println("ERROR: Failed to initialize InputStream in subscription license test");
            throw new Exception("Failed to initialize InputStream in subscription license test");
          }

          // The error body is gathered into one string for XParser and joined the same way as the
          // JSON.
          StringBuilder msg = new StringBuilder();
          bis = new BufferedReader(new InputStreamReader(through, StandardCharsets.UTF_8));
          String line = bis.readLine();
          while (line != null)
          {
            msg.append(line);

            try
            {
              line = bis.readLine();
            }
            catch (Exception e)
            {
              break;
            }
          }

          // parse the error response
          XElem xml = XParser.make(msg.toString()).parse();
          // The failure reason is expected in the text attribute of message/nonlocalized under the
          // root; each step is verified before the next one is dereferenced.
          XElem messageElem = xml.elem("message");
          verify(messageElem != null, "Failed to locate message element in error response");
          // The assert repeats the verify and runs only when assertions are enabled.
          assert messageElem != null;
          XElem textElem = messageElem.elem("nonlocalized");
          verify(textElem != null, "Failed to locate nonlocalized element in error response");
          assert textElem != null;
          String text = textElem.get("text");
          verify(text != null, "Failed to locate error text in error response");
          assert text != null;
          // A 500 counts as a known outcome here, so the reason is only printed as a notice.
          System.out.println("NOTICE: Subscription License startAccessTokenPoll failed while in subscription mode, reason = '" + text + "'");
        }
      }
      else
      {
        // in perpetual mode, we expect 400
        conn.checkStatus(400);

        // read the output
        NiagaraDaemonClientSession.readFully(conn);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }
    finally
    {
      try
      {
        // Unlike the update and status methods, this finally block closes without draining: the
        // perpetual branch drains inline, and the 200 and 500 paths read their bodies through the
        // reader.
        if (bis != null) { bis.close(); }
      }
      catch (Exception e) {}

      try
      {
        if (through != null) { through.close(); }
      }
      catch (Exception e) {}

      if (conn != null)
      {
        conn.close();
      }
    }

    return isPolling;
  }

  /**
   * Reads the poll state into the three subscriptionPoll fields. waitForPollComplete calls this
   * repeatedly and watches subscriptionPollIsComplete.
   */
  public void verifyGetAccessTokenPollStatus(LicenseMode expectedLicenseMode)
  {
    String uri = "/updatedaemon?getAccessTokenPollStatus=true";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    InputStream through = null;
    BufferedReader bis = null;
    try
    {
      conn = session.connect();

      // most of the time responses should be 200, only expect an error when not in subscription mode
      if (expectedLicenseMode == LicenseMode.SUBSCRIPTION)
      {
        // In subscription mode only a 200 passes; a status request is not allowed the 500 outcome
        // that the start and deregister requests accept.
        conn.checkOk();

        // validate return headers, then read response
        String contentType = conn.getResponseHeader("Content-Type");
        verify("application/json".equals(contentType), "Failed to get expected Content-Type in a getAccessTokenPollStatus response, got '" + contentType + "'");

        int contentLength = conn.getResponseHeaderInt("Content-Length");
        if (contentLength <= 0)
        {
          verify(false, "Content-Length should have been present in a getAccessTokenPollStatus response");
        }

        // read the output and parse the json
        // the json should have the following keys: isComplete, isFailure, failureMessage
        through = conn.getInputStream();
        if (through == null)
        {
          System.out.println("ERROR: Failed to initialize InputStream in subscription license test");
          throw new Exception("Failed to initialize InputStream in subscription license test");
        }

        StringBuilder json = new StringBuilder();
        bis = new BufferedReader(new InputStreamReader(through, StandardCharsets.UTF_8));
        String line = bis.readLine();
        while (line != null)
        {
          json.append(line);

          try
          {
            line = bis.readLine();
          }
          catch (Exception e)
          {
            break;
          }
        }

        Map<String, Object> jsonData = JsonUtil.parseJson(json.toString());
        // Exactly three keys are expected; an extra key fails.
        verify(jsonData.size() == 3, "Failed to find expected number of json entries for status request, got " + jsonData.size());
        verify(jsonData.containsKey("isComplete"), "Failed to find isComplete in start poll request");
        verify(jsonData.containsKey("isFailure"), "Failed to find isFailure in start poll request");
        verify(jsonData.containsKey("failureMessage"), "Failed to find failureMessage in start poll request");
        // The flags arrive as JSON strings rather than booleans. Boolean.parseBoolean treats
        // "true" in any letter case as true and every other string, such as "yes", as false.
        verify(jsonData.get("isComplete") instanceof String, "Failed to find isComplete as String in start poll request");
        subscriptionPollIsComplete = Boolean.parseBoolean((String)jsonData.get("isComplete"));
        verify(jsonData.get("isFailure") instanceof String, "Failed to find isFailure as String in start poll request");
        subscriptionPollIsFailure = Boolean.parseBoolean((String)jsonData.get("isFailure"));
        verify(jsonData.get("failureMessage") instanceof String, "Failed to find failureMessage as String in start poll request");
        subscriptionPollFailureMessage = (String)jsonData.get("failureMessage");
        // A reported failure must carry a non-empty message; when isFailure is false the message
        // may be empty.
        if (subscriptionPollIsFailure == true)
        {
          verify(!subscriptionPollFailureMessage.isEmpty(), "Poll request failed but did not include a failureMessage");
        }
      }
      else
      {
        // in perpetual mode, we expect 400
        conn.checkStatus(400);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }
    finally
    {
      try
      {
        if (bis != null) { bis.close(); }
      }
      catch (Exception e) {}

      try
      {
        if (through != null) { through.close(); }
      }
      catch (Exception e) {}

      // A 200 body was read above, so only other statuses, such as the perpetual 400, are drained
      // here.
      if ((conn != null) && (conn.getStatusCode() != 200))
      {
        // read the output
        NiagaraDaemonClientSession.readFully(conn);
      }

      if (conn != null)
      {
        conn.close();
      }
    }

  }

  /**
   * Sends stopAccessTokenPoll. test() calls it before the first registration, to clear any poll
   * still running, and again after the status check.
   */
  public void verifyStopAccessTokenPoll(LicenseMode expectedLicenseMode)
  {
    String uri = "/updatedaemon?stopAccessTokenPoll=true";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();

      // let's make sure we get a servlet success scode
      if (expectedLicenseMode == LicenseMode.SUBSCRIPTION)
      {
        conn.checkOk();
      }
      else
      {
        // in perpetual mode, we expect 400
        conn.checkStatus(400);
      }

      // read the output
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null)
    {
      conn.close();
    }

  }

  /**
   * Sends three registerDevice requests: one with no parameters, one with only licenseKey, and one
   * with licenseKey plus existingNreId. The first two must be rejected with 400 in either mode.
   * The third depends on the mode, on isPolling and on subscriptionPollIsFailure, so in the second
   * call it must come after the start, status and wait steps have filled those values.
   */
  public void verifyRegisterDevice(LicenseMode expectedLicenseMode, boolean isPolling)
  {
    String uri = "/updatedaemon?registerDevice=true";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    InputStream through = null;
    BufferedReader bis = null;
    try
    {
      conn = session.connect();

      // regardless of the license mode, we expect a 400 with missing params
      conn.checkStatus(400);

      // read the output
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    // Each request's connection is closed before conn is reused for the next request.
    if (conn != null) { conn.close(); }

    // try again with the existingNreId parameter still missing
    uri = "/updatedaemon?registerDevice=true&licenseKey=NotARealLicenseKeyIHope";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    conn = null;
    try
    {
      conn = session.connect();

      // regardless of the license mode, we expect a 400 with missing params
      conn.checkStatus(400);

      // read the output
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null) { conn.close(); }

    // now try a registration with all parameters present
    uri = "/updatedaemon?registerDevice=true&licenseKey=NotARealLicenseKeyIHope&existingNreId=NotARealNreId";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    conn = null;
    try
    {
      conn = session.connect();

      // Expected outcome of the full request in subscription mode: without polling, 400; with
      // polling that reported failure, 400; with polling that did not fail, 500. test() first
      // calls this with isPolling false, so 400 is expected, and later with the start result.
      if (expectedLicenseMode == LicenseMode.SUBSCRIPTION)
      {
        // 400 or 500 is allowed depending on failure path in 'registerDevice' call
        if (isPolling == true)
        {
          // if polling succeeded, then we expect 500 response
          // but if polling failed, we expect a 400 response
          if (subscriptionPollIsFailure == true)
          {
            conn.checkStatus(400);
          }
          else
          {
            conn.checkStatus(500);
          }
        }
        else
        {
          // if we were not polling, we expect a 400 response
          conn.checkStatus(400);
        }

        // validate return headers, then read response
        String contentType = conn.getResponseHeader("Content-Type");
        // Both the 400 and the 500 must carry a text/xml error body with a positive
        // Content-Length.
        verify("text/xml".equals(contentType), "Failed to get expected Content-Type in a registerDevice response, got '" + contentType + "'");

        int contentLength = conn.getResponseHeaderInt("Content-Length");
        if (contentLength <= 0)
        {
          verify(false, "Content-Length should have been present in a registerDevice response");
        }

        // read the response for reporting purposes
        through = conn.getInputStream();
        if (through == null)
        {
          System.out.println("ERROR: Failed to initialize InputStream in subscription license test");
          throw new Exception("Failed to initialize InputStream in subscription license test");
        }

        StringBuilder msg = new StringBuilder();
        bis = new BufferedReader(new InputStreamReader(through, StandardCharsets.UTF_8));
        String line = bis.readLine();
        while (line != null)
        {
          msg.append(line);

          try
          {
            line = bis.readLine();
          }
          catch (Exception e)
          {
            break;
          }
        }

        // parse the error response
        XElem xml = XParser.make(msg.toString()).parse();
        // As for the start request, the reason is taken from message/nonlocalized/@text and only
        // printed; the status checks above decide pass or fail.
        XElem messageElem = xml.elem("message");
        verify(messageElem != null, "Failed to locate message element in error response");
        assert messageElem != null;
        XElem textElem = messageElem.elem("nonlocalized");
        verify(textElem != null, "Failed to locate nonlocalized element in error response");
        assert textElem != null;
        String text = textElem.get("text");
        verify(text != null, "Failed to locate error text in error response");
        assert text != null;
        System.out.println("NOTICE: Subscription License registerDevice failed while in subscription mode, reason = '" + text + "'");
      }
      else
      {
        // in perpetual mode, we expect 400
        conn.checkStatus(400);

        // read the output
        NiagaraDaemonClientSession.readFully(conn);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }
    finally
    {
      try
      {
        if (bis != null) { bis.close(); }
      }
      catch (Exception e) {}

      try
      {
        if (through != null) { through.close(); }
      }
      catch (Exception e) {}

      if (conn != null)
      {
        conn.close();
      }
    }

  }

  /**
   * Deregisters the device. In subscription mode a 200 must carry JSON with a single licenseKey
   * entry and a 500 must carry an XML error reason; in perpetual mode only a 400 passes.
   */
  public void verifyDeregisterDevice(LicenseMode expectedLicenseMode)
  {
    String uri = "/updatedaemon?deregisterDevice=true";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    InputStream through = null;
    BufferedReader bis = null;
    try
    {
      conn = session.connect();

      // let's make sure we get expected response from server during subscription mode
      // notice we check for all known responses, this is best effort call during polling periods
      if (expectedLicenseMode == LicenseMode.SUBSCRIPTION)
      {
        int sc = conn.getStatusCode();
        if ((sc != 200) && (sc != 500))
        {
          verify(false, "Failed to get a known status code for request 'deregisterDevice' while in subscription mode");
        }

        // for 200 response, validate http headers, then read response
        String contentType = conn.getResponseHeader("Content-Type");
        if (sc == 200)
        {
          verify("application/json".equals(contentType), "Failed to get expected Content-Type in a deregisterDevice response, got '" + contentType + "'");

          int contentLength = conn.getResponseHeaderInt("Content-Length");
          if (contentLength <= 0)
          {
            verify(false, "Content-Length should have been present in a deregisterDevice response");
          }

          // read the output and parse the json
          // the json should have a single 'licenseKey' entry
          through = conn.getInputStream();
          if (through == null)
          {
            System.out.println("ERROR: Failed to initialize InputStream in subscription license test");
            throw new Exception("Failed to initialize InputStream in subscription license test");
          }

          StringBuilder json = new StringBuilder();
          bis = new BufferedReader(new InputStreamReader(through, StandardCharsets.UTF_8));
          String line = bis.readLine();
          while (line != null)
          {
            json.append(line);

            try
            {
              line = bis.readLine();
            }
            catch (Exception e)
            {
              break;
            }
          }

          Map<String, Object> jsonData = JsonUtil.parseJson(json.toString());
          // Only one entry is allowed, so any extra key fails the check.
          verify(jsonData.size() == 1, "Failed to find expected number of json entries for deregister response, got " + jsonData.size());
          verify(jsonData.containsKey("licenseKey"), "Failed to find licenseKey in deregister response");
        }
        else
        {
          verify("text/xml".equals(contentType), "Failed to get expected Content-Type in a deregisterDevice failure response, got '" + contentType + "'");

          int contentLength = conn.getResponseHeaderInt("Content-Length");
          if (contentLength <= 0)
          {
            verify(false, "Content-Length should have been present in a deregisterDevice failure response");
          }

          // read the response for reporting purposes
          through = conn.getInputStream();
          if (through == null)
          {
            System.out.println("ERROR: Failed to initialize InputStream in subscription license test");
            throw new Exception("Failed to initialize InputStream in subscription license test");
          }

          StringBuilder msg = new StringBuilder();
          bis = new BufferedReader(new InputStreamReader(through, StandardCharsets.UTF_8));
          String line = bis.readLine();
          while (line != null)
          {
            msg.append(line);

            try
            {
              line = bis.readLine();
            }
            catch (Exception e)
            {
              break;
            }
          }

          // parse the error response
          XElem xml = XParser.make(msg.toString()).parse();
          XElem messageElem = xml.elem("message");
          verify(messageElem != null, "Failed to locate message element in error response");
          assert messageElem != null;
          XElem textElem = messageElem.elem("nonlocalized");
          verify(textElem != null, "Failed to locate nonlocalized element in error response");
          assert textElem != null;
          String text = textElem.get("text");
          verify(text != null, "Failed to locate error text in error response");
          assert text != null;
          System.out.println("NOTICE: Subscription License deregisterDevice failed while in subscription mode, reason = '" + text + "'");
        }
      }
      else
      {
        // in perpetual mode, we expect 400
        conn.checkStatus(400);

        // read the output
        NiagaraDaemonClientSession.readFully(conn);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }
    finally
    {
      try
      {
        if (bis != null) { bis.close(); }
      }
      catch (Exception e) {}

      try
      {
        if (through != null) { through.close(); }
      }
      catch (Exception e) {}

      if (conn != null)
      {
        conn.close();
      }
    }

  }

  /**
   * resetRestoreParameters must return 200 in subscription mode and 400 otherwise; the body is
   * drained either way.
   */
  public void verifyResetRestoreParameters(LicenseMode expectedLicenseMode)
  {
    String uri = "/updatedaemon?resetRestoreParameters=true";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();

      // most of the time responses should be 200, only expect an error when not in subscription mode
      if (expectedLicenseMode == LicenseMode.SUBSCRIPTION)
      {
        conn.checkOk();
      }
      else
      {
        // in perpetual mode, we expect 400
        conn.checkStatus(400);
      }

      // read the output
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null)
    {
      conn.close();
    }

  }

  /**
   * Flips allowStationRestart and then restores it, confirming each change through /platformInfo.
   * If the platform reports true, false is sent and must be reported; then true is sent back and
   * must be reported again.
   */
  public void verifyAllowStationRestart()
  {
    boolean originalValue = false;
    String uri = "/platformInfo";
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();
      conn.checkOk();
      // xmlResponse is overwritten here; test() has already run verifySc and verifyXml, so the
      // setup baseline is no longer needed.
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify("platformInfo".equals(xmlResponse.name()));
      // A null default detects a missing attribute before getb reads the value as a boolean.
      verify(xmlResponse.get("allowStationRestart", null) != null, "Allow Station Restart missing from Platform Info");
      originalValue = xmlResponse.getb("allowStationRestart");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

    // Concatenating a boolean yields "true" or "false" as the parameter value.
    uri = "/updatedaemon?allowStationRestart=" + (!originalValue);
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    try
    {
      conn = session.connect();
      conn.checkOk();
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

    uri = "/platformInfo";
    session.setMethod("GET");
    session.setURI(uri);
    try
    {
      conn = session.connect();
      conn.checkOk();
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      // Passes only if the reported value differs from the original, which for a boolean means it
      // was flipped.
      verify(xmlResponse.getb("allowStationRestart") != originalValue, "Allow Station Restart value not applied to Platform Info");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

    // reset back to original value
    uri = "/updatedaemon?allowStationRestart=" + originalValue;
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    try
    {
      conn = session.connect();
      conn.checkOk();
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

    uri = "/platformInfo";
    session.setMethod("GET");
    session.setURI(uri);
    try
    {
      conn = session.connect();
      conn.checkOk();
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      // The restore is confirmed the same way, leaving the daemon in its starting state.
      verify(xmlResponse.getb("allowStationRestart") == originalValue, "Allow Station Restart value not applied to Platform Info");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }
  }

  /**
   * Records which runtime profiles are active, enables only rt, checks the result, then restores
   * the recorded list and checks that the same list is reported again.
   */
  public void verifyRuntimeProfilesEnabled()
  {
    // The empty default is what the restore request sends if the first read fails.
    String originalValue = "";
    StringBuilder originalEnabledRuntimes = new StringBuilder();
    String uri = "/platformInfo";
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();
      conn.checkOk();
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify("platformInfo".equals(xmlResponse.name()));
      XElem runtimeSupportElem = xmlResponse.elem("runtimeProfileSupport");
      verify(runtimeSupportElem != null, "Runtime Profile Element is missing from Platform Info");
      assert runtimeSupportElem != null;
      XElem[] runtimeProfiles = runtimeSupportElem.elems("profile");
      for (XElem profile : runtimeProfiles)
      {
        String name = profile.get("name", null);
        verify(name != null, "Runtime Profile name missing from Runtime Profile Element");
        assert name != null;

        // A profile counts as active when its supportLevel is required or its enabled attribute is
        // true. Names are joined with commas in document order, so a required profile a and an
        // enabled profile b give "a,b".
        if ("required".equals(profile.get("supportLevel", "")) || "true".equals(profile.get("enabled", "false")))
        {
          if (originalEnabledRuntimes.length() != 0)
          {
            originalEnabledRuntimes.append(',');
          }
          originalEnabledRuntimes.append(name);
        }
      }

      originalValue = originalEnabledRuntimes.toString();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

    // Only the profile named rt is requested; the read below then expects every profile marked
    // optional to be disabled.
    uri = "/updatedaemon?runtimeProfilesEnabled=rt";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    conn = null;
    try
    {
      conn = session.connect();
      conn.checkOk();
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

    // A new builder is created so that this read starts from an empty list.
    originalEnabledRuntimes = new StringBuilder();
    uri = "/platformInfo";
    session.setMethod("GET");
    session.setURI(uri);
    conn = null;
    try
    {
      conn = session.connect();
      conn.checkOk();
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify("platformInfo".equals(xmlResponse.name()));
      XElem runtimeSupportElem = xmlResponse.elem("runtimeProfileSupport");
      verify(runtimeSupportElem != null, "Runtime Profile Element is missing from Platform Info");
      assert runtimeSupportElem != null;
      XElem[] runtimeProfiles = runtimeSupportElem.elems("profile");
      for (XElem profile : runtimeProfiles)
      {
        String name = profile.get("name", null);
        verify(name != null, "Runtime Profile name missing from Runtime Profile Element");
        assert name != null;

        // This read uses a different rule from the recording read: it collects only profiles that
        // are both optional and enabled, and the resulting list must be empty.
        if ("true".equals(profile.get("optional", "false")) && "true".equals(profile.get("enabled", "false")))
        {
          if (originalEnabledRuntimes.length() != 0)
          {
            originalEnabledRuntimes.append(',');
          }
          originalEnabledRuntimes.append(name);
        }
      }
      String allowedRuntimes = originalEnabledRuntimes.toString();
      verify(allowedRuntimes.isEmpty(), "Failed to find expected Runtime Profiles enabled, expected none enabled, got '" + allowedRuntimes + "'");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

    // reset back to original value
    uri = "/updatedaemon?runtimeProfilesEnabled=" + originalValue;
    // The recorded comma list is sent back unchanged, so required profiles are included in the
    // restore request as well.
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    conn = null;
    try
    {
      conn = session.connect();
      conn.checkOk();
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

    originalEnabledRuntimes = new StringBuilder();
    uri = "/platformInfo";
    session.setMethod("GET");
    session.setURI(uri);
    conn = null;
    try
    {
      conn = session.connect();
      conn.checkOk();
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify("platformInfo".equals(xmlResponse.name()));
      XElem runtimeSupportElem = xmlResponse.elem("runtimeProfileSupport");
      verify(runtimeSupportElem != null, "Runtime Profile Element is missing from Platform Info");
      assert runtimeSupportElem != null;
      XElem[] runtimeProfiles = runtimeSupportElem.elems("profile");
      for (XElem profile : runtimeProfiles)
      {
        String name = profile.get("name", null);
        verify(name != null, "Runtime Profile name missing from Runtime Profile Element");
        assert name != null;

        // The recording rule is applied again, so the restored list can be compared as a string.
        if ("required".equals(profile.get("supportLevel", "")) || "true".equals(profile.get("enabled", "false")))
        {
          if (originalEnabledRuntimes.length() != 0)
          {
            originalEnabledRuntimes.append(',');
          }
          originalEnabledRuntimes.append(name);
        }
      }
      String allowedRuntimes = originalEnabledRuntimes.toString();
      // The comparison is on the joined string, so the profiles must also be reported in the same
      // order.
      verify(originalValue.equals(allowedRuntimes), "Failed to find expected Runtime Profiles enabled, expected '" + originalValue + "', got '" + allowedRuntimes + "'");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

  }

  /**
   * An unknown profile name must be rejected with 400.
   */
  public void verifyRuntimeProfilesEnabledFailure()
  {

    String uri = "/updatedaemon?runtimeProfilesEnabled=notARealProfile";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();
      conn.checkStatus(400);
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

  }

  /**
   * Raises failureRebootLimit by one, confirms it, then restores it; an original value of 3 sends
   * 4, expects 4, sends 3 and expects 3.
   */
  public void verifyFailureRebootLimit()
  {
    int originalValue = 0;
    String uri = "/platformInfo";
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();
      conn.checkOk();
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify("platformInfo".equals(xmlResponse.name()));
      verify(xmlResponse.get("failureRebootLimit", null) != null, "Failure Reboot Limit missing from Platform Info");
      // geti is called without a default; the null check above has already confirmed that the
      // attribute is present.
      originalValue = xmlResponse.geti("failureRebootLimit");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

    uri = "/updatedaemon?failureRebootLimit=" + (originalValue + 1);
    // The CSRF token is added only to the /updatedaemon change requests, not to the /platformInfo
    // reads around them.
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    conn = null;
    try
    {
      conn = session.connect();
      conn.checkOk();
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

    uri = "/platformInfo";
    session.setMethod("GET");
    session.setURI(uri);
    try
    {
      conn = session.connect();
      conn.checkOk();
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify(xmlResponse.geti("failureRebootLimit") == originalValue + 1, "Failure Reboot Limit value not applied to Platform Info");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

    // reset back to original value
    uri = "/updatedaemon?failureRebootLimit=" + originalValue;
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    conn = null;
    try
    {
      conn = session.connect();
      conn.checkOk();
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

    uri = "/platformInfo";
    session.setMethod("GET");
    session.setURI(uri);
    try
    {
      conn = session.connect();
      conn.checkOk();
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify(xmlResponse.geti("failureRebootLimit") == originalValue, "Failure Reboot Limit value not applied to Platform Info");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }
  }

  /**
   * A non-numeric limit must be rejected; here the status code is compared with verify directly
   * rather than through checkStatus.
   */
  public void verifyFailureRebootLimitFailure()
  {
    String uri = "/updatedaemon?failureRebootLimit=asdfasdf";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();
      verify(conn.getStatusCode() == 400);
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null) { conn.close(); }

  }

  /**
   * Same one-up, confirm, restore and confirm round trip as verifyFailureRebootLimit, applied to
   * failureRebootLimitPeriod.
   */
  public void verifyFailureRebootLimitPeriod()
  {
    int originalValue = 0;
    String uri = "/platformInfo";
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();
      conn.checkOk();
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify("platformInfo".equals(xmlResponse.name()));
      verify(xmlResponse.get("failureRebootLimitPeriod", null) != null, "Failure Reboot Limit Period missing from Platform Info");
      originalValue = xmlResponse.geti("failureRebootLimitPeriod");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

    // With an original period of 10 this sends 11, and the read below must report 11.
    uri = "/updatedaemon?failureRebootLimitPeriod=" + (originalValue + 1);
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    conn = null;
    try
    {
      conn = session.connect();
      conn.checkOk();
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

    uri = "/platformInfo";
    session.setMethod("GET");
    session.setURI(uri);
    try
    {
      conn = session.connect();
      conn.checkOk();
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify(xmlResponse.geti("failureRebootLimitPeriod") == originalValue + 1, "Failure Reboot Limit Period value not applied to Platform Info");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

    // reset back to original value
    uri = "/updatedaemon?failureRebootLimitPeriod=" + originalValue;
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    conn = null;
    try
    {
      conn = session.connect();
      conn.checkOk();
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }

    uri = "/platformInfo";
    session.setMethod("GET");
    session.setURI(uri);
    try
    {
      conn = session.connect();
      conn.checkOk();
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify(xmlResponse.geti("failureRebootLimitPeriod") == originalValue, "Failure Reboot Limit Period value not applied to Platform Info");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    if (conn != null) { conn.close(); }
  }

  /**
   * A non-numeric period must be answered with 400.
   */
  public void verifyFailureRebootLimitPeriodFailure()
  {
    String uri = "/updatedaemon?failureRebootLimitPeriod=asdfasdf";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();
      verify(conn.getStatusCode() == 400);
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null) { conn.close(); }
  }

  /**
   * The value 23452623462 exceeds both the largest TCP port, 65535, and Integer.MAX_VALUE, so it
   * must be rejected with 400.
   */
  public void verifyPortFailure()
  {
    String uri = "/updatedaemon?port=23452623462";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();
      verify(conn.getStatusCode() == 400);
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null) { conn.close(); }
  }

  /**
   * Same out-of-range value as the port check, sent as sslPort.
   */
  public void verifySSLPortFailure()
  {
    String uri = "/updatedaemon?sslPort=23452623462";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();
      verify(conn.getStatusCode() == 400);
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null) { conn.close(); }
  }

  /**
   * Sends the HTTP port the runner is already using, which must succeed, then starts a fresh
   * session.
   */
  public void verifyPortNoOp()
  {
    // set the port to its current value, then negotiate a new session
    int port = NiagaraDaemonServletTestRunner.daemonHttpPort;
    String uri = "/updatedaemon?port=" + port;
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();
      conn.checkOk();
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null) { conn.close(); }

    // The old session is closed and disconnected before a 250 ms pause. The GET of / sent
    // afterwards is the step whose failure is reported as not negotiating a new session.
    session.close();
    session.disconnect(true);
    try
    {
      try {Thread.sleep(250);} catch (Exception e) {}

      session.setMethod("GET");
      session.sendMessage("/");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false, "Failed to negotiate new session");
    }
  }

  /**
   * Same sequence as verifyPortNoOp, using the runner's HTTPS port with the sslPort parameter.
   */
  public void verifySSLPortNoOp()
  {
    // set the ssl port to its current value, then negotiate a new session
    int port = NiagaraDaemonServletTestRunner.daemonHttpsPort;
    String uri = "/updatedaemon?sslPort=" + port;
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();
      conn.checkOk();
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null) { conn.close(); }

    session.close();
    session.disconnect(true);
    try
    {
      try {Thread.sleep(250);} catch (Exception e) {}

      session.setMethod("GET");
      session.sendMessage("/");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false, "Failed to negotiate new session");
    }
  }

  /**
   * An unknown key alias must be rejected with 400.
   */
  public void verifyKeyAliasFailure()
  {
    String uri = "/updatedaemon?keyAlias=notARealKeyAliasProbably";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();
      verify(conn.getStatusCode() == 400);
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null) { conn.close(); }
  }

  /**
   * An unknown sslAlgType must be rejected with 400.
   */
  public void verifySslAlgTypeFailure()
  {
    String uri = "/updatedaemon?sslAlgType=notARealSslAlgTypeProbably";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();
      verify(conn.getStatusCode() == 400);
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null) { conn.close(); }
  }

  /**
   * An unknown tlsCipherSuiteGroup must be rejected with 400.
   */
  public void verifyTlsCipherSuiteGroupFailure()
  {
    String uri = "/updatedaemon?tlsCipherSuiteGroup=notARealCipherValueProbably";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();
      verify(conn.getStatusCode() == 400);
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null) { conn.close(); }
  }

  /**
   * A tlsUseExtendedMasterSecret value that is not recognized must be rejected with 400.
   */
  public void verifyTlsUseExtendedMasterSecretFailure()
  {
    String uri = "/updatedaemon?tlsUseExtendedMasterSecret=notARealSecretValueProbably";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();
      verify(conn.getStatusCode() == 400);
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null) { conn.close(); }
  }

  /**
   * Restarts the web server. After the 200 the session is closed, the test waits five seconds,
   * polls /check for up to 20 seconds, and then negotiates a new session.
   */
  public void verifyWebRestart()
  {
    String uri = "/updatedaemon?restartWeb=true";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();

      // let's make sure we get a servlet success scode
      conn.checkOk();

      // read the output
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null)
    {
      conn.close();
    }

    session.close();

    // just sleep for a few seconds, this ensures there is no connection processing to create issues
    try
    {
      System.out.println("Waiting 5 seconds for server shutdown...");
      Thread.sleep(5000);
    }
    catch (Exception ie) {}
    System.out.println("Shutdown complete, reconnecting...");

    // make sure the connection is reestablished
    waitForReconnect(TWENTY_SECONDS);
    System.out.println("Reconnection complete");

    // After the reconnect, the old session is disconnected and a new one negotiated with GET /,
    // the same way as after the port checks.
    session.disconnect(true);
    try
    {
      try {Thread.sleep(250);} catch (Exception e) {}

      session.setMethod("GET");
      session.sendMessage("/");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false, "Failed to negotiate new session");
    }
  }

  /**
   * reloadProperties uses the same restart and reconnect sequence with the 20-second limit.
   */
  public void verifyReloadProperties()
  {
    String uri = "/updatedaemon?reloadProperties=true";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();

      // let's make sure we get a servlet success scode
      conn.checkOk();

      // read the output
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null)
    {
      conn.close();
    }

    session.close();

    // just sleep for a few seconds, this ensures there is no connection processing to create issues
    try
    {
      System.out.println("Waiting 5 seconds for server shutdown...");
      Thread.sleep(5000);
    }
    catch (Exception ie) {}
    System.out.println("Shutdown complete, reconnecting...");

    // make sure the connection is reestablished
    waitForReconnect(TWENTY_SECONDS);
    System.out.println("Reconnection complete");

    session.disconnect(true);
    try
    {
      try {Thread.sleep(250);} catch (Exception e) {}

      session.setMethod("GET");
      session.sendMessage("/");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false, "Failed to negotiate new session");
    }
  }

  /**
   * refreshSoftware uses the same sequence but allows up to 90 seconds for the server to come
   * back.
   */
  public void verifyRefreshSoftware()
  {
    String uri = "/updatedaemon?refreshSoftware=true";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();

      // let's make sure we get a servlet success scode
      conn.checkOk();

      // read the output
      NiagaraDaemonClientSession.readFully(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false);
    }

    if (conn != null)
    {
      conn.close();
    }

    session.close();

    // just sleep for a few seconds, this ensures there is no connection processing to create issues
    try
    {
      System.out.println("Waiting 5 seconds for server shutdown...");
      Thread.sleep(5000);
    }
    catch (Exception ie) {}
    System.out.println("Shutdown complete, reconnecting...");

    // make sure the connection is reestablished, allowing extra time for the software refresh
    waitForReconnect(NINETY_SECONDS);
    System.out.println("Reconnection complete");

    session.disconnect(true);
    try
    {
      try {Thread.sleep(250);} catch (Exception e) {}

      session.setMethod("GET");
      session.sendMessage("/");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify (false, "Failed to negotiate new session");
    }
  }

  public void test() throws NPSDKTestException
  {
    // have to do these up front in order to make sure we get a baseline
    verifySc();
    // The baseline checks read fields set in setup, so they must run before any later method
    // overwrites xmlResponse.
    verifyXml();
    verifyRebuildSignatureRegistry();
    verifyDumpThreads();
    verifyReloadTz();
    verifyGC();
    verifyReloadLicense();

    // we don't support subscription mode and license services in a non-tridium NPSDK implementation
    // so for non-tridium implementations, we can't run subscription tests
    if (!NiagaraDaemonServletTestRunner.isNpsdk || NiagaraDaemonServletTestRunner.isTridium)
    {
      // Subscription checks run unless isNpsdk is set and isTridium is not. The first pass uses
      // the runner's configured mode both as the mode set on the daemon and as the expected
      // outcome.
      verifySubscriptionMode(NiagaraDaemonServletTestRunner.licenseMode);
      verifyReloadLicenseMode();
      verifyUpdateSubscriptionLicense(NiagaraDaemonServletTestRunner.licenseMode);
      verifyRegenerateNreId(NiagaraDaemonServletTestRunner.licenseMode);
      verifyResetRestoreParameters(NiagaraDaemonServletTestRunner.licenseMode);

      // reset saved poll data
      subscriptionPollInterval = -1;
      subscriptionPollIsComplete = false;
      subscriptionPollIsFailure = false;
      subscriptionPollFailureMessage = null;

      // before we proceed, we need to make sure no active poll is running from a previous test
      // then we can do registration and deregistration tests before proceeding with the actual poll testing
      verifyStopAccessTokenPoll(NiagaraDaemonServletTestRunner.licenseMode);
      // With isPolling false, the full registration is expected to answer 400 in subscription mode
      // before any poll has started.
      verifyRegisterDevice(NiagaraDaemonServletTestRunner.licenseMode, false);
      // The start result decides the expectation of the second registration request below.
      boolean doPoll = verifyStartAccessTokenPoll(NiagaraDaemonServletTestRunner.licenseMode);

      // poll test
      verifyGetAccessTokenPollStatus(NiagaraDaemonServletTestRunner.licenseMode);

      // now we'll stop the poll
      verifyStopAccessTokenPoll(NiagaraDaemonServletTestRunner.licenseMode);

      // we need to wait for poll to complete before processing a registration
      waitForPollComplete(NiagaraDaemonServletTestRunner.licenseMode, subscriptionPollInterval * 1000 * 5);
      // The wait above receives five poll intervals in milliseconds. When no interval was received
      // it stays -1, giving -5000, and the wait is skipped because it runs only for a positive
      // interval.
      verifyRegisterDevice(NiagaraDaemonServletTestRunner.licenseMode, doPoll);
      verifyDeregisterDevice(NiagaraDaemonServletTestRunner.licenseMode);

      // now we want to do all the tests again, but using the other subscription mode
      try
      {
        // The second pass flips the mode: PERPETUAL becomes SUBSCRIPTION and any other mode
        // becomes PERPETUAL.
        LicenseMode testMode = NiagaraDaemonServletTestRunner.licenseMode == LicenseMode.PERPETUAL ? LicenseMode.SUBSCRIPTION : LicenseMode.PERPETUAL;

        // reset poll data
        subscriptionPollInterval = -1;
        subscriptionPollIsComplete = false;
        subscriptionPollIsFailure = false;
        subscriptionPollFailureMessage = null;

        verifySubscriptionMode(testMode);
        verifyReloadLicenseMode();
        verifyUpdateSubscriptionLicense(testMode);
        verifyRegenerateNreId(testMode);
        verifyResetRestoreParameters(testMode);

        verifyStopAccessTokenPoll(testMode);
        verifyRegisterDevice(testMode, false);
        doPoll = verifyStartAccessTokenPoll(testMode);

        // poll test
        verifyGetAccessTokenPollStatus(testMode);

        // now we'll stop the poll
        verifyStopAccessTokenPoll(testMode);

        // we need to wait for poll to complete before processing a registration
        waitForPollComplete(testMode, subscriptionPollInterval * 1000 * 5);
        verifyRegisterDevice(testMode, doPoll);
        verifyDeregisterDevice(testMode);
      }
      finally
      {
        // must reset the daemon back to default after this test
        verifySubscriptionMode(NiagaraDaemonServletTestRunner.licenseMode);
        // The finally block runs even if a call in the second pass throws.
        verifyReloadLicenseMode();
      }
    }
    else
    {
      System.out.println("  NOTE: skipping subscription license tests, remote host is non-Tridium NPSDK");
    }

    // The remaining checks run in either case. The web restart, property reload and software
    // refresh come last, and each ends by negotiating a new session once the server is back.
    verifyRuntimeProfilesEnabled();
    verifyRuntimeProfilesEnabledFailure();
    verifyAllowStationRestart();

    verifyFailureRebootLimit();
    verifyFailureRebootLimitFailure();

    verifyFailureRebootLimitPeriod();
    verifyFailureRebootLimitPeriodFailure();

    verifyPortFailure();
    verifySSLPortFailure();

    verifyPortNoOp();
    verifySSLPortNoOp();

    verifyKeyAliasFailure();
    verifySslAlgTypeFailure();
    verifyTlsCipherSuiteGroupFailure();
    verifyTlsUseExtendedMasterSecretFailure();

    verifyWebRestart();
    verifyReloadProperties();
    verifyRefreshSoftware();
  }

  /**
   * Returns "" for null. Otherwise it returns the result of TextUtil.truncate(s, 150), with "..."
   * appended only when that call changed the length, so lines that pass through unchanged get no
   * suffix.
   */
  private static String truncateWithEllipsis(String s)
  {
    if (s == null)
    {
      return "";
    }

    String result = TextUtil.truncate(s, 150);
    if (result.length() != s.length())
    {
      result = result + "...";
    }

    return result;
  }

  /**
   * Repeats the status request about once a second until subscriptionPollIsComplete is true or
   * patienceMsec has elapsed, then verifies completion. It does nothing unless a positive interval
   * was received and the expected mode is SUBSCRIPTION, so perpetual runs and failed start
   * requests skip it.
   */
  private void waitForPollComplete(LicenseMode expectedLicenseMode, long patienceMsec)
  {
    // A non-positive patience value never reaches the loop, because the interval test here already
    // excludes that case.
    if ((subscriptionPollInterval > 0) && (expectedLicenseMode == LicenseMode.SUBSCRIPTION))
    {
      System.out.print("Wait for subscription poll to complete (interval " + subscriptionPollInterval + "s)...");
      // Request echoing is switched off for the loop and switched back on in the finally block,
      // even if a status check throws.
      HttpConnection.echoRequest = false;
      try
      {
        long startMsec = System.currentTimeMillis();
        // Elapsed time is checked before each request, so the last request may start just before
        // the limit. With 25000 ms and a one-second sleep, up to about 25 status requests are
        // made.
        while ((subscriptionPollIsComplete == false) && ((System.currentTimeMillis() - startMsec) < patienceMsec))
        {
          // Each call overwrites the three poll fields, which the loop condition and the message
          // below then read.
          verifyGetAccessTokenPollStatus(LicenseMode.SUBSCRIPTION);

          if (subscriptionPollIsComplete == true)
          {
            // once we are done, the loop condition ends the polling
            System.out.println("Complete (" +
                               (subscriptionPollIsFailure == false ? "SUCCESS" : "FAILURE: '" + subscriptionPollFailureMessage + "'") + "), took " +
                               ((System.currentTimeMillis() - startMsec) / 1000.0) + " seconds");
          }
          else
          {
            try { Thread.sleep(1000); } catch (Exception ie) {}
            System.out.print(".");
          }
        }
      }
      finally
      {
        HttpConnection.echoRequest = true;
      }

      if (subscriptionPollIsComplete == false)
      {
        // Ends the line of progress dots before the failure message.
        System.out.println();
      }
      // patienceMsec / 1000 is integer division, so 25000 ms is reported as 25 seconds.
      verify(subscriptionPollIsComplete, "failed to complete subscription poll after " + (patienceMsec / 1000) +
                                         " seconds, check Niagara Daemon output for failure");
    }
  }

  /**
   * Polls GET /check every 250 ms, with a 1500 ms timeout per attempt, until one attempt returns
   * 200 or patience ms have passed, then verifies that it succeeded. The session's original
   * timeout and request echoing are restored in the finally block.
   */
  private void waitForReconnect(long patience)
  {
    // (int)(patience/1000.0) prints whole seconds; 20000 gives 20.
    System.out.println("Waiting up to " + (int)(patience/1000.0) + " seconds for server restart...");
    HttpConnection.echoRequest = false;
    int savedTimeout = session.getTimeout();
    HttpConnection conn = null;
    boolean done = false;
    try
    {
      // The short per-attempt timeout keeps a single stalled connect from using up the whole
      // patience.
      int currentTimeout = 1500;

      long startMsec = System.currentTimeMillis();
      while ((!done) && ((System.currentTimeMillis() - startMsec) < patience))
      {
        session.setMethod("GET");
        session.setURI("/check");
        session.setTimeout(currentTimeout);
        try
        {
          // Refused connections, timeouts and non-200 statuses all land in the empty catch and
          // count as the server not being up yet.
          conn = session.connect();
          conn.checkOk();
          System.out.println("Complete, took " + ((System.currentTimeMillis() - startMsec)/1000.0) + " seconds");
          done = true;
        }
        catch (Exception e)
        {
        }
        finally
        {
          if (conn != null)
          {
            // Any response that did arrive is drained and closed before the next attempt.
            NiagaraDaemonClientSession.readFully(conn);
            conn.close();
          }
        }

        if (!done)
        {
          try { Thread.sleep(250); } catch (Exception ie) {}
          System.out.print(".");
        }
      }
    }
    finally
    {
      HttpConnection.echoRequest = true;
      session.setTimeout(savedTimeout);
    }

    verify(done, "failed to reconnect to the Niagara Daemon webserver after " + (patience/1000) + " seconds, check Niagara Daemon output for failure");
  }

  /**
   * Poll interval in seconds from the last start response, or -1 when none was received;
   * waitForPollComplete runs only for a positive value.
   */
  private long subscriptionPollInterval = -1;
  /**
   * Set by verifyGetAccessTokenPollStatus and read as the wait loop's exit condition.
   */
  private boolean subscriptionPollIsComplete = false;
  /**
   * Set by the status request; verifyRegisterDevice uses it to choose between expecting 400 and
   * expecting 500.
   */
  private boolean subscriptionPollIsFailure = false;
  /**
   * Printed by the wait loop when the poll reports failure.
   */
  private String subscriptionPollFailureMessage = null;

  /**
   * Reconnect limits in milliseconds passed to waitForReconnect.
   */
  private final static long TWENTY_SECONDS = 20000;
  private final static long NINETY_SECONDS = 90000;

  // the tests are depending on each one being run in order
  private XElem xmlResponse;
  /**
   * Status code of the baseline request from setup, checked by verifySc.
   */
  private int rc;

}
