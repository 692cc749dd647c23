/*
 * Tests the daemon's "/logfilter" servlet. setup fetches "/logfilter/get" as XML. verifyXml reads
 * the "filters" root to note whether a forceLevel attribute is present and which servlet version
 * is in use, falling back to 1. Later steps depend on both: verifySave expects 405 when forced,
 * and checkChanges picks the test level by version. verifyChanges sets each listed filter to a
 * test level, reads it back, then restores it. The set and save requests carry a CSRF token, while
 * get, status and the unknown command are sent without one.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.HttpConnection;

import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

/**
 * Filtered log servlet test.
 *
 */
public class FilteredLogServletTest extends NPSDKServletTest
{
  /**
   * Fetches the filter list without a CSRF token and keeps its status and parsed XML for verifySc
   * and verifyXml.
   */
  @Override
  public void setup() throws Exception
  {
    super.setup();

    session.setMethod("GET");
    session.setURI("/logfilter/get");

    HttpConnection connection = session.connect();

    rc          = connection.getStatusCode();
    xmlResponse = XParser.make(connection.getInputStream()).parse();
    connection.close();
  }

  public void verifySc()
  {
    verify(rc == 200);
  }

  /**
   * Records forced and servletVersion, then checks that each "filter" child has a name and a value
   * in the form that version uses.
   */
  public void verifyXml()
  {
    verify("filters".equals(xmlResponse.name()), "Top level xml element name != \"filters\"");
    try
    {
      // forced stays false when get returns null or throws XException.
      if (xmlResponse.get("forceLevel") != null)
      {
        forced = true;
      }
    }
    catch (XException ignore)
    {
    }

    try
    {
      // If geti throws for any reason, version 1 is assumed.
      servletVersion = xmlResponse.geti("version");
    }
    catch (Exception ignore)
    {
      servletVersion = 1;
    }

    XElem[] children = xmlResponse.elems("filter");
    for (XElem child : children)
    {
      String name = child.get("name", null);
      verify(name != null);
      // From version 2 on, a value only needs to exist as a string. Under version 1 it is read as
      // an int, so any value that geti returns as -1 fails, whether the value is missing or a
      // literal -1.
      if (servletVersion >= 2)
      {
        String state = child.get("value", null);
        verify(state != null);
      }
      else
      {
        int state = child.geti("value", -1);
        verify(state != -1);
      }
    }
  }

  /**
   * Reads the current filter list and passes each filter's current value to checkChanges as the
   * level to restore. It relies on servletVersion from verifyXml.
   */
  public void verifyChanges()
  {
    session.setMethod("GET");
    session.setURI("/logfilter/get");

    try
    {
      HttpConnection connection = session.connect();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      connection.checkOk();
      connection.close();

      XElem[] children = xmlResponse.elems("filter");
      for (XElem child : children)
      {
        String name = child.get("name", null);
        String state = child.get("value", null);

        checkChanges(name, state);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      verify(false);
    }
  }

  /**
   * Passes only if the status request returns OK and its body parses as XML. The parsed result
   * replaces xmlResponse.
   */
  public void verifyStatus()
  {
    session.setMethod("GET");
    session.setURI("/logfilter/status");

    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      connection.close();
      verify(true);
    }
    catch (Exception ex)
    {
      verify(false);
    }
  }

  /**
   * Opens a new session and then asks for the settings to be saved. When forced is set, the server
   * must refuse with 405, and any body it sends must be empty or valid XML. Otherwise OK is
   * required.
   */
  public void verifySave()
  {
    //
    // Close the servlet connection and renegotiate
    // a new session
    //
    session.disconnect(true);

    //
    // Loose new session negotiation and get a new CSRF token
    //
    try
    {
      try
      {
        // Waits 250 ms before opening the new session. An interruption is ignored.
        Thread.sleep(250);
      }
      catch (Exception e)
      {
      }
      session.setMethod("GET");
      session.sendMessage("/");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to negotiate new session");
    }

    String uri = "/logfilter/save";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);

    try
    {
      HttpConnection connection = session.connect();

      // forced comes from verifyXml, so that step must run before this one.
      if (forced)
      {
        connection.checkStatus(405);
        readXmlOrSkip(connection);
      }
      else
      {
        connection.checkOk();
      }
      connection.close();
      verify(true);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      verify(false);
    }
  }

  /**
   * Two requests must get 400: an unknown command sent without a token, and a "set" with a level
   * that is not valid, sent with a token.
   */
  public void verifyFail()
  {
    //
    // Unknown command
    //
    session.setMethod("GET");
    session.setURI("/logfilter/asdfsdf");

    try
    {
      HttpConnection connection = session.connect();

      connection.checkStatus(400);
      connection.close();
      verify(true);
    }
    catch (Exception ex)
    {
      verify(false);
    }

    //invalid filter level
    String uri = "/logfilter/set?niagarad=asdfasdf&save=true";
    // The token is added so that the 400 comes from the bad level value rather than from the CSRF
    // check.
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    
    try
    {
      HttpConnection connection = session.connect();

      connection.checkStatus(400);
      connection.close();
      verify(true);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      verify(false);
    }
  }

  /**
   * Runs a round trip for one log. It sets the test level with save=true, waits, and reads the
   * list back to check it. Then it sets the original level, waits, and checks again. For example,
   * with version 2 and log "niagarad" at value v, it sends "/logfilter/set?niagarad=ALL&save=true"
   * plus the token, waits 2000 ms, expects "ALL", and then does the same for v. If servletVersion
   * is still -1, the test level is "2".
   */
  private void checkChanges(String logToChange, String originalFilterLevel)
  {
    //set ALL for version 2 and later
    //set 2 for version 1

    String alteredFilterLevel;
    if (servletVersion >= 2)
    {
      alteredFilterLevel = "ALL";
    }
    else
    {
      alteredFilterLevel = "2";
    }
    //set the filter level
    String uri = "/logfilter/set?" + logToChange + "=" + alteredFilterLevel + "&save=true";
    // Even with save=true, the change is only checked after the wait below.
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);

    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      connection.close();
      verify(true);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      verify(false);
    }

    //each log has a different refresh time
    try
    {
      // The name match is case-insensitive, and a "jetty" log waits 5000 ms in place of 2000 ms.
      if ("jetty".equalsIgnoreCase(logToChange))
      {
        Thread.sleep(5000); //jetty logs take 5 seconds to change
      }
      else
      {
        Thread.sleep(2000);
      }
    }
    catch (InterruptedException ignore)
    {
    }

    //get the new filter levels
    session.setMethod("GET");
    session.setURI("/logfilter/get");
    try
    {
      HttpConnection connection = session.connect();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      connection.checkOk();
      connection.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      verify(false);
      // If the list cannot be read back, the method returns here. That skips the comparison below
      // and also the restore.
      return;
    }

    //Get the response from the get request to determine if the filter has changed
    XElem[] children = xmlResponse.elems("filter");
    for (XElem child : children)
    {
      String name = child.get("name", null);
      String state = child.get("value", null);

      // Names are matched ignoring case, but the level must match exactly. Filters with other
      // names are not checked.
      if (name.equalsIgnoreCase(logToChange))
      {

        verify(state.equals(alteredFilterLevel), "Expected log '"+ logToChange +"' filter state '"  + alteredFilterLevel + "', actual state '" + state + "'");
      }
    }

    //reset the filter level back to the original
    uri = "/logfilter/set?" + logToChange + "=" + originalFilterLevel + "&save=true";
    // Sets the original level taken from the earlier list.
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);

    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      connection.close();
      verify(true);
    }
    catch (Exception ex)
    {
      verify(false);
    }


    //each log has a different refresh time
    try
    {
      if ("jetty".equalsIgnoreCase(logToChange))
      {
        Thread.sleep(5000); //jetty logs take 5 seconds to change
      }
      else
      {
        Thread.sleep(2000);
      }
    }
    catch (InterruptedException ignore)
    {
    }

    //get the new filter levels
    session.setMethod("GET");
    session.setURI("/logfilter/get");
    try
    {
      HttpConnection connection = session.connect();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      connection.checkOk();
      connection.close();
    }
    catch (Exception ex)
    {
      verify(false);
      return;
    }


    // A second read-back confirms the log is back at originalFilterLevel.
    children = xmlResponse.elems("filter");
    for (XElem child : children)
    {
      String name = child.get("name", null);
      String state = child.get("value", null);

      if (name.equalsIgnoreCase(logToChange))
      {

        verify(state.equals(originalFilterLevel), "Expected log '"+ logToChange +"' filter state '" + originalFilterLevel + "', actual state '" + state + "'");
      }
    }
  }

  /**
   * verifyXml must come before verifySave and verifyChanges, because they read forced and
   * servletVersion.
   */
  public void test() throws NPSDKTestException
  {
    verifySc();
    verifyXml();
    verifyStatus();
    verifySave();
    verifyChanges();
    verifyFail();
  }

  /**
   * If the Content-Length header gives zero or less, the stream is just closed. Otherwise the body
   * is parsed into xmlResponse, and any failure propagates to the caller.
   */
  private void readXmlOrSkip(HttpConnection conn) throws Exception
  {
    if (conn.getResponseHeaderInt("Content-Length") <= 0) {
      // empty response, just close
      conn.getInputStream().close();
      return;
    }

    // ok, try to parse it to check it is good xml
    xmlResponse = XParser.make(conn.getInputStream()).parse();
  }

  private XElem xmlResponse;
  private int    rc;
  /**
   * servletVersion is -1 until verifyXml sets it. forced defaults to false.
   */
  private int servletVersion = -1;
  private boolean forced;
}
