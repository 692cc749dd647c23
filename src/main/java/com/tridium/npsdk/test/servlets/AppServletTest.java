package com.tridium.npsdk.test.servlets;

import com.tridium.niagarad.http.Http;
import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.HttpsConnection;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;
import com.tridium.npsdk.test.http.message.GetAppOutputMessage;
import com.tridium.nre.jetty.log.NullLogger;
import com.tridium.nre.util.Version;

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
 * Exercises the functionality of the "station" servlet.
 */
public class AppServletTest
  extends NPSDKServletTest
{
  @Override
  public void setup()
    throws Exception
  {
    // The superclass is set up first. cleanup undoes the steps in reverse order.
    super.setup();

    try
    {
      // The current Jetty logger is kept so that cleanup can restore it. If getLog throws, the
      // field stays null and cleanup skips the restore.
      previousJettyLog = Log.getLog();
      Log.setLog(NullLogger.getInstance());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to configure Jetty logging for test");
    }
  }

  @Override
  public void cleanup()
  {
    // This restores the logger only if setup captured one. super.cleanup then runs last.
    if (previousJettyLog != null)
    {
      Log.setLog(previousJettyLog);
    }

    super.cleanup();
  }

  /**
   * Verifies the behavior of the station?action=list operation.
   */
  public void verifyListStations()
  {
    // Request a list of the stations. If all is well, we'll get a response.
    session.setMethod("GET");
    // A 404 here is treated as the station servlet being absent. In that case stationRegistryFound
    // stays false and every later method returns at its first guard.
    session.setURI("/station?action=list");
    try
    {
      HttpConnection connection = session.connect();
      int rc = connection.getStatusCode();
      if (rc == HttpURLConnection.HTTP_NOT_FOUND)
      {
        // station servlet is not available in this daemon configuration
        return;
      }
      if (rc != HttpURLConnection.HTTP_OK)
      {
        verify(false, "Did not get SC_OK response when listing apps, got: " + rc + " " + Http.getReasonPhrase(rc));
      }

      // This flag is set before the body is parsed, so a parse failure still counts the registry
      // as found.
      stationRegistryFound = true;

      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
      return;
    }

    verify("stations".equals(xmlResponse.name()));

    for (XElem child : xmlResponse.elems("station"))
    {
      // Each pass overwrites stationNameFound, so it ends up holding the name of the last listed
      // station. An empty list leaves it null.
      verify((stationNameFound = child.get("name", null)) != null);

      XElem current = child.elem("displayname");
      verify(current != null);
      verify(current.get("value", null) != null);

      current = child.elem("isautostart");
      verify(current != null);
      String value = current.get("value", null);
      verify(value != null);
      // The match ignores case, so "TRUE" and "False" are accepted as well.
      verify(Boolean.TRUE.toString().equalsIgnoreCase(value) ||
        Boolean.FALSE.toString().equalsIgnoreCase(value));

      current = child.elem("isautorestart");
      verify(current != null);
      value = current.get("value", null);
      verify(value != null);
      verify(Boolean.TRUE.toString().equalsIgnoreCase(value) ||
        Boolean.FALSE.toString().equalsIgnoreCase(value));

      current = child.elem("isdisabled");
      verify(current != null);
      value = current.get("value", null);
      verify(value != null);
      verify(Boolean.TRUE.toString().equalsIgnoreCase(value) ||
        Boolean.FALSE.toString().equalsIgnoreCase(value));

      current = child.elem("status");
      verify(current != null);
      verify(current.get("value", null) != null);

      current = child.elem("isacceptingmessages");
      verify(current != null);
      value = current.get("value", null);
      verify(value != null);
      verify(Boolean.TRUE.toString().equalsIgnoreCase(value) ||
        Boolean.FALSE.toString().equalsIgnoreCase(value));

      current = child.elem("isdirty");
      verify(current != null);
      value = current.get("value", null);
      verify(value != null);
      verify(Boolean.TRUE.toString().equalsIgnoreCase(value) ||
        Boolean.FALSE.toString().equalsIgnoreCase(value));

      current = child.elem("logbuffersize");
      verify(current != null);
      verify(current.get("value", null) != null);

      current = child.elem("logbufferfilesize");
      verify(current != null);
      verify(current.get("value", null) != null);
    }
  }


  /**
   * Verifies the behavior of the station?action=getoutput operation.
   */
  public void verifyGetOutput()
    throws NPSDKTestException
  {
    if (!stationRegistryFound)
    {
      // the registry was not found, skip this test
      return;
    }

    if (stationNameFound == null)
    {
      // there are no stations available to inspect, skip this test
      return;
    }

    session.setMethod("GET");
    session.setURI("/station?action=getoutput&station=" + stationNameFound);

    HttpConnection connection = null;
    try
    {
      connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();

      verify("upgraderequest".equals(xmlResponse.name()), "Top level xml element name != \"upgraderequest\"");

      // The token attribute is required in a successful getoutput reply. The WebSocket checks
      // below request their own tokens through the session.
      String token = xmlResponse.get("token");
      verify(token != null, "Valid response failed to include an upgrade token");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
    finally
    {
      if (connection != null)
      {
        try
        {
          connection.close();
        }
        catch (Exception ignore) {}
      }
    }

    // Test Niagara Station output functionality over WebSocket to ensure normal operation
    verifyWebSocket(false, false);
    verifyWebSocket(true, false);
    verifyWebSocket(false, true);
    verifyWebSocket(true, true);

    // Test Niagara Station output WebSocket connection handling against bad (or missing) handshake parameters
    verifyUnauthorizedWebSocket(false, false, stationNameFound);
    // After each call the shared handshake flags are back at their defaults. The stress and limit
    // runs below depend on that, because they build their own sessions and expect a normal
    // handshake.
    verifyUnauthorizedWebSocket(true, false, stationNameFound);
    verifyUnauthorizedWebSocket(false, true, stationNameFound);
    verifyUnauthorizedWebSocket(true, true, stationNameFound);

    // Test concurrent Niagara Station output connections to ensure nothing explodes
    verifyStressWebSocket(false, false);
    verifyStressWebSocket(true, false);
    verifyStressWebSocket(false, true);
    verifyStressWebSocket(true, true);

    // Test to ensure enforcement of output client count limits
    verifyLimitWebSocket();
  }


  /**
   * Verifies the behavior of the station?action=clearoutput operation.
   */
  public void verifyClearOutput()
    throws NPSDKTestException
  {
    if (!stationRegistryFound)
    {
      // the registry was not found, skip this test
      return;
    }

    String uri = "/station?action=clearoutput&station=verifyCsrf";
    // The CSRF rejection is checked even when no station was listed, because the check does not
    // use a real station.
    verifyCsrf(uri);

    if (stationNameFound == null)
    {
      // there are no stations available to clear, skip this test
      return;
    }

    session.setMethod("GET");
    uri = "/station?action=clearoutput&station=" + stationNameFound;
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);

    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
  }


  /**
   * Verifies the behavior of the station?action=delete operation.
   */
  public void verifyDelete()
    throws NPSDKTestException
  {
    if (!stationRegistryFound)
    {
      // the registry was not found, skip this test
      return;
    }

    String uri = "/station?action=delete&station=verifyCsrf";
    verifyCsrf(uri);
  }

  /**
   * Verifies the behavior of the station?action=stop operation.
   */
  public void verifyStop()
    throws NPSDKTestException
  {
    if (!stationRegistryFound)
    {
      // the registry was not found, skip this test
      return;
    }

    String uri = "/station?action=stop&station=verifyCsrf";
    verifyCsrf(uri);

    if (stationNameFound == null)
    {
      // there are no stations available to stop, skip this test
      return;
    }

    session.setMethod("GET");
    uri = "/station?action=stop&station=" + stationNameFound + "&restartOverride=2";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);

    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
      return;
    }

    // Test stop on non-existent station
    session.setMethod("GET");
    // A stop on an unknown station is expected to return 200. A kill on an unknown station is
    // expected to return 400 in verifyFail.
    uri = "/station?action=stop&station=doesnotexist&restartOverride=2";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);

    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
  }


  /**
   * Verifies the behavior of the station?action=stop (for all apps) operation.
   */
  public void verifyStopAll()
    throws NPSDKTestException
  {
    if (!stationRegistryFound)
    {
      // the registry was not found, skip this test
      return;
    }

    String uri = "/station?action=stop&station=all";
    verifyCsrf(uri);

    if (stationNameFound == null)
    {
      // there are no stations available to stop, skip this test
      return;
    }

    session.setMethod("GET");
    uri = "/station?action=stop&station=all&restartOverride=2";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);

    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
  }

  /**
   * Verifies the behavior of the station?action=kill operation.
   */
  public void verifyKill()
    throws NPSDKTestException
  {
    if (!stationRegistryFound)
    {
      // the registry was not found, skip this test
      return;
    }

    String uri = "/station?action=kill&station=verifyCsrf";
    verifyCsrf(uri);

    if (stationNameFound == null)
    {
      // there are no stations available to inspect, skip this test
      return;
    }

    session.setMethod("GET");
    uri = "/station?action=kill&station=" + stationNameFound + "&restartOverride=2&block=false";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);

    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
  }

  /**
   * Verifies the behavior of the station?action=wait operation.
   */
  public void verifyWait()
    throws NPSDKTestException
  {
    if (!stationRegistryFound)
    {
      // the registry was not found, skip this test
      return;
    }

    if (stationNameFound == null)
    {
      // there are no stations available to wait on, skip this test
      return;
    }

    // Neither this request nor the list and getoutput requests append a CSRF token, and all of
    // them are expected to return 200.
    session.setMethod("GET");
    session.setURI("/station?action=wait&station=" + stationNameFound);

    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
  }

  /**
   * Verifies the behavior of the station?action=start operation.
   */
  public void verifyStart()
    throws NPSDKTestException
  {
    if (!stationRegistryFound)
    {
      // the registry was not found, skip this test
      return;
    }

    String uri = "/station?action=start&station=verifyCsrf";
    verifyCsrf(uri);
  }

  /**
   * Verifies the behavior of the station?action=tell command.
   */
  public void verifyTellStation()
    throws NPSDKTestException
  {
    if (!stationRegistryFound)
    {
      // the registry was not found, skip this test
      return;
    }

    String uri = "/station?action=tell&station=verifyCsrf";
    verifyCsrf(uri);

    if (stationNameFound == null)
    {
      // there are no stations available to query, skip this test
      return;
    }

    // Tell the station to execute various commands that it supports.
    verifyTellStationHelper("help");
    verifyTellStationHelper("version");
    verifyTellStationHelper("save");
    verifyTellStationHelper("threads");
    verifyTellStationHelper("gc");
    verifyTellStationHelper("heap");

    // Tell the station to execute the "doesnotexist" command -- which it doesn't
    // actually support. This is still allowed, though, and just produces unsuccessful output.
    verifyTellStationHelper("doesnotexist");
  }


  /**
   * Verifies the behavior of the station?action=update operation.
   */
  public void verifyUpdate()
  {
    if (!stationRegistryFound)
    {
      // the registry was not found, skip this test
      return;
    }

    String uri = "/station?action=update&station=verifyCsrf";
    verifyCsrf(uri);

    if (stationNameFound == null)
    {
      // there are no stations available to update, skip this test
      return;
    }

    // make a request without any operational parameters -- this operation should
    // be a no-op, but shouldn't produce any errors
    session.setMethod("GET");
    // Without a station or any parameters this request is still expected to return 200.
    uri = "/station?action=update";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);

    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
      return;
    }

    // Remember the station's original configuration values, so that we can restore
    // the settings to their original state afterwards.
    session.setURI("/station?action=list");
    HttpConnection connection;
    try
    {
      connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Expected exception occurred while listing remote station configuration");
      return;
    }

    verify("stations".equals(xmlResponse.name()));

    // If the found station is missing from this list, these defaults stay in place. Both the
    // change and the restore below are then computed from false and 0.
    boolean originalAutoStart = false;
    boolean originalAutoRestart = false;
    boolean originalIsDisabled = false;
    long originalLogBufferSize = 0;
    long originalLogBufferFileSize = 0;

    XElem[] children = xmlResponse.elems("station");
    String targetName = stationNameFound;
    if (children != null)
    {
      for (XElem child : children)
      {
        String currentName;
        verify((currentName = child.get("name", null)) != null);
        if (currentName.equals(targetName))
        {
          XElem current = child.elem("isautostart");
          verify(current != null);
          String value = current.get("value", null);
          verify(value != null);
          originalAutoStart = Boolean.parseBoolean(value);

          current = child.elem("isautorestart");
          verify(current != null);
          value = current.get("value", null);
          verify(value != null);
          originalAutoRestart = Boolean.parseBoolean(value);

          current = child.elem("isdisabled");
          verify(current != null);
          value = current.get("value", null);
          verify(value != null);
          originalIsDisabled = Boolean.parseBoolean(value);

          current = child.elem("logbuffersize");
          verify(current != null);
          value = current.get("value", null);
          verify(value != null);
          originalLogBufferSize = Long.parseLong(value);

          current = child.elem("logbufferfilesize");
          verify(current != null);
          value = current.get("value", null);
          verify(value != null);
          originalLogBufferFileSize = Long.parseLong(value);
        }
      }
    }

    // identify the values that we're going to set for each operational parameter
    boolean isDisabled = !originalIsDisabled;
    // Each flag is inverted so that a successful update is always visible in the next listing,
    // whatever the starting values are.
    boolean isAutostart = !originalAutoStart;
    boolean isAutorestart = !originalAutoRestart;
    SecureRandom sr = new SecureRandom(String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
    // Each size is 8192 plus 0 to 4999, so it falls in the range 8192 to 13191. For example, a
    // draw of 1234 gives 9426.
    long logBufferSize = 8192 + sr.nextInt(5000);
    long logBufferFileSize = 8192 + sr.nextInt(5000);

    // Both this change and the restore below pass save=false.
    String queryString = "&isdisabled=" + isDisabled +
      "&isautorestart=" + isAutorestart +
      "&isautostart=" + isAutostart +
      "&logbuffersize=" + logBufferSize +
      "&logbufferfilesize=" + logBufferFileSize +
      "&save=false";
    uri = "/station?action=update&station=" + stationNameFound + queryString;
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);

    try
    {
      connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
      return;
    }

    // Verify that all the entries were properly updated by listing remote configuration again.
    session.setURI("/station?action=list");
    try
    {
      connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
      return;
    }

    verify("stations".equals(xmlResponse.name()));

    // The checks below run only for the entry whose name matches. If the station no longer appears
    // in the list, none of them run.
    children = xmlResponse.elems("station");
    targetName = stationNameFound;
    if (children != null)
    {
      for (XElem child : children)
      {
        String currentName;
        verify((currentName = child.get("name", null)) != null);
        if (currentName.equals(targetName))
        {
          XElem current = child.elem("isautostart");
          verify(current != null);
          String value = current.get("value", null);
          verify(value != null);
          verify(Boolean.parseBoolean(value) == isAutostart);

          current = child.elem("isautorestart");
          verify(current != null);
          value = current.get("value", null);
          verify(value != null);
          verify(Boolean.parseBoolean(value) == isAutorestart);

          current = child.elem("isdisabled");
          verify(current != null);
          value = current.get("value", null);
          verify(value != null);
          verify(Boolean.parseBoolean(value) == isDisabled);

          current = child.elem("logbuffersize");
          verify(current != null);
          value = current.get("value", null);
          verify(value != null);
          verify(Long.parseLong(value) == logBufferSize);

          current = child.elem("logbufferfilesize");
          verify(current != null);
          value = current.get("value", null);
          verify(value != null);
          verify(Long.parseLong(value) == logBufferFileSize);
        }
      }
    }

    // Return the operational parameters to their original values.
    queryString = "&isdisabled=" + originalIsDisabled +
      "&isautorestart=" + originalAutoRestart +
      "&isautostart=" + originalAutoStart +
      "&logbuffersize=" + originalLogBufferSize +
      "&logbufferfilesize=" + originalLogBufferFileSize +
      "&save=false";
    uri = "/station?action=update&station=" + stationNameFound + queryString;
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);

    try
    {
      connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
      return;
    }

    // verify that all the entries were properly updated again by listing
    // remote configuration again.
    session.setURI("/station?action=list");
    try
    {
      connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
      return;
    }

    verify("stations".equals(xmlResponse.name()));

    children = xmlResponse.elems("station");
    targetName = stationNameFound;
    if (children != null)
    {
      for (XElem child : children)
      {
        String currentName;
        verify((currentName = child.get("name", null)) != null);
        if (currentName.equals(targetName))
        {
          XElem current = child.elem("isautostart");
          verify(current != null);
          String value = current.get("value", null);
          verify(value != null);
          verify(Boolean.parseBoolean(value) == originalAutoStart);

          current = child.elem("isautorestart");
          verify(current != null);
          value = current.get("value", null);
          verify(value != null);
          verify(Boolean.parseBoolean(value) == originalAutoRestart);

          current = child.elem("isdisabled");
          verify(current != null);
          value = current.get("value", null);
          verify(value != null);
          verify(Boolean.parseBoolean(value) == originalIsDisabled);

          current = child.elem("logbuffersize");
          verify(current != null);
          value = current.get("value", null);
          verify(value != null);
          verify(Long.parseLong(value) == originalLogBufferSize);

          current = child.elem("logbufferfilesize");
          verify(current != null);
          value = current.get("value", null);
          verify(value != null);
          verify(Long.parseLong(value) == originalLogBufferFileSize);
        }
      }
    }
  }

  /**
   * Verifies the behavior of the station?action=threads operation.
   */
  public void verifyDumpThreads()
    throws NPSDKTestException
  {
    if (!stationRegistryFound)
    {
      // the registry was not found, skip this test
      return;
    }

    String uri = "/station?action=threads&station=verifyCsrf";
    verifyCsrf(uri);

    if (stationNameFound == null)
    {
      // there are no stations available, skip this test
      return;
    }

    session.setMethod("GET");
    uri = "/station?action=threads&station=" + stationNameFound;
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);

    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
  }

  /**
   * Verifies the behavior of the station?action=setPauseState operation.
   */
  public void verifyPauseState()
    throws NPSDKTestException
  {
    // On daemons older than 4.10 this check is skipped entirely, including the CSRF check.
    if (NiagaraDaemonServletTestRunner.remoteDaemonVersion.compareTo(new Version("4.10")) < 0)
    {
      // The functionality under test in this method was only available in this version and later
      return;
    }

    if (!stationRegistryFound)
    {
      // the registry was not found, skip this test
      return;
    }

    String uri = "/station?action=setPauseState&pauseState=verifyCsrf";
    verifyCsrf(uri);

    if (stationNameFound == null)
    {
      // there are no stations available, skip this test
      return;
    }

    // verify that calling the setPauseState method with argument "true" works as expected
    session.setMethod("GET");
    // No station is passed; the request takes only the pause state. It is sent with true and then
    // with false, so the last value sent is false.
    uri = "/station?action=setPauseState&pauseState=true";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);

    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to get expected response for directory watch pause state");
      return;
    }

    // verify that calling the setPauseState method with argument "false" works as expected
    uri = "/station?action=setPauseState&pauseState=false";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);

    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to get expected response for directory watch pause state");
    }
  }

  /**
   * Verifies the behavior of the station?action=setAlias operation.
   */
  public void verifyAlias()
    throws NPSDKTestException
  {
    if (NiagaraDaemonServletTestRunner.remoteDaemonVersion.compareTo(new Version("4.6")) < 0)
    {
      // The functionality under test in this method was only available in this version and later
      return;
    }

    if (!stationRegistryFound)
    {
      // the registry was not found, skip this test
      return;
    }

    String uri = "station?action=setAlias&station=verifyCsrf";
    verifyCsrf(uri);

    if (stationNameFound == null)
    {
      // there are no stations available, skip this test
      return;
    }

    // From 4.14 on, the setAlias request with a station and an alias is expected to fail.
    // verifyFail covers that case.
    if (NiagaraDaemonServletTestRunner.remoteDaemonVersion.compareTo(new Version("4.14")) >= 0)
    {
      // This operational parameter has been removed.
      return;
    }

    // verify that calling the setAlias method with argument "default" works as expected
    uri = "/station?action=setAlias&station=" + stationNameFound + "&alias=default";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);

    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to get expected response for directory watch pause state");
    }
  }


  /**
   * Verifies the behavior of the station?action=setTlsVersion operation.
   */
  public void verifyTlsVersion()
      throws NPSDKTestException
  {
    if (NiagaraDaemonServletTestRunner.remoteDaemonVersion.compareTo(new Version("4.6")) < 0)
    {
      // The functionality under test in this method was only available in this version and later
      return;
    }

    if (!stationRegistryFound)
    {
      // the registry was not found, skip this test
      return;
    }

    String uri = "station?action=setTlsVersion&station=verifyCsrf";
    verifyCsrf(uri);

    if (stationNameFound == null)
    {
      // there are no stations available, skip this test
      return;
    }

    // verify that calling the setTlsVersion method with argument "tlsv1_3" works as expected
    uri = "/station?action=setTlsVersion&station=" + stationNameFound + "&tlsVersion=tlsv1_3";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);

    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to get expected response for TLS version update");
    }
  }


  /**
   * Exercises various conditions that should produce failed requests, rather than
   * successful requests
   */
  public void verifyFail()
  {
    if (!stationRegistryFound)
    {
      // the registry was not found, skip this test
      return;
    }

    // Make invalid requests with a missing, empty or unknown action.
    session.setMethod("GET");
    // These three requests carry no CSRF token, yet they are expected to produce 400, not the 403
    // that verifyCsrf checks for.
    session.setURI("/station");
    verifyFailHelper(session);

    session.setURI("/station?action=");
    verifyFailHelper(session);

    session.setURI("/station?action=doesnotexist");
    verifyFailHelper(session);

    //make a getoutput request without a station specified
    String uri = "/station?action=getoutput";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);
    //make a getoutput request with a non-existent station
    uri = "/station?action=getoutput&station=doesnotexist";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);


    //make a clearoutput request without a station specified
    uri = "/station?action=clearoutput";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);
    //make a clearoutput request with a non-existent station
    uri = "/station?action=clearoutput&station=doesnotexist";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);


    //make a delete request without a specified station
    uri = "/station?action=delete";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);


    //make a stop request without a specified station
    uri = "/station?action=stop";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);
    //make a stop request with an invalid restartOverride value
    uri = "/station?action=stop&restartOverride=invalid";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);

    //make a stop request with an out-of-range restartOverride value
    uri = "/station?action=stop&restartOverride=-1";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);


    //make a kill request without a specified station
    uri = "/station?action=kill";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);
    //make a kill request with a non-existent station
    uri = "/station?action=kill&station=doesnotexist";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);


    //make a wait request without a specified station
    uri = "/station?action=wait";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);
    //make a wait request with a non-existent station
    uri = "/station?action=wait&station=doesnotexist";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);


    //make a start request without a specified station
    uri = "/station?action=start";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);
    //make a start request with an non-existent station
    uri = "/station?action=start&station=doesnotexist";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);

    //make a tell request without a specified station
    session.setMethod("GET");
    uri = "/station?action=tell";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);
    //make a tell request with a nonexistent station
    uri = "/station?action=tell&station=doesnotexist";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);

    //make a threads request without a specified station
    uri = "/station?action=threads";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);
    //make a threads request with a non-existent station
    uri = "/station?action=threads&station=doesnotexist";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);

    //make a setPauseState request without a specified pause state
    uri = "/station?action=setPauseState";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);

    //make a setAlias request without a specified station
    uri = "/station?action=setAlias";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);
    //make a setAlias request with a non-existent station
    uri = "/station?action=setAlias&station=doesnotexist";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);
    //make a setTlsVersion request without a specified station
    uri = "/station?action=setTlsVersion";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);
    //make a setTlsVersion request with a non-existent station
    uri = "/station?action=setTlsVersion&station=doesnotexist";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);


    // The cases below need a real station, so that only the parameter named in each case is
    // invalid.
    if (stationNameFound == null)
    {
      // there are no stations available to inspect, skip the remaining conditions to test
      return;
    }

    //make a kill request with an invalid restartOverride value
    uri = "/station?action=kill&station=" + stationNameFound + "&block=false&restartOverride=invalid";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);
    //make a kill request with an out-of-range restartOverride value
    uri = "/station?action=kill&station=" + stationNameFound + "&block=false&restartOverride=-1";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);


    //make a tell request without a specified message
    uri = "/station?action=tell&station=" + stationNameFound;
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);


    //make an update request with an invalid logbuffersize value
    uri = "/station?action=update&station=" + stationNameFound + "&logbuffersize=invalid";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);
    //make an update request with an invalid logbufferfilesize value
    uri = "/station?action=update&station=" + stationNameFound + "&logbufferfilesize=invalid";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);


    //make a setAlias request, which is expected to fail on 4.14 and later
    if (NiagaraDaemonServletTestRunner.remoteDaemonVersion.compareTo(new Version("4.14")) >= 0)
    {
      // This is the same request that verifyAlias sends on versions before 4.14, where it is
      // expected to succeed.
      uri = "/station?action=setAlias&station=" + stationNameFound + "&alias=default";
      uri = session.appendSessionCSRFToken(uri);
      session.setURI(uri);
      verifyFailHelper(session);
    }


    //Make a setTlsVersion request without a tlsVersion
    uri = "/station?action=setTlsVersion&station=" + stationNameFound;
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);
    //Make a setTlsVersion request with an invalid tlsVersion
    uri = "/station?action=setTlsVersion&station=" + stationNameFound + "&tlsVersion=invalid";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    verifyFailHelper(session);


  }

  private void verifyTellStationHelper(String message)
  {
    if (!stationRegistryFound)
    {
      // the registry was not found, skip this test
      return;
    }

    if (stationNameFound == null)
    {
      // there are no stations available, skip this test
      return;
    }

    session.setMethod("GET");
    // The message is appended as is, without URL encoding. Callers pass single plain words.
    String uri = "/station?action=tell&station=" + stationNameFound + "&message=" + message;
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);

    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      connection.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
  }


  /**
   * Helps verify that requests that should fail do, in fact, fail.
   */
  private void verifyFailHelper(NiagaraDaemonClientSession session)
  {
    // Requires exactly 400. The error body is still parsed as XML, so a failing request must also
    // return well-formed XML.
    try
    {
      HttpConnection connection = session.connect();
      connection.checkStatus(HttpURLConnection.HTTP_BAD_REQUEST);
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      connection.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
  }

  /**
   * Sends the URI exactly as given, with no CSRF token appended, and requires a 403. Callers pass
   * a placeholder station name, so the request does not depend on a real station.
   */
  private void verifyCsrf(String uri)
  {
    HttpConnection connection = null;
    session.setMethod("GET");
    session.setURI(uri);
    try
    {
      connection = session.connect();
      connection.checkStatus(HttpURLConnection.HTTP_FORBIDDEN);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
    finally
    {
      if (connection != null)
      {
        try
        {
          connection.close();
        }
        catch (Exception ignore) {}
      }
    }
  }

  /**
   * Tests Niagara Station output functionality over WebSocket to ensure normal operation.
   */
  private void verifyWebSocket(boolean follow, boolean updatesOnly)
    throws NPSDKTestException
  {
    System.out.println();
    System.out.println("Testing Niagara Station output with follow = " + follow + ", updatesOnly = " + updatesOnly + "...");
    System.out.println();

    Thread stopThread = null;
    InputStream inputStream = null;
    BufferedReader bufferedReader = null;
    try
    {
      // Request echo is turned off for the duration of the streaming. The finally block sets it
      // back to true, not to whatever value it held before.
      HttpConnection.echoRequest = false;

      // Obtain the Niagara Station output WebSocket input stream
      inputStream = session.getWebSocketInputStream(new GetAppOutputMessage("station", stationNameFound, follow, updatesOnly), 60000, 500);
      // A null stream means the handshake failed. Throwing here sends control to the catch, which
      // records a failed verify.
      if (inputStream == null)
      {
        System.out.println("ERROR: Failed to initialize WebSocketInputStream");
        throw new Exception("Failed to initialize WebSocketInputStream");
      }
      bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

      if (follow)
      {
        // output is set to follow, so we'll cause it to stop after a few seconds by creating a separate
        // thread to close the input stream
        InputStream inputStreamLambda = inputStream;
        stopThread = new Thread(() -> {
          try
          {
            // give the streaming a few seconds to ramp up
            Thread.sleep(3000);

            // kill the streaming off
            System.out.println();
            System.out.println("Simulating client disconnect..");
            inputStreamLambda.close();
          }
          catch (Exception ignore) {}
        });
        stopThread.start();
      }

      int linesRead = 0;
      String currentLine = null;
      try
      {
        currentLine = bufferedReader.readLine();
      }
      catch (InterruptedIOException ignore)
      {
        // a read timeout leaves currentLine null, which ends the reading below
      }
      while (currentLine != null)
      {
        // Only the first 20 lines are echoed. Later lines are only counted, so a long station log
        // does not flood the console.
        if (linesRead < 20)
        {
          System.out.println("     READ OUTPUT '" + truncateWithEllipsis(currentLine) + "'");
        }
        else if (linesRead == 21)
        {
          System.out.println("     ......");
        }

        ++linesRead;
        try
        {
          currentLine = bufferedReader.readLine();
        }
        catch (InterruptedIOException ignore)
        {
          // When following, a read timeout retries the read with currentLine unchanged, so the
          // stream is read until the stop thread closes it. Without follow, a timeout means the
          // finite output is over and reading stops.
          if (follow)
          {
            continue;
          }
          else
          {
            break;
          }
        }
        catch (Exception ignore)
        {
          continue;
        }
      }

      System.out.println();
      System.out.println("Read " + linesRead + " lines from output");

      if (!follow)
      {
        // output is not followed, so just close the input stream from a separate thread
        InputStream inputStreamLambda = inputStream;
        // In non-follow mode the stream is closed from its own thread so that both modes finish
        // through the same join loop below.
        stopThread = new Thread(() -> {
          try
          {
            inputStreamLambda.close();
          }
          catch (Exception ignore) {}
        });
        stopThread.start();
      }

      // The streaming is over, wait for it to complete.
      boolean interruptionOccurred = false;
      // stopThread is assigned in both the follow and the non-follow branches, so it is never null
      // at this point. This loop keeps rejoining after an interrupt so the stream is known to be
      // closed before the finally block runs. The interrupt flag is set again afterwards so
      // callers can still see it.
      while (stopThread.isAlive())
      {
        try
        {
          stopThread.join();
        }
        catch (InterruptedException exception)
        {
          // Ignore interruption problems from self
          interruptionOccurred = true;
          System.out.println("WARNING: Failed to join with stop thread " + stopThread.getName() + " (" + exception + ")");
        }
      }
      if (interruptionOccurred)
      {
        Thread.currentThread().interrupt();
      }
    }
    catch (Exception e)
    {
      System.out.println();
      System.out.println("ERROR: Exception occurred while obtaining Niagara Station output socket (" + e + ")");
      e.printStackTrace();
      verify(false);
    }
    finally
    {
      try
      {
        if (bufferedReader != null)
        {
          bufferedReader.close();
        }
      }
      catch (Exception ignore) {}
      try
      {
        if (inputStream != null)
        {
          inputStream.close();
        }
      }
      catch (Exception ignore) {}

      //restore original state of debug output
      HttpConnection.echoRequest = true;
    }
  }

  /**
   * Verifies to ensure that the Niagara Station output WebSocket endpoint properly handles unauthorized connections
   */
  private void verifyUnauthorizedWebSocket(boolean follow, boolean updatesOnly, String requestedStationName) throws NPSDKTestException
  {
    InputStream inputStream = null;
    HttpConnection.echoRequest = false;

    try
    {
      System.out.println();
      System.out.println("Validating unauthorized responses from websocket with follow = " + follow + ", updatesOnly = " + updatesOnly + "...");

      // ensure that the websocket token generation request is rejected if it is missing the user-agent
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest = false;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest = true;
      NiagaraDaemonClientSession.expectWebSocketError = true;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken = null;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI = null;
      inputStream = session.getWebSocketInputStream(new GetAppOutputMessage("station", stationNameFound, follow, updatesOnly), 60000, 500);
      verify(inputStream == null, "Failed to get null input stream when missing user-agent in token request");

      // sleep for a moment just to let the log catch up
      try {Thread.sleep(250);} catch (Exception ignore) {}
      session.setUserAgent("Niagara/4.15.3");
      session.sendMessage("/");  //insert an empty message to unclog the input log streams
      System.out.print("..");  //to give visibility to progress

      // ensure that the websocket upgrade request is rejected if it is missing the user-agent
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest = true;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest = false;
      NiagaraDaemonClientSession.expectWebSocketError = true;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken = null;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI = null;
      inputStream = session.getWebSocketInputStream(new GetAppOutputMessage("station", stationNameFound, follow, updatesOnly), 60000, 500);
      verify(inputStream == null, "Failed to get null input stream when missing user-agent in upgrade request");

      //sleep for a moment just to let the log catch up
      try {Thread.sleep(250);} catch (Exception ignore) {}
      session.setUserAgent("Niagara/4.15.3");
      session.sendMessage("/");  //insert an empty message to unclog the input log streams
      System.out.print("..");  //to give visibility to progress

      // ensure that the websocket upgrade request is rejected if it specifies an invalid (empty) token
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest = true;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest = true;
      NiagaraDaemonClientSession.expectWebSocketError = true;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken = "";
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI = null;
      inputStream = session.getWebSocketInputStream(new GetAppOutputMessage("station", stationNameFound, follow, updatesOnly), 60000, 500);
      verify(inputStream == null, "Failed to get null input stream when using invalid token");

      //sleep for a moment just to let the log catch up
      try {Thread.sleep(250);} catch (Exception ignore) {}
      session.setUserAgent("Niagara/4.15.3");
      session.sendMessage("/");  //insert an empty message to unclog the input log streams
      System.out.print("..");  //to give visibility to progress

      // ensure that the websocket upgrade request is rejected if it specifies an invalid token
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest = true;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest = true;
      NiagaraDaemonClientSession.expectWebSocketError = true;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken = "InvalidToken";
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI = null;
      inputStream = session.getWebSocketInputStream(new GetAppOutputMessage("station", stationNameFound, follow, updatesOnly), 60000, 500);
      verify(inputStream == null, "Failed to get null input stream when using invalid token");

      //sleep for a moment just to let the log catch up
      try {Thread.sleep(250);} catch (Exception ignore) {}
      session.setUserAgent("Niagara/4.15.3");
      session.sendMessage("/");  //insert an empty message to unclog the input log streams
      System.out.print("..");  //to give visibility to progress

      // Send the token request with the correct user-agent header.
      URL outputServletUrl = new URL(NiagaraDaemonServletTestRunner._SECURE ? "https" : "http",
        NiagaraDaemonServletTestRunner._HOST, NiagaraDaemonServletTestRunner._PORT,
        "/station?action=getoutput&station=" + stationNameFound);
      // A plain HttpURLConnection is used here so the request carries the user agent but no
      // credentials, and the daemon is expected to answer with 401.
      HttpURLConnection conn = (HttpURLConnection) outputServletUrl.openConnection();
      if (conn instanceof HttpsURLConnection)
      {
        HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
        // For HTTPS, the connection uses the same socket factory and hostname verifier that
        // HttpsConnection supplies, so the TLS setup matches the test's own connections.
        httpsConn.setSSLSocketFactory((SSLSocketFactory) HttpsConnection.getDefaultSocketFactory());  //set SSL socket factory
        httpsConn.setHostnameVerifier(HttpsConnection.TRUSTING_HOSTNAME_VERIFIER);
      }
      conn.setRequestProperty("user-agent", "Niagara/4.15.3");
      // This asks the server to close the connection after the response, so the unauthenticated
      // connection is not kept alive for reuse.
      conn.setRequestProperty("Connection", "close");

      // ensure the token request is rejected if it is missing credentials
      int responseCode = conn.getResponseCode();
      // getResponseCode sends the request. A 401 is the only accepted result, because the user
      // agent is valid and only the credentials are missing.
      verify(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED, "Unexpected status code '" + responseCode + "' when missing credentials");

      //sleep for a moment just to let the log catch up
      try {Thread.sleep(250);} catch (Exception ignore) {}
      session.setUserAgent("Niagara/4.15.3");
      session.sendMessage("/");  //insert an empty message to unclog the input log streams
      System.out.print("..");  //to give visibility to progress

      //open a new session with wrong credentials
      String user = NiagaraDaemonServletTestRunner._USER + "wrong";
      // Appending "wrong" always produces strings that differ from the configured user and
      // password.
      String password = NiagaraDaemonServletTestRunner._PASSWORD + "wrong";
      NiagaraDaemonClientSession clientSession = new NiagaraDaemonClientSession(
        NiagaraDaemonServletTestRunner._HOST,
        NiagaraDaemonServletTestRunner._PORT,
        user,
        password,
        NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE,
        NiagaraDaemonServletTestRunner._SECURE);
      clientSession.setMethod("GET");
      clientSession.setURI("/station?action=getoutput&station=" + stationNameFound);
      verifyUnauthorizedResponse(clientSession, "Wrong credentials");

      //sleep for a moment just to let the log catch up
      try {Thread.sleep(250);} catch (Exception ignore) {}
      session.setUserAgent("Niagara/4.15.3");
      session.sendMessage("/");  //insert an empty message to unclog the input log streams
      System.out.print("..");  //to give visibility to progress

      // ensure that the websocket upgrade request is rejected if the request URI is wrong
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest = true;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest = true;
      NiagaraDaemonClientSession.expectWebSocketError = true;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken = "";
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI = "/nottherighturi";
      inputStream = session.getWebSocketInputStream(new GetAppOutputMessage("station", stationNameFound, follow, updatesOnly), 60000, 500);
      verify(inputStream == null, "Failed to get null input stream when using invalid URI");

      // sleep for a moment just to let the log catch up
      try {Thread.sleep(250);} catch (Exception ignore) {}
      session.setUserAgent("Niagara/4.15.3");
      session.sendMessage("/");  // insert an empty message to unclog the input log streams
      System.out.print("..");  // to give visibility to progress

      // request a number of subsequent tokens to ensure that an earlier issued token
      // can no longer be used
      session.setMethod("GET");
      session.setURI("/station?action=getoutput&station=" + stationNameFound);
      HttpConnection connection = session.connect();
      connection.checkOk();
      XElem xmlResponseAgain = XParser.make(connection.getInputStream()).parse();
      String firstRequestToken = xmlResponseAgain.get("token");
      connection.close();
      // Ten more tokens are issued after the first one. The old token is then used for the upgrade
      // below and must be refused.
      for (int i = 0; i < 10; ++i)
      {
        System.out.print(".");  //to give visibility to progress
        connection = session.connect();
        connection.checkOk();
        connection.close();
        try { Thread.sleep(150); } catch (Exception ignore) {}
      }
      // Only the token is replaced here. The URI override from the previous case is still in
      // place, because it was not reset between the two cases. The finally block below clears
      // both.
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken = firstRequestToken;
      inputStream = session.getWebSocketInputStream(new GetAppOutputMessage("station", stationNameFound, follow, updatesOnly), 60000, 500);
      verify(inputStream == null, "Failed to get null input stream when using old token");

      //sleep for a moment just to let the log catch up
      try {Thread.sleep(250);} catch (Exception ignore) {}
      session.setUserAgent("Niagara/4.15.3");
      session.sendMessage("/");  //insert an empty message to unclog the input log streams
      System.out.print("..");  //to give visibility to progress
    }
    catch (Exception e)
    {
      System.out.println();
      System.out.println("ERROR: Exception occurred while obtaining Niagara Station output socket (" + e + ")");
      e.printStackTrace();
      verify(false, "Unexpected exception occurred during verification");
    }
    finally
    {
      // This runs on every exit path. The NiagaraDaemonClientSession flags are static, so they
      // affect every session in the process, including the fresh sessions that
      // verifyStressWebSocket and verifyLimitWebSocket open later. They must be back at these
      // defaults before this method returns.
      try
      {
        if (inputStream != null)
        {
          inputStream.close();
        }
      }
      catch (Exception ignore) {}

      //restore the default websocket request settings
      NiagaraDaemonClientSession.expectWebSocketError = false;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest = true;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest = true;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken = null;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI = null;

      // repair the session for subsequent attempts
      session.setUserAgent("Niagara/4.15.3");

      try
      {
        session.sendMessage("/"); //just do an empty request to get it repaired
      }
      catch (Exception e)
      {
        e.printStackTrace();
        verify(false, "Unexpected exception occurred when repairing session (" + e + ")");
      }

      HttpConnection.echoRequest = true;  //restore original state of debug output
    }
  }

  /**
   * Does some stress testing of the Niagara Station output functionality over WebSocket to make sure it is stable.
   */
  private void verifyStressWebSocket(boolean follow, boolean updatesOnly) throws NPSDKTestException
  {
    System.out.println();
    System.out.println("Stress testing the Niagara Station output with follow = " + follow + ", updatesOnly = " + updatesOnly + "...");

    //first, disable output of the webstation traffic
    HttpConnection.echoRequest = false;

    try
    {
      // Six threads, each with its own session and stream, so the daemon serves several output
      // clients at the same time.
      Thread[] stressThreads = new Thread[6];
      for (int i = 0; i < stressThreads.length; ++i)
      {
        final int iteration = i;
        stressThreads[i] = new Thread("WebSocketStressThread" + i)
        {
          @Override
          public void run()
          {
            try
            {
              // Threads 0 to 4 get no offset and thread 5 gets 5 ms. Each thread then adds a
              // random 0 to 2499 ms. For example, thread 5 drawing 1200 sleeps for 1205 ms.
              int staggerOffset = (iteration < 5 ? 0 : 5);  //try to stagger when they kick off
              try { Thread.sleep(staggerOffset + new SecureRandom(String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8)).nextInt(2500)); } catch (Exception ignore) {}
              Thread stopThread = null;

              NiagaraDaemonClientSession clientSession = null;
              InputStream inputStream = null;
              BufferedReader bufferedReader = null;
              try
              {
                //open a new session
                clientSession = new NiagaraDaemonClientSession(
                  NiagaraDaemonServletTestRunner._HOST,
                  NiagaraDaemonServletTestRunner._PORT,
                  NiagaraDaemonServletTestRunner._USER,
                  NiagaraDaemonServletTestRunner._PASSWORD,
                  NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE,
                  NiagaraDaemonServletTestRunner._SECURE);

                // Obtain the Niagara Station output WebSocket input stream
                inputStream = clientSession.getWebSocketInputStream(new GetAppOutputMessage("station", stationNameFound, follow, updatesOnly), 60000, 500);
                if (inputStream == null)
                {
                  System.out.println("ERROR: Failed to initialize WebSocketInputStream");
                  throw new Exception("Failed to initialize WebSocketInputStream");
                }
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

                if (follow)
                {
                  // output is set to follow, so we'll cause it to stop after a few seconds by creating a separate
                  // thread to close the input stream
                  InputStream inputStreamLambda = inputStream;
                  stopThread = new Thread(() -> {
                    try
                    {
                      // give the streaming a few seconds to ramp up
                      Thread.sleep(3000);

                      // kill the streaming off
                      inputStreamLambda.close();
                    }
                    catch (Exception ignore) {}
                  });
                  stopThread.start();
                }

                int linesRead = 0;
                String currentLine = null;
                try
                {
                  currentLine = bufferedReader.readLine();
                }
                catch (InterruptedIOException ignore)
                {
                  // a read timeout leaves currentLine null, which ends the reading below
                }
                // At most 1000 lines are read per thread, and a dot is printed every 10 lines. For
                // example, 1000 lines produce 100 dots.
                while (currentLine != null && linesRead < 1000)  //cap reads so test doesn't run too long
                {
                  if ((linesRead % 10 == 0))
                  {
                    HttpConnection.printHelper('.');  //add dot to console to show progress
                  }
                  ++linesRead;
                  try
                  {
                    currentLine = bufferedReader.readLine();
                  }
                  catch (InterruptedIOException ignore)
                  {
                    if (follow)
                    {
                      continue;
                    }
                    else
                    {
                      break;
                    }
                  }
                  catch (Exception ignore)
                  {
                    continue;
                  }
                }

                if (!follow)
                {
                  // output is not followed, so just close the input stream from a separate thread
                  InputStream inputStreamLambda = inputStream;
                  stopThread = new Thread(() -> {
                    try
                    {
                      inputStreamLambda.close();
                    }
                    catch (Exception ignore) {}
                  });
                  stopThread.start();
                }

                // The streaming is over, wait for it to complete.
                boolean interruptionOccurred = false;
                while (stopThread.isAlive())
                {
                  try
                  {
                    stopThread.join();
                  }
                  catch (InterruptedException exception)
                  {
                    // Ignore interruption problems from self
                    interruptionOccurred = true;
                    System.out.println("WARNING: Failed to join with stop thread " + stopThread.getName() + " (" + exception + ")");
                  }
                }
                if (interruptionOccurred)
                {
                  Thread.currentThread().interrupt();
                }
              }
              catch (Exception e)
              {
                System.out.println();
                System.out.println("ERROR: Exception occurred while obtaining Niagara Station output socket (" + e + ")");
                e.printStackTrace();
                // These checks run in worker threads, so failures are reported through
                // exitTestWithMessage rather than verify.
                NPSDKServletTest.exitTestWithMessage("ERROR: Stress test failed (" + e.getMessage() + "), check for errors in remote daemon output");
              }
              finally
              {
                try
                {
                  if (bufferedReader != null)
                  {
                    bufferedReader.close();
                  }
                }
                catch (Exception ignore) {}
                try
                {
                  if (inputStream != null)
                  {
                    inputStream.close();
                  }
                }
                catch (Exception ignore) {}
                try
                {
                  if (clientSession != null)
                  {
                    clientSession.disconnect(true);
                  }
                }
                catch (Exception ignore) {}
              }

              HttpConnection.printHelper('.');  //add dot to console to show progress
              try { Thread.sleep(250); } catch (Exception ignore) {}
            }
            catch (Throwable t)
            {
              System.out.println();
              System.out.println("ERROR: Exception occurred while obtaining Niagara Station output socket (" + t + ")");
              t.printStackTrace();
              // This outer catch also covers anything thrown outside the inner try, such as during
              // the stagger sleep, the final sleep or the finally block.
              NPSDKServletTest.exitTestWithMessage("ERROR: Stress test failed (" + t.getMessage() + "), check for errors in remote daemon output");
            }
          }
        };
      }

      for (Thread stressThread : stressThreads)
      {
        stressThread.start();
      }

      // wait for stressors to complete
      boolean interruptionOccurred = false;
      // The test waits for every stress thread before returning. An interrupt does not cut the
      // wait short. It is only recorded and set again afterwards.
      for (Thread stressThread : stressThreads)
      {
        while (stressThread.isAlive())
        {
          try
          {
            stressThread.join();
          }
          catch (InterruptedException exception)
          {
            interruptionOccurred = true;
            System.out.println("WARNING: Failed to join with concurrent thread " + stressThread.getName() + " (" + exception + ")");
          }
        }
      }
      if (interruptionOccurred)
      {
        Thread.currentThread().interrupt();
      }

      //sleep for a moment to give all processes involved a chance to purge traffic
      try {Thread.sleep(1500);} catch (Throwable ignored) {}
    }
    finally
    {
      // Both console counters are reset even when a thread creation or join throws, so the next
      // step starts with echo on and a cleared charsPrinted.
      HttpConnection.charsPrinted = 0;
      HttpConnection.echoRequest = true;
    }
  }

  /**
   * Test limit on number of concurrent output connections is enforced as expected.
   */
  private void verifyLimitWebSocket() throws NPSDKTestException
  {
    System.out.println();
    System.out.println("Verifying limits on Niagara Station output...");

    //first, disable output of the webstation traffic
    HttpConnection.echoRequest = false;

    ArrayList<NiagaraDaemonClientSession> clientSessions = new ArrayList<>();  //we must track the session in addition to input stream so we can properly close it out
    ArrayList<InputStream> inputStreams = new ArrayList<>();
    try
    {
      // Every session is opened with follow and updatesOnly set to true, so the streams stay open
      // and count as concurrent output clients. Session and stream are both added only when the
      // stream is non-null, which keeps the two lists the same length.
      for (int i = 0; i < 11; ++i)  //open enough sessions to exceed the output client limit
      {
        try
        {
          //open a new session
          NiagaraDaemonClientSession clientSession = new NiagaraDaemonClientSession(
            NiagaraDaemonServletTestRunner._HOST,
            NiagaraDaemonServletTestRunner._PORT,
            NiagaraDaemonServletTestRunner._USER,
            NiagaraDaemonServletTestRunner._PASSWORD,
            NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE,
            NiagaraDaemonServletTestRunner._SECURE);

          // Obtain the Niagara Station output WebSocket input stream
          InputStream inputStream = clientSession.getWebSocketInputStream(new GetAppOutputMessage("station", stationNameFound, true, true), 60000, 500);
          if (inputStream == null)
          {
            System.out.println("ERROR: Failed to initialize WebSocketInputStream");
            throw new Exception("Failed to initialize WebSocketInputStream");
          }
          inputStreams.add(inputStream);
          clientSessions.add(clientSession);

          //wait for a moment at each step so we don't try to change things too quickly
          HttpConnection.printHelper('.');  //add dot to console to show progress
          try { Thread.sleep(250); } catch (Exception ignore) {}
        }
        catch (Exception e)
        {
          System.out.println();
          System.out.println("ERROR: Exception occurred while obtaining Niagara Station output socket (" + e + ")");
          e.printStackTrace();
          verify(false);
        }
      }

      boolean foundRejected = false;
      try
      {
        // Only the most recently opened stream is examined, since it is the one past the limit. A
        // null line ends the loop without setting foundRejected. If the list is empty, get(-1)
        // throws IndexOutOfBoundsException, which the outer catch turns into a failed verify.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStreams.get(inputStreams.size() - 1))))
        {
          // the first line read is skipped; each following line is checked for the reject message
          String currentLine = bufferedReader.readLine();
          while (currentLine != null && !foundRejected)
          {
            currentLine = bufferedReader.readLine();
            foundRejected = currentLine != null && currentLine.contains("TOO MANY OUTPUT CLIENTS DETECTED, CANNOT STREAM OUTPUT!");
          }
        }
      }
      catch (IOException ioException)
      {
        // An IOException whose message is exactly "Pipe closed" is taken to mean the stream was
        // shut on this client. That counts as the rejection just like the text marker does. Any
        // other IOException leaves foundRejected false, so the verify below fails.
        if ("Pipe closed".equals(ioException.getMessage()))
        {
          foundRejected = true;
        }
      }
      catch (Exception e)
      {
        System.out.println();
        System.out.println("ERROR: Exception occurred while obtaining Niagara Station output socket (" + e + ")");
        e.printStackTrace();
        verify(false);
      }
      // One of two results is required: the marker line, or the "Pipe closed" shutdown of the
      // over-limit stream.
      verify(foundRejected, "Failed to find SessionList reject message in limit test when expected");

      try
      {
        // The counts work out as follows. 11 streams were opened. Dropping the last two leaves 9
        // open. The single stream opened below brings the total back to 10, and that stream is
        // expected not to be rejected. If any open in the loop above failed, these lists are
        // shorter and these removals drop different entries. If a list has fewer than two entries,
        // remove throws, which is reported through the catch below.
        inputStreams.remove(inputStreams.size() - 1).close();  //kill off the last input stream
        inputStreams.remove(inputStreams.size() - 1).close();  //kill off the one before it, too, to make a slot available
        clientSessions.remove(clientSessions.size() - 1).disconnect(true); //remove the last client session
        clientSessions.remove(clientSessions.size() - 1).disconnect(true); //remove the one before it, too
      }
      catch (Exception e)
      {
        System.out.println();
        System.out.println("ERROR: Exception occurred while closing Niagara Station output socket (" + e + ")");
        e.printStackTrace();
        verify(false);
      }
      // This stream is opened only after the two slots above were freed. It is expected to be
      // accepted.
      try
      {
        //open a new session and then see if it works
        NiagaraDaemonClientSession clientSession = new NiagaraDaemonClientSession(
          NiagaraDaemonServletTestRunner._HOST,
          NiagaraDaemonServletTestRunner._PORT,
          NiagaraDaemonServletTestRunner._USER,
          NiagaraDaemonServletTestRunner._PASSWORD,
          NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE,
          NiagaraDaemonServletTestRunner._SECURE);

        // Obtain the Niagara Station output WebSocket input stream
        InputStream inputStream = clientSession.getWebSocketInputStream(new GetAppOutputMessage("station", stationNameFound, true, true), 60000, 500);
        if (inputStream == null)
        {
          System.out.println("ERROR: Failed to initialize WebSocketInputStream");
          throw new Exception("Failed to initialize WebSocketInputStream");
        }
        inputStreams.add(inputStream);
        clientSessions.add(clientSession);

        //wait for a moment at each step so we don't try to change things too quickly
        HttpConnection.printHelper('.');  //add dot to console to show progress
        try { Thread.sleep(250); } catch (Exception ignore) {}
      }
      catch (Exception e)
      {
        System.out.println();
        System.out.println("ERROR: Exception occurred while obtaining Niagara Station output socket (" + e + ")");
        e.printStackTrace();
        verify(false);
      }

      foundRejected = false;
      try
      {
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStreams.get(inputStreams.size() - 1))))
        {
          // the first line read is skipped; each following line is checked for the reject message
          String currentLine = bufferedReader.readLine();
          while (currentLine != null && !foundRejected)
          {
            currentLine = bufferedReader.readLine();
            foundRejected = currentLine != null && currentLine.contains("TOO MANY OUTPUT CLIENTS DETECTED, CANNOT STREAM OUTPUT!");
          }
        }
      }
      catch (InterruptedIOException ignore) { /*if it hasn't timed out then it wasn't closed*/ }
      catch (Exception e)
      {
        System.out.println();
        System.out.println("ERROR: Exception occurred while obtaining Niagara Daemon output socket (" + e + ")");
        e.printStackTrace();
        verify(false);
      }
      // Here the passing outcome is a read timeout or the end of the stream without the marker. A
      // timeout lands in the InterruptedIOException catch and leaves foundRejected false.
      verify(!foundRejected, "Unexpectedly found SessionList denied message in limit test");

      System.out.println();
    }
    finally
    {
      for (InputStream inputStream : inputStreams)
      {
        try
        {
          if (inputStream != null)
          {
            inputStream.close();
          }
        }
        catch (Exception ignore) {}
      }
      for (NiagaraDaemonClientSession clientSession : clientSessions)
      {
        try
        {
          if (clientSession != null)
          {
            clientSession.disconnect(true);
          }
        }
        catch (Exception ignore) {}
      }

      //restore original state of debug output
      HttpConnection.echoRequest = true;
    }
  }

  /**
   * Given a string to truncate, truncate it using TextUtil and then append an ellipsis if the
   * string was actually truncated. Used for printed log output that may be very long.
   */
  private static String truncateWithEllipsis(String stringToTruncate)
  {
    if (stringToTruncate == null)
    {
      return "";
    }

    // Lines are capped at this length before printing.
    final int _MAX_PRINTED_LINE_LENGTH = 150;
    String truncated = TextUtil.truncate(stringToTruncate, _MAX_PRINTED_LINE_LENGTH);
    // The ellipsis is added only when the returned string's length differs from the input's
    // length. A null input gives the empty string.
    if (truncated.length() != stringToTruncate.length())
    {
      truncated = truncated + "...";
    }

    return truncated;
  }

  /**
   * Verifies that the daemon responds to the given session as expected when given the provided
   * invalid authorization information.
   */
  private void verifyUnauthorizedResponse(NiagaraDaemonClientSession session, String context)
  {
    HttpConnection newConnection = null;
    try
    {
      newConnection = session.connect();
      verify(newConnection.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED,
        "Unexpected status code '" + newConnection.getStatusMessage() + "'");
    }
    catch (Throwable t)
    {
      // A 401 can arrive either as a status code or as an exception whose message contains "401:
      // Unauthorized". Both count as the expected outcome.
      if ((t.getMessage() != null && t.getMessage().contains("401: Unauthorized")) ||
        (t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("401: Unauthorized")))
      {
        verify(true);
      }
      else
      {
        t.printStackTrace();
        verify(false, "Failed to get Unauthorized response to request with context '" + context +
          "': " + t.getMessage());
      }
    }
    // The connection is closed only when connect returned. If connect threw, there is nothing to
    // close.
    if (newConnection != null)
    {
      newConnection.close();
    }
  }

  /**
   * Flag to indicate whether the registry was actually found.
   */
  private boolean stationRegistryFound;

  /**
   * The name of a station that was found.
   */
  private String stationNameFound;

  /**
   * The previous jetty log instance, so that we can configure the logging behavior
   * for the test as we need to, then restore the original logging behavior once the
   * test is finished.
   */
  private Logger previousJettyLog;

  /**
   * The top level XML response. Helps with debugging to keep track of it during
   * execution of the operations.
   */
  private XElem xmlResponse;

  /**
   * The order of these calls matters. verifyListStations is the only place that sets
   * stationRegistryFound and stationNameFound, and every later method reads them, so it must run
   * first. If the list request gets a 404, both fields keep their defaults (false and null) and
   * each later method returns at its first guard.
   */
  public void test()
    throws NPSDKTestException
  {
    verifyListStations();
    verifyGetOutput();
    verifyClearOutput();
    verifyDelete();
    verifyStop();
    verifyStopAll();
    verifyKill();
    verifyWait();
    verifyStart();
    verifyTellStation();
    verifyUpdate();
    verifyDumpThreads();
    verifyPauseState();
    verifyAlias();
    verifyTlsVersion();
    verifyFail();
  }
}
