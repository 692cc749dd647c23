package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.HttpConnection;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Set;

import javax.baja.nre.security.SharedSecretKey;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Tests the batch servlet
 */
public class BatchServletTest extends NPSDKServletTest
{
  /**
   * Runs before the tests. It records the status of a GET on /batch in rc for verifySc, and reads
   * the body only when one is declared.
   */
  public void setup() throws Exception
  {
    super.setup();
    session.setMethod("GET");
    session.setURI("/batch");
    HttpConnection conn = session.connect();
    rc = conn.getStatusCode();
    readXmlOrSkip(conn);
  }
  
  public void verifySc()
  {
    // A bare GET on /batch is expected to be rejected with 400. Batch requests are POSTs carrying
    // a list of URIs.
    verify(rc==400);
  }
  
  public void verifyError()
  {
    session.setMethod("POST");
    session.setURI("/batch");

    try
    {
      // this should not throw since the servlet should return an error element
      ByteBuffer bb = new ByteBuffer();
      // The entity is one URI per line, each ending in \r\n, and an empty line ends the list. An
      // unknown path must come back as an error element with code 404 inside the batch, not as a
      // failed request.
      bb.writeBytes("/home/niagarad/niagara/etc/system.properties\r\n\r\n");
      byte[] entity = bb.toByteArray();
      ByteArrayInputStream bais = new ByteArrayInputStream(entity);
      HttpConnection conn = session.connect(entity.length, bais);
      bais.close();
      // The batch as a whole still answers OK even though every entry in it failed.
      conn.checkOk();
      
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify("batch".equals(xmlResponse.name()));
      XElem child = xmlResponse.elem("error");
      verify(child!=null);
      assert child != null;
      verify(child.geti("code")==404);
    }
    catch (Exception e)
    {
      // should not throw
      verify(false);
    }
    
    try
    {
      // this should not throw since the servlet should return an error element
      ByteBuffer bb = new ByteBuffer();
      bb.writeBytes("/foobar\r\n\r\n");
      byte[] entity = bb.toByteArray();
      ByteArrayInputStream bais = new ByteArrayInputStream(entity);
      HttpConnection conn = session.connect(entity.length, bais);
      bais.close();
      conn.checkOk();
      
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify("batch".equals(xmlResponse.name()));
      XElem child = xmlResponse.elem("error");
      verify(child!=null);
      assert child != null;
      verify(child.geti("code")==404);
    }
    catch (Exception e)
    {
      // should not throw
      verify(false);
    }
    
    try
    {
      // this should not throw since the servlet should return an error element
      ByteBuffer bb = new ByteBuffer();
      // Two unknown paths must yield two separate 404 error elements, one per line.
      bb.writeBytes("/home/niagarad/niagara/etc/system.properties\r\n" +
                    "/jars/niagara/modules/baja.jar/META-INF/module.xml\r\n\r\n");
      byte[] entity = bb.toByteArray();
      ByteArrayInputStream bais = new ByteArrayInputStream(entity);
      HttpConnection conn = session.connect(entity.length, bais);
      bais.close();
      conn.checkOk();
      
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify("batch".equals(xmlResponse.name()));
      XElem[] children = xmlResponse.elems("error");
      verify(children!=null);
      assert children != null;
      verify(children.length==2);
      for(XElem child : children)
      {
        verify(child.geti("code")==404);
      }

    }
    catch (Exception e)
    {
      // should not throw
      verify(false);
    }
    
    try
    {
      // this should not throw since the servlet should return an error element
      ByteBuffer bb = new ByteBuffer();
      // puts \r in when \r\n is expected
      bb.writeBytes("/home/niagarad/niagara/etc/system.properties\r"
                     + "/jars/niagara/modules/baja.jar/META-INF/module.xml\r\n\r\n");
      // Only the presence of a 404 error element is checked here, not how many elements the joined
      // line produced.
      byte[] entity = bb.toByteArray();
      ByteArrayInputStream bais = new ByteArrayInputStream(entity);
      HttpConnection conn = session.connect(entity.length, bais);
      bais.close();
      conn.checkOk();
      
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify("batch".equals(xmlResponse.name()));
      XElem child = xmlResponse.elem("error");
      verify(child!=null);
      assert child != null;
      verify(child.geti("code")==404);
    }
    catch (Exception e)
    {
      // should not throw
      verify(false);
    }   
  }

  public void verifySuccess()
  {
    session.setMethod("POST");
    session.setURI("/batch");

    try
    {
      // this should not throw since the servlet should return a single element
      ByteBuffer bb = new ByteBuffer();
      bb.writeBytes("/tcpip\r\n\r\n");
      byte[] entity = bb.toByteArray();
      ByteArrayInputStream bais = new ByteArrayInputStream(entity);
      HttpConnection conn = session.connect(entity.length, bais);
      bais.close();
      conn.checkOk();
      
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify("batch".equals(xmlResponse.name()));
      XElem child = xmlResponse.elem("tcpIpSettings");
      verify(child!=null);

    }
    catch (Exception e)
    {
      // should not throw
      verify(false);
    }
    
    try
    {
      // this should not throw since the servlet should return a single element
      String uri = "/cleardaemonoutput";
      // The CSRF token goes on the batched URI itself, not on /batch, because that is the request
      // that clears output.
      uri = session.appendSessionCSRFToken(uri);

      ByteBuffer bb = new ByteBuffer();
      bb.writeBytes(uri + "\r\n\r\n");
      byte[] entity = bb.toByteArray();
      ByteArrayInputStream bais = new ByteArrayInputStream(entity);
      HttpConnection conn = session.connect(entity.length, bais);
      bais.close();
      conn.checkOk();
      
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify("batch".equals(xmlResponse.name()));
      XElem child = xmlResponse.elem("success");
      verify(child!=null);
      assert child != null;
      verify(child.geti("statusCode") == 200);
    }
    catch (Exception e)
    {
      // should not throw
      verify(false);
    }
    
    try
    {
      // this should not throw since the servlet should return two elements
      ByteBuffer bb = new ByteBuffer();
      bb.writeBytes("/tcpip\r\n/home/niagarad/niagara/etc/system.properties\r\n\r\n");
      byte[] entity = bb.toByteArray();
      ByteArrayInputStream bais = new ByteArrayInputStream(entity);
      HttpConnection conn = session.connect(entity.length, bais);
      bais.close();
      conn.checkOk();
      
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify("batch".equals(xmlResponse.name()));
      // The two requests below list the same URIs in opposite order. Together they check that
      // results come back in request order, with a failing entry not dropping or reordering its
      // neighbour.
      XElem[] children = xmlResponse.elems();
      verify(children!=null);
      assert children != null;
      verify(children.length==2);
      verify("tcpIpSettings".equals(children[0].name()));
      verify("error".equals(children[1].name()));
      verify(children[1].geti("code")==404);

    }
    catch (Exception e)
    {
      // should not throw
      verify(false);
    }
    
    try
    {
      // this should not throw since the servlet should return two elements
      ByteBuffer bb = new ByteBuffer();
      bb.writeBytes("/home/niagarad/niagara/etc/system.properties\r\n/tcpip\r\n\r\n");
      byte[] entity = bb.toByteArray();
      ByteArrayInputStream bais = new ByteArrayInputStream(entity);
      HttpConnection conn = session.connect(entity.length, bais);
      bais.close();
      conn.checkOk();
      
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify("batch".equals(xmlResponse.name()));
      XElem[] children = xmlResponse.elems();
      verify(children!=null);
      assert children != null;
      verify(children.length==2);
      verify("error".equals(children[0].name()));
      verify(children[0].geti("code")==404);
      verify("tcpIpSettings".equals(children[1].name()));
    }
    catch (Exception e)
    {
      // should not throw
      verify(false);
    }
  }

  public void verifyPostTooLarge()
  {
    System.out.println("NOTICE: Running POST too large test failure, expect server to reject this request with a known exception");
    // The declared length 2098176 is 2 MiB plus 1 KiB (2048 * 1024 + 1024). The test passes on a
    // 413 status or on any message in the expected set.
    verifyPostTooLargeHelper("/batch", 2098176L, false, 413, HttpConnection.expectedExceptionMessagesWhenTooLarge);
  }

  /**
   * Sends a POST whose declared Content-Length is contentLength while supplying only one byte. It
   * passes if the status equals expectedStatus or the thrown message is in
   * expectedExceptionMessages. A null set means any exception fails the test.
   */
  private void verifyPostTooLargeHelper(String postURI, long contentLength,
                                        boolean sharedKeyRequired, int expectedStatus, Set<String> expectedExceptionMessages)
  {
    HttpConnection conn = null;
    SharedSecretKey ssk = null;

    // first, negotiate a fresh session
    //
    // hold a shared secret key open if required
    String localPostURI = postURI;
    try
    {
      // A session is negotiated before the shared key is generated and the CSRF token is read.
      session.sendMessage("/");
      if (sharedKeyRequired)
      {
        ssk = session.generateSharedSecretKey("postTest");
        localPostURI += "&sharedKeyName=" + ssk.getName();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to generate a session key for POST too large transfer test '" + e + "'");
    }


    try
    {
      try
      {
        // set the simulate large POST mode on
        HttpConnection.simulateHugePostPutTraffic = true;

        // append the CSRF token after the shared key name has been added
        localPostURI = session.appendSessionCSRFToken(localPostURI);

        // setup the relevant uri based on the options above
        session.setMethod("POST");
        session.setURI(localPostURI);

        // phony upload of a single byte
        ByteBuffer bb = new ByteBuffer(1);
        // The body holds a single byte, while connect is given contentLength as the length.
        bb.write('*');

        // attempt to send the request, it should fail with the expected result
        conn = session.connect(contentLength, bb.getInputStream());

        verify(conn.getStatusCode() == expectedStatus,
                    "Failed to get expected response on large content post (got " + conn.getStatusCode() + ")");
      }
      catch (Exception e)
      {
        if (expectedExceptionMessages != null)
        {
          verify(expectedExceptionMessages.contains(e.getMessage()), 
                 "Failed to get expected exception message in failure mode, got '" + e.getMessage() + "'");
        }
        else
        {
          e.printStackTrace();
          verify(false);
        }
      }
    }
    finally
    {
      if (ssk != null)
      {
        ssk.close();
      }
      
      try { if (conn != null) conn.close(); } catch (Exception e) {}
      // These flags are static and shared by every connection, so they are cleared in finally.
      // Otherwise later tests would send simulated traffic. This one is reset to false, not to its
      // previous value.
      HttpConnection.simulateHugePostPutTraffic = false;
      // The session used for the rejected request is dropped and a new one negotiated, so later
      // tests start from a working session. Failing to renegotiate fails this test.
      session.disconnect(true);
      // pause before negotiating a new session
      try { Thread.sleep(250); } catch (Exception ignore) {}
      try
      {
        // negotiate another session to make sure we are OK
        session.setMethod("GET");
        session.sendMessage("/");
      }
      catch (Exception e)
      {
        e.printStackTrace();
        verify(false, "Failed to negotiate new session '" + e + "'");
      }
    }
  }
  
  public void verifySlowTransferFailure()
  {
    String uri = "/batch";
    uri = session.appendSessionCSRFToken(uri);
    
    // setup the relevant uri based on the options above
    session.setMethod("POST");
    session.setURI(uri);
    
    // phony upload of bytes
    ByteBuffer bb = new ByteBuffer();
    // 185 bytes at 0.5 bytes/sec would take 370 seconds to send. The test passes on a 408 or on
    // one of the known low bit rate exception messages.
    double bytesPerSecond = .5;
    int size = 185;
    bb.write(new byte[size]);
    InputStream in = bb.getInputStream();
    
    System.out.println("NOTICE: Running slow transfer test failure, this should fail at low bit rate of " + bytesPerSecond + " bytes/sec");
    
    // The static slow-traffic settings are saved here and restored in finally, so other tests see
    // their previous values.
    boolean simulateSlowTraffic = HttpConnection.simulateSlowPostPutTraffic;
    double traffic = HttpConnection.slowPostPutTrafficBytesPerSecond;
    try
    {
      // simulate slow client traffic
      HttpConnection.simulateSlowPostPutTraffic = true;
      HttpConnection.slowPostPutTrafficBytesPerSecond = bytesPerSecond;

      // attempt to send the request, it should fail with the expected result
      HttpConnection conn = session.connect(size, in);
      conn.checkStatus(408);
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      in.close();
      verify(true);
    }
    catch(Exception e)
    {
      String msg = e.getMessage();
      verify(HttpConnection.expectedExceptionMessagesWhenLowBitRate.contains(msg),
             "Failed to get expected message on low bit rate, got '" + msg + "'");
    }
    finally
    {
     HttpConnection.simulateSlowPostPutTraffic = simulateSlowTraffic;
     HttpConnection.slowPostPutTrafficBytesPerSecond = traffic;
     try { in.close(); } catch(Exception e) {}
    }
    System.out.println();
    session.disconnect(true);
    // pause before negotiating a new session
    try { Thread.sleep(250); } catch (Exception ignore) {}
    try
    {
      // negotiate another session to make sure we are OK
      session.setMethod("GET");
      session.sendMessage("/");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to negotiate new session");
    }

  }

  public void verifySlowTransferEOF()
  {
    String uri = "/batch";
    uri = session.appendSessionCSRFToken(uri);
    
    // setup the relevant uri based on the options above
    session.setMethod("POST");
    session.setURI(uri);
    
    // phony upload of bytes
    ByteBuffer bb = new ByteBuffer();
    // 185 * 5 = 925 bytes at 5 bytes/sec would take 185 seconds. With the EOF simulation on, the
    // body ends short of the declared length. A 400, or an exception starting with the expected
    // message, passes.
    double bytesPerSecond = 5;
    int size = (int) (185 * bytesPerSecond);
    bb.write(new byte[size]);
    InputStream in = bb.getInputStream();
    
    System.out.println("NOTICE: Running premature EOF transfer test failure, this should fail with invalid Content-Length");
    
    boolean simulateSlowTraffic = HttpConnection.simulateSlowPostPutTraffic;
    double traffic = HttpConnection.slowPostPutTrafficBytesPerSecond;
    // The EOF flag is saved along with the slow-traffic settings so all three are restored
    // together.
    boolean simulateEOF = HttpConnection.simulateSlowPostPutEOF;
    try
    {
      // simulate slow client traffic with a premature EOF
      HttpConnection.simulateSlowPostPutTraffic = true;
      HttpConnection.slowPostPutTrafficBytesPerSecond = bytesPerSecond;
      HttpConnection.simulateSlowPostPutEOF = true;

      // attempt to send the request, it should fail with the expected result
      HttpConnection conn = session.connect(size, in);
      conn.checkStatus(400);
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      in.close();
      verify(true);
    }
    catch(Exception e)
    {
      String msg = e.getMessage();
      String expected = "java.io.IOException: HTTP Request Content-Length header does not equal bytes written";
      if (!msg.startsWith(expected))
      {
        e.printStackTrace();
      }
      verify(msg.startsWith(expected, 0),
             "Failed to get expected message on early EOF '" + msg + "'");
    }
    finally
    {
     HttpConnection.simulateSlowPostPutTraffic = simulateSlowTraffic;
     HttpConnection.slowPostPutTrafficBytesPerSecond = traffic;
     HttpConnection.simulateSlowPostPutEOF = simulateEOF;
     try { in.close(); } catch(Exception e) {}
    }
    System.out.println();
    session.disconnect(true);
    // pause before negotiating a new session
    try { Thread.sleep(250); } catch (Exception ignore) {}
    try
    {
      // negotiate another session to make sure we are OK
      session.setMethod("GET");
      session.sendMessage("/");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to negotiate new session");
    }

  }
  
  /**
   * verifySc reads rc, which setup captured. The last three checks drop and renegotiate the
   * session, so they come after the tests that share it.
   */
  public void test() throws NPSDKTestException
  {
    verifySc();
    verifySuccess();
    verifyError();
    verifyPostTooLarge();
    verifySlowTransferFailure();
    verifySlowTransferEOF();
  }
  
  /**
   * A response with no positive Content-Length is closed without parsing, leaving xmlResponse
   * unchanged.
   */
  private void readXmlOrSkip(HttpConnection conn) throws Exception
  {
    if (conn.getResponseHeaderInt("Content-Length") <= 0)
    {
      conn.getInputStream().close();
      return;
    }
    xmlResponse = XParser.make(conn.getInputStream()).parse();
  }
  
  private int rc;
  private XElem xmlResponse;
}
