/*
 * Checks the daemon's "/diagnostic" servlet. It fetches the servlet's HTML menu as XML, reads the
 * table of command links, runs each command, and then checks that requests are refused without a
 * CSRF token and that bad command paths get the menu back. setup stores the status, content type
 * and parsed root in fields. verifyXml fills the parallel command arrays that verifyExecute and
 * verifyFailure read, so test() must call verifyXml before those two. Both of those methods drop
 * the session and open a new one with a GET of "/" before sending requests that carry a token.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XText;

/**
 * Daemon diagnostic servlet test.
 *
 */
public class DiagnosticServletTest extends NPSDKServletTest
{
  /**
   * Runs the base setup, then opens a session, then fetches the menu with a CSRF token and records
   * the result. Any exception from connect or parse leaves setup, since the method declares throws
   * Exception.
   */
  @Override
  public void setup() throws Exception
  {
    super.setup();

    //
    // Warn when the host does not provide the 'debug' servlet
    //
    if (!NiagaraDaemonServletTestRunner.supportsServlet("debug"))
    {
      System.err.println("##############################################################################################");
      System.err.println("#");
      System.err.println("# NOTICE: Host supports 'diagnostic' servlet but does not support 'debug' servlet.");
      System.err.println("#         Enable isDaemonDebugSupported() on this host for the most effective use");
      System.err.println("#         of the 'diagnostic' servlet, .");
      System.err.println("#");
      System.err.println("##############################################################################################");
    }

    //
    // Loose cookie negotiation with server and get a CSRF token
    //
    session.setMethod("GET");
    // This must come before appendSessionCSRFToken below, because the token added to the menu URI
    // comes from this first exchange with the server.
    session.sendMessage("/");

    //
    // Initial request should return the HTML top menu
    //
    String uri = "/diagnostic";
    uri = session.appendSessionCSRFToken(uri);

    session.setMethod("GET");
    session.setURI(uri);

    HttpConnection connection = session.connect();

    // All three results are taken before the connection is closed on the next lines. xmlResponse
    // is checked later by verifyXml, not here.
    rc               = connection.getStatusCode();
    contentType      = connection.getContentType();
    xmlResponse      = XParser.make(connection.getInputStream()).parse();

    connection.close();
  }

  /**
   * Checks only the status code recorded in setup and sends no new request.
   */
  public void verifySc()
  {
    verify(rc == 200);
  }

  /**
   * Requires the exact nesting html > body > pre > table, with one child element at each level and
   * at least one row in the table. Each row gives one command: its first cell holds an "a" element
   * whose href becomes the URI and whose text becomes the description, and its second cell holds
   * only text, the command. Slot i in all three arrays comes from the same row, so a table with 3
   * rows gives commandsFound 3 and three arrays of length 3.
   */
  public void verifyXml()
  {
    //
    // Check "simple" HTML body
    //
    verify("text/html".equals(contentType),     "Failed to get expected content type for menu got '" + contentType + "'");
    verify("html".equals(xmlResponse.name()),   "Top level HTML element name != \"html\", got \"" + xmlResponse.name() + "\"");

    XElem[] children = xmlResponse.elems();
    verify(children.length == 1, "Top level HTML should have one 'body' element, got length " + children.length);

    XElem body = children[0];
    verify("body".equals(body.name()), "Body HTML element name != \"body\", got \"" + body.name() + "\"");

    children = body.elems();
    verify(children.length == 1, "Second level HTML should have one 'pre' element, got length " + children.length);

    XElem pre = children[0];
    verify("pre".equals(pre.name()), "Pre HTML element name != \"pre\", got \"" + pre.name() + "\"");

    children = pre.elems();
    verify(children.length == 1, "Third level HTML should have one 'table' element, got length " + children.length);

    XElem table = children[0];
    verify("table".equals(table.name()), "Table HTML element name != \"table\", got \"" + table.name() + "\"");

    children = table.elems();
    // An empty table fails here, and any number of rows from one upward passes.
    verify(children.length > 0, "Fourth level HTML should have more than one 'tr' element, got length " + children.length);

    XElem[] trs = children;

    // The arrays are sized to the row count before the loop. index goes up once per row, so the
    // slots fill in table order.
    commandsFound       = trs.length;
    commandUris         = new String[commandsFound];
    commandDescriptions = new String[commandsFound];
    commandCommands     = new String[commandsFound];

    int index = 0;
    for (XElem tr : trs)
    {
      verify("tr".equals(tr.name()), "Table content HTML element name != \"tr\", got \"" + tr.name() + "\"");

      children = tr.elems();
      verify(children.length == 2, "Table row HTML should have exactly 2 'td' elements, got length " + children.length);

      XElem[] tds = children;

      verify("td".equals(tds[0].name()), "Table data HTML element name != \"td\", got \"" + tds[0].name() + "\"");

      children = tds[0].elems();
      verify(children.length == 1, "First table data HTML should have exactly 1 'a' elements, got length " + children.length);

      XElem a = children[0];

      verify("a".equals(a.name()), "First table data HTML element name != \"a\", got \"" + a.name() + "\"");

      // The null default lets the next check catch an "a" element that has no href.
      String commandUri = a.get("href", null);

      verify((commandUri != null), "First table data HTML element 'a' did not contain a href value");

      commandUris[index] = commandUri;

      XText commandDescription = a.text();

      verify(commandDescription != null, "First table data HTML element 'a' did not contain a text value");
      assert commandDescription != null;

      commandDescriptions[index] = commandDescription.string();

      verify("td".equals(tds[1].name()), "Table data HTML element name != \"td\", got \"" + tds[1].name() + "\"");

      children = tds[1].elems();
      // The second cell must have no child elements at all. Its command is read as plain text just
      // below.
      verify(children.length == 0, "Second table data HTML should have 1 'td' element, got length " + children.length);

      XText commandCommand = tds[1].text();

      verify(commandCommand != null, "Second table data HTML element 'td' did not contain a text value");
      assert commandCommand != null;

      commandCommands[index] = commandCommand.string();

      ++index;
    }

    //
    // Print the output
    //
    System.out.println();
    System.out.println("The remote diagnostic servlet supports " + commandsFound + " command(s):");
    System.out.println();

    // Prints each command's URI, description and command text, grouped by index.
    for (int i=0; i<commandsFound; ++i)
    {
      System.out.println("  command " + i + " URI         '" + commandUris[i] + "'");
      System.out.println("  command " + i + " description '" + commandDescriptions[i] + "'");
      System.out.println("  command " + i + " command     '" + commandCommands[i] + "'");
      System.out.println();
    }

    //
    // Descriptions may only contain letters, digits and spaces
    //
    for (String commandDescription : commandDescriptions)
    {
      // Character.isLetterOrDigit follows Unicode, so accented letters pass, while only the ASCII
      // space passes among the separators. For example, "Heap 2" passes, and "Heap_2" fails at
      // '_'.
      for (int i=0; i<commandDescription.length(); ++i)
      {
        char c = commandDescription.charAt(i);
        verify(Character.isLetterOrDigit(c) || (c == ' '), "found invalid command description character '" + c + "' in '" + commandDescription + "'");
      }
    }
  }

  /**
   * Runs every command from verifyXml under a new session. Each one must return 200 and
   * text/plain. The whole body is read, but only its head is printed.
   */
  public void verifyExecute()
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
      session.setMethod("GET");
      // The tokens added to the command URIs below come from this new session, not from the one
      // setup used.
      session.sendMessage("/");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to negotiate new session");
    }

    //
    // Exercise each command
    //
    for (int i=0; i<commandsFound; ++i)
    {
      //
      // Brief pause between requests
      //
      try
      {
        // Sleeps 100 ms between requests. An interruption or any other exception is swallowed, and
        // the loop goes on.
        Thread.sleep(100L);
      }
      catch (Exception e)
      {
      }

      //
      // Request the (theoretical OK) output
      //
      String uri = commandUris[i];

      uri = session.appendSessionCSRFToken(uri);

      session.setMethod("GET");
      session.setURI(uri);

      // connection is declared outside the try so the finally can close it. It stays null if
      // connect throws, which is why there is a null check.
      HttpConnection connection = null;

      try
      {
        System.out.println();
        System.out.println("Requesting output of '" + commandDescriptions[i] + "'...");

        connection = session.connect();

        verify(connection.getStatusCode() == 200, "Failed to get expected SC for command URI '" + commandUris[i] + "' -> '" + commandCommands[i] + "'");

        verify("text/plain".equals(connection.getContentType()), "Failed to get expected content type for command URI '" + commandUris[i] + "' -> '" + commandCommands[i] + "'");

        //
        // Print up until X number of lines from the output
        //
        System.out.println();
        System.out.println("=======================START OUTPUT=======================");

        int linesRead = 0;
        // try-with-resources closes the reader and the stream it wraps before the finally closes
        // the connection. The body is decoded as UTF-8.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
        {
          for (String currentLine = reader.readLine(); (currentLine != null); currentLine = reader.readLine())
          {
            if (linesRead < 20)
            {
              System.out.println(currentLine);
            }
            else if (linesRead == 20)
            {
              System.out.println("     ......");
            }

            ++linesRead;
          }
        }

        System.out.println("=======================END OUTPUT=======================");
        System.out.println();
        System.out.println("Read " + linesRead + " lines from output");
        System.out.println();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        verify(false, "Failed to invoke remote command URI '" + commandUris[i] + "' -> '" + commandCommands[i] + "'");
      }
      finally
      {
        if (connection != null)
        {
          connection.close();
        }
      }
    }
  }

  /**
   * Verifies that requests without a CSRF token are rejected and that
   * invalid command URIs fall back to the HTML top menu.
   */
  public void verifyFailure()
  {
    //
    // Verify failure with no CSRF
    //
    String uri = "/diagnostic";

    // No token is added here, so the bare menu URI must come back 403.
    session.setMethod("GET");
    session.setURI(uri);

    HttpConnection connection = null;

    try
    {
      connection = session.connect();
      verify(connection.getStatusCode() == 403, "Failed to get expected SC for missing CSRF");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Unexpected exception occurred while testing CSRF failure");
    }
    finally
    {
      if (connection != null)
      {
        connection.close();
      }
    }

    //
    // Same as the above test but for each command URI
    //
    for (int i=0; i<commandsFound; ++i)
    {
      //
      // Brief pause between requests
      //
      try
      {
        Thread.sleep(100L);
      }
      catch (Exception e)
      {
      }

      // Each command URI that verifyXml collected is sent as is, without a token, and each must
      // get 403. If verifyXml has not run, commandsFound is 0 and this loop does nothing.
      uri = commandUris[i];

      session.setMethod("GET");
      session.setURI(uri);

      connection = null;

      try
      {
        connection = session.connect();
        verify(connection.getStatusCode() == 403, "Failed to get expected SC for missing CSRF");
      }
      catch (Exception e)
      {
        e.printStackTrace();
        verify(false, "Unexpected exception occurred while testing CSRF failure");
      }
      finally
      {
        if (connection != null)
        {
          connection.close();
        }
      }

    }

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
      session.setMethod("GET");
      // The new session is only opened after the token-less requests above, so the fallback checks
      // below carry a valid token.
      session.sendMessage("/");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to negotiate new session");
    }

    //
    // Ensure that invalid URIs are treated as requests for the top menu
    //
    uri = "/diagnostic/-1";
    // "-1" is a command path that matches no row. The servlet must answer with the HTML menu
    // (text/html and 200), not an error. Here the content type is checked before the status.
    uri = session.appendSessionCSRFToken(uri);

    session.setMethod("GET");
    session.setURI(uri);

    try
    {
      connection = session.connect();
      verify("text/html".equals(connection.getContentType()), "Failed to get HTML menu content type for invalid URI");
      verify(connection.getStatusCode() == 200, "Failed to get HTML menu status code for invalid URI");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to test invalid URIs");
    }
    finally
    {
      if (connection != null)
      {
        connection.close();
      }
    }

    // Integer.MAX_VALUE turns into the path segment "2147483647", the largest int, which tests the
    // upper edge of the command paths.
    uri = "/diagnostic/" + Integer.MAX_VALUE;
    uri = session.appendSessionCSRFToken(uri);

    session.setMethod("GET");
    session.setURI(uri);

    try
    {
      connection = session.connect();
      verify("text/html".equals(connection.getContentType()), "Failed to get HTML menu content type for invalid URI");
      verify(connection.getStatusCode() == 200, "Failed to get HTML menu status code for invalid URI");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to test invalid URIs");
    }
    finally
    {
      if (connection != null)
      {
        connection.close();
      }
    }
  }

  /**
   * The order matters. verifyXml fills commandsFound and the arrays that the two later steps loop
   * over.
   */
  public void test() throws NPSDKTestException
  {
    verifySc();
    verifyXml();
    verifyExecute();
    verifyFailure();
  }

  /**
   * xmlResponse, contentType and rc are set once in setup. The other fields are set by verifyXml.
   */
  private XElem xmlResponse;
  private String contentType;
  private int rc;
  /**
   * This stays 0, and the arrays stay null, until verifyXml runs.
   */
  private int commandsFound;
  private String[] commandUris;
  private String[] commandCommands;
  private String[] commandDescriptions;
}
