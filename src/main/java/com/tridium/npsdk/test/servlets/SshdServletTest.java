/*
 * Exercises the SSH daemon configuration servlet over HTTP, at /qnxsshd for legacy instances and
 * /sshd otherwise. setup issues a GET and parses the XML reply into xmlResponse, and verifyXml
 * reads the current port from it into originalPort. verifySet uses that port to change the
 * setting, disable it with -1 and restore it, reading the setting back after each step, while
 * verifyError sends a non-numeric port and expects status 400. Each request replaces the shared
 * connection field, so test closes it between steps and must run verifyXml before verifySet.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.HttpException;

import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

public class SshdServletTest extends NPSDKServletTest
{
  
  /**
   * The flag is final per instance, and every request in the class picks its path from it.
   */
  public SshdServletTest(boolean legacy)
  {
    isLegacy = legacy;
  }
 
  public void setup()
    throws Exception
  {
    session.setMethod("GET");
    session.setURI(isLegacy ? "/qnxsshd" : "/sshd");
    connection = session.connect();
    // The reply is parsed once and kept in memory, so verifyXml can read it after test has closed
    // this connection.
    xmlResponse = XParser.make(connection.getInputStream()).parse();
  }
  
  public void verifySc()
  {
    try
    {
      // A non-OK status surfaces as HttpException, which is printed and turned into a failed check
      // rather than propagated.
      connection.checkOk();
    }
    catch (HttpException e)
    {
      e.printStackTrace();
      verify(false);
    }
  }
  
  public void verifyXml()
  {
    verify("sshd".equals(xmlResponse.name()));
    try
    {
      // Feeds verifySet; if geti throws XException, originalPort keeps its default of 0, which is
      // not -1, so verifySet then skips its changes.
      originalPort = xmlResponse.geti("port");
    }
    catch (XException e)
    {
      e.printStackTrace();
      verify(false);
    }
  }
  
  public void verifySet()
  {
    
    // Only a daemon reporting port -1 is modified. In that case the first update sends port 9 (-1
    // + 10), the second sends -1, and the last restores -1, each followed by a read-back GET.
    if (originalPort != -1)
    {
      System.out.println("NOTICE: Skipping SSHD modification test. SSHD was enabled and we do not" +
               " wish to affect any active terminal sessions");
      return;
    }
    
    //Go around once to grab a session
    session.disconnect(true);
    try
    {
      // The disconnect and renegotiation happen before the update URI is built, so
      // appendSessionCSRFToken below works on the new session; an interrupted sleep is ignored.
      try { Thread.sleep(250); } catch (Exception e) {}
      session.setMethod("GET");
      session.sendMessage("/"); // send message to initialize servlet negotiation
    }
    catch (java.lang.Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to negotiate new session");
    }
    
    String uri = (isLegacy ? "/qnxsshd" : "/sshd") + "?update=true&port=" + (originalPort + 10);
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    try
    {
      connection = session.connect();
      connection.checkOk();
      verify(true);
    }
    catch (Exception he)
    {
      he.printStackTrace();
      verify(false);
    }
    connection.close();
    
    // A plain read without update, so the reported port can be compared with originalPort + 10.
    session.setMethod("GET");
    session.setURI(isLegacy ? "/qnxsshd" : "/sshd");
    try
    {
      connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception he)
    {
      verify(false);
    }
    verify("sshd".equals(xmlResponse.name()));
    try
    {
      verify(xmlResponse.geti("port") == originalPort + 10);
    }
    catch (XException e)
    {
      verify(false);
    }
    connection.close();
    
    // Port -1 is the disabled value; the following read expects -1 back.
    uri = (isLegacy ? "/qnxsshd" : "/sshd") + "?update=true&port=-1";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    try
    {
      connection = session.connect();
      connection.checkOk();
      verify(true);
    }
    catch (Exception he)
    {
      verify(false);
    }
    connection.close();
    
    session.setMethod("GET");
    session.setURI(isLegacy ? "/qnxsshd" : "/sshd");
    try
    {
      connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception he)
    {
      verify(false);
    }
    verify("sshd".equals(xmlResponse.name()));
    try
    {
      verify(xmlResponse.geti("port") == -1);
    }
    catch (XException e)
    {
      verify(false);
    }
    connection.close();
    
    // Restores the value captured by verifyXml, leaving the setting as it was found.
    uri = (isLegacy ? "/qnxsshd" : "/sshd") + "?update=true&port=" + originalPort;
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    try
    {
      connection = session.connect();
      connection.checkOk();
      verify(true);
    }
    catch (Exception he)
    {
      verify(false);
    }
    connection.close();
    
    session.setMethod("GET");
    session.setURI(isLegacy ? "/qnxsshd" : "/sshd");
    try
    {
      connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception he)
    {
      verify(false);
    }
    verify("sshd".equals(xmlResponse.name()));
    try
    {
      verify(xmlResponse.geti("port") == originalPort);
    }
    catch (XException e)
    {
      e.printStackTrace();
      verify(false);
    }
    connection.close();
  }
  
  public void verifyError()
  {
    // Go around once to grab a session
    session.disconnect(true);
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

    // A non-numeric port must be rejected with exactly 400; any other status makes checkStatus
    // throw, which fails the check.
    String uri = (isLegacy ? "/qnxsshd" : "/sshd") + "?update=true&port=asdfsdfsdf";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);

    try
    {
      connection = session.connect();
      connection.checkStatus(400);
      verify(true);
    }
    catch (Exception he)
    {
      verify(false);
    }
  }
  
  /**
   * Order matters: verifyXml fills originalPort for verifySet, and each step reassigns connection,
   * so the previous one is closed first.
   */
  public void test()
    throws NPSDKTestException
  {
    verifySc();
    connection.close();
    verifyXml();
    connection.close();
    verifySet();
    connection.close();
    verifyError();
  }
  
  private XElem xmlResponse;
  private int originalPort;
  private HttpConnection connection;
  
  private final boolean isLegacy;
}
