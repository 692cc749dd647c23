package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.HttpConnection;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Tests the servlet servlet, the daemon's list of its servlets; the run
 * can not go on without that list.
 */
public class ServletServletTest extends NPSDKServletTest
{
  @Override
  public void setup() throws Exception
  {
    // Throwable is caught, so a failing super.setup also ends the run here. Later tests need the
    // servlet list.
    try
    {
      super.setup();
      session.setMethod("GET");
      session.setURI("/servlet");
      HttpConnection connection = session.connect();
      // The status is recorded before the body is parsed, so verifySc can report it separately.
      rc = connection.getStatusCode();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Throwable t)
    {
      exitTestWithMessage("ERROR: Failed to setup servlet servlet test (" + t.getMessage() + "), can not determine the supported servlets");
    }
  }

  /**
   * Verify SC - the list is sent.
   */
  public void verifySc()
  {
    verify(rc == 200, "Invalid status code (" + rc + ")");
  }

  /**
   * Verify XML - a servlets element with one named servlet element per servlet.
   */
  public void verifyXml()
  {
    verify("servlets".equals(xmlResponse.name()), "XML root is not servlets");
    // Only servlet child elements are counted; any other children are ignored.
    XElem[] servletElems = xmlResponse.elems("servlet");
    verify(servletElems.length > 0, "Empty servlet list");
    String[] names = new String[servletElems.length];
    for (int i = 0; i < names.length; i++)
    {
      names[i] = servletElems[i].get("name", null);
      verify(names[i] != null, "Servlet without a name");
    }
    // The list is assigned only at the end of verifyXml; until then it stays null.
    supportedServlets = names;
  }

  /**
   * The names of the servlets the daemon supports, null until the list was read.
   */
  public String[] getSupportedServlets()
  {
    return supportedServlets;
  }

  public void test() throws NPSDKTestException
  {
    try
    {
      verifySc();
      verifyXml();
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      // Any failure ends the whole run, since the supported servlets can not be known without the
      // list.
      exitTestWithMessage("ERROR: Failed to pass servlet servlet test (" + t.getMessage() + "), can not determine the supported servlets");
    }
  }

  private XElem xmlResponse;
  private int rc;
  private String[] supportedServlets;
}
