/*
 * Exercises the daemon's file servlet through one shared HTTP session, in the fixed order that
 * test runs: list both roots, then create a file, inspect its headers, read it back and delete it.
 * Each step sets the session's method and URI before connecting, so no step relies on an earlier
 * step's request settings. The later steps depend on the POST having created FILE_PATH. Any
 * exception is caught and reported through verify(false, ...).
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.niagarad.http.HttpDateFormat;
import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.HttpConnection;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Tests the file servlet: directory listings of /niagara and /niagara_user,
 * then POST, HEAD, GET and DELETE of a new file under /niagara_user.
 */
public class FileServletTest extends NPSDKServletTest
{
  /**
   * Verify listing - both roots list their entries by name.
   */
  public void verifyListing()
  {
    for (String root : new String[] { "/niagara", "/niagara_user" })
    {
      session.setMethod("GET");
      // Asks for one level only, without CRCs but with paths; each child must be a directory or
      // file element with a name attribute, and an empty listing fails.
      session.setURI(root + "?recurse=false&sendCrc=false&sendPath=true");
      try
      {
        HttpConnection connection = session.connect();
        connection.checkOk();
        XElem xmlResponse = XParser.make(connection.getInputStream()).parse();
        XElem[] entries = xmlResponse.elems();
        verify(entries.length > 0, "Empty listing of " + root);
        for (XElem entry : entries)
        {
          verify("directory".equals(entry.name()) || "file".equals(entry.name()), "Unexpected entry '" + entry.name() + "' in " + root);
          verify(entry.get("name", null) != null, "Entry without a name in " + root);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        verify(false, "Failed to list " + root + " (" + e.getMessage() + ")");
      }
    }
  }

  /**
   * Verify POST - the new file is created.
   */
  public void verifyPost()
  {
    session.setMethod("POST");
    // The mutating requests, POST and DELETE, append the session's CSRF token to the URI; HEAD and
    // GET use the plain path.
    session.setURI(session.appendSessionCSRFToken(FILE_PATH));
    try
    {
      // The body is streamed from CONTENT with its exact length, and the servlet must answer 201
      // rather than 200.
      session.connect(CONTENT.length, new ByteArrayInputStream(CONTENT)).checkStatus(201);
      verify(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to create " + FILE_PATH + " (" + e.getMessage() + ")");
    }
  }

  /**
   * Verify HEAD - type, length and modification time of the new file.
   */
  public void verifyHead()
  {
    session.setMethod("HEAD");
    session.setURI(FILE_PATH);
    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      verify(connection.getResponseHeader("Content-Type") != null, "Response header list is missing Content-Type");
      // CONTENT is 24 ASCII bytes in UTF-8, so Content-Length must be 24.
      verify(connection.getResponseHeaderInt("Content-Length") == CONTENT.length, "Wrong Content-Length");
      // The result is discarded: parsing only checks that Last-Modified is a valid HTTP date, and
      // a bad value throws into the catch.
      HttpDateFormat.parse(connection.getResponseHeader("Last-Modified"));
      verify(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed HEAD of " + FILE_PATH + " (" + e + ")");
    }
  }

  /**
   * Verify GET - the file holds what was posted.
   */
  public void verifyGet()
  {
    session.setMethod("GET");
    session.setURI(FILE_PATH);
    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      try (InputStream in = connection.getInputStream())
      {
        // readAllBytes drains the whole body; the try-with-resources closes the stream afterwards.
        verify(Arrays.equals(CONTENT, in.readAllBytes()), "Content of " + FILE_PATH + " differs from the posted one");
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed GET of " + FILE_PATH + " (" + e.getMessage() + ")");
    }
  }

  /**
   * Verify DELETE - the file is removed and no longer found.
   */
  public void verifyDelete()
  {
    try
    {
      session.setMethod("DELETE");
      session.setURI(session.appendSessionCSRFToken(FILE_PATH));
      session.connect().checkOk();
      session.setMethod("HEAD");
      session.setURI(FILE_PATH);
      // A HEAD on the deleted path must answer 404 to prove the file is gone.
      session.connect().checkStatus(404);
      verify(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to delete " + FILE_PATH + " (" + e.getMessage() + ")");
    }
  }

  public void test() throws NPSDKTestException
  {
    // Order matters: HEAD, GET and DELETE all need the file that verifyPost creates.
    verifyListing();
    verifyPost();
    verifyHead();
    verifyGet();
    verifyDelete();
  }

  private static final String FILE_PATH = "/niagara_user/npsdkFileServletTest.txt";
  private static final byte[] CONTENT = "NPSDK file servlet test\n".getBytes(StandardCharsets.UTF_8);
}
