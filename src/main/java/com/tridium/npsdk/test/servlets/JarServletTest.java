package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.HttpException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.baja.nre.util.FileUtil;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * JarServletTest tests the operations of the JarServlet
 */
public class JarServletTest
    extends NPSDKServletTest
{

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  private XElem xmlResponse;

  /**
   * Status of the module.xml request made in setup; verifySc checks it.
   */
  private int rc;

////////////////////////////////////////////////////////////////
// NiagaraDaemonServletTest Implementation
////////////////////////////////////////////////////////////////

  @Override
  public void setup()
    throws Exception
  {
    super.setup();

    // Setup the session
    session.setMethod("GET");
    // The URI is /jars/<mount>/<jar path>/<entry inside the jar>: here the nre.jar under bin/ext
    // in the niagara mount, entry META-INF/module.xml.
    session.setURI("/jars/niagara/bin/ext/nre.jar/META-INF/module.xml");

    // Get a connection
    HttpConnection connection = session.connect();

    // Read the returned response and store it for testing
    xmlResponse = XParser.make(connection.getInputStream()).parse();
    // The body is parsed first, so a non-XML response fails setup before rc is recorded.
    rc          = connection.getStatusCode();
  }

  public void verifySc()
  {
    // Perform the verification
    verify(rc == HttpURLConnection.HTTP_OK);
  }

  /**
   * Every case reuses the shared session with a new URI. The 400 cases parse the body, so the
   * server must return XML with the error.
   */
  public void verifyFailure()
  {
    // Setup the session
    session.setMethod("GET");

    // Attempt to issue request with invalid sc "empty"
    session.setURI("/jars");
    try
    {
      HttpConnection connection = session.connect();

      connection.checkStatus(HttpURLConnection.HTTP_BAD_REQUEST);

      xmlResponse = XParser.make(connection.getInputStream()).parse();

      // Success
      verify(true);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
    
    // Attempt to issue request with invalid sc "foobar"
    session.setURI("/jars/foobar");
    try
    {
      HttpConnection connection = session.connect();

      connection.checkStatus(HttpURLConnection.HTTP_BAD_REQUEST);

      xmlResponse = XParser.make(connection.getInputStream()).parse();
      
      // Success
      verify(true);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
    
    // Attempt to issue request without a jarName
    session.setURI("/jars/niagara/modules");
    try
    {
      HttpConnection connection = session.connect();

      connection.checkStatus(HttpURLConnection.HTTP_BAD_REQUEST);

      xmlResponse = XParser.make(connection.getInputStream()).parse();
      
      // Success
      verify(true);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    // Attempt to issue request without a jarName with an absoluteDir that doesn't exist
    session.setURI("/jars/niagara_user/modules");
    try
    {
      HttpConnection connection = session.connect();

      connection.checkStatus(HttpURLConnection.HTTP_BAD_REQUEST);

      xmlResponse = XParser.make(connection.getInputStream()).parse();
      
      // Success
      verify(true);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    // Attempt to issue request without a resourceName 
    session.setURI("/jars/niagara/bin/ext/nre.jar");
    try
    {
      HttpConnection connection = session.connect();

      connection.checkStatus(HttpURLConnection.HTTP_BAD_REQUEST);

      xmlResponse = XParser.make(connection.getInputStream()).parse();
      
      // Success
      verify(true);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    // Attempt to issue request for a non-existent resourceName
    session.setURI("/jars/niagara/bin/ext/nre.jar/META-INF/module.foo");
    try
    {
      HttpConnection connection = session.connect();

      // For a 404 the body may be empty, so readXmlOrSkip parses it only when Content-Length is
      // positive.
      connection.checkStatus(HttpURLConnection.HTTP_NOT_FOUND);

      // Must still read out the response incase the response returns an
      // XML doc.  If the connection wasn't successful, it might not have
      // an XML returned response.
      readXmlOrSkip(connection);
      
      // Success
      verify(true);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    // Attempt to issue request with non-existent absoluteDir "niagara" and valid jarName
    session.setURI("/jars/niagara/modules/foobar.jar/META-INF/module.xml");
    try
    {
      HttpConnection connection = session.connect();
      
      connection.checkStatus(HttpURLConnection.HTTP_NOT_FOUND);

      // Must still read out the response incase the response returns an
      // XML doc.  If the connection wasn't successful, it might not have
      // an XML returned response.
      readXmlOrSkip(connection);
      
      // Success
      verify(true);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    // Attempt to issue request with non-existent absoluteDir "niagara_user" and valid jarName
    session.setURI("/jars/niagara_user/modules/foobar.jar/META-INF/module.xml");
    try
    {
      HttpConnection connection = session.connect();
      
      connection.checkStatus(HttpURLConnection.HTTP_NOT_FOUND);

      // Must still read out the response incase the response returns an
      // XML doc.  If the connection wasn't successful, it might not have
      // an XML returned response.
      readXmlOrSkip(connection);
      
      // Success
      verify(true);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      verify(false);
    }

    // Attempt to issue request with valid absoluteDir "niagara" and jar "nre" using .. segment
    session.setURI("/jars/niagara/bin/ext/nre.jar/..");
    try
    {
      HttpConnection connection = session.connect();
      
      connection.checkStatus(HttpURLConnection.HTTP_BAD_REQUEST);

      // Must still read out the response incase the response returns an
      // XML doc.  If the connection wasn't successful, it might not have
      // an XML returned response.
      xmlResponse = XParser.make(connection.getInputStream()).parse();

      // Success
      verify(true);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
    
    // Attempt to issue request with valid absoluteDir "niagara" and jar "nre" using . segment
    session.setURI("/jars/niagara/bin/ext/nre.jar/.");
    try
    {
      HttpConnection connection = session.connect();
      
      connection.checkStatus(HttpURLConnection.HTTP_BAD_REQUEST);

      // Must still read out the response incase the response returns an
      // XML doc.  If the connection wasn't successful, it might not have
      // an XML returned response.
      xmlResponse = XParser.make(connection.getInputStream()).parse();

      // Success
      verify(true);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
  }

  public void verifyTransfer()
  {
    // Setup the session
    session.setMethod("GET");
    session.setURI("/jars/niagara/bin/ext/nre.jar/META-INF/module.xml");

    // Declared outside the try so the second block can read the body of the connection checked
    // here.
    HttpConnection connection = null;
    try
    {
      // Get a connection
      connection = session.connect();

      // Verify that we can read the entire response without failure
      connection.checkOk();
      verify(true);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      verify(false);
      // Returning here keeps the second block from reading the body of a failed connection.
      return;
    }
    
    try
    {
      // Store the local response in a temporary file on the local filesystem
      File tempFile = File.createTempFile("test", "");
      try(final BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
          final FileOutputStream outputStream = new FileOutputStream(tempFile);)
      {
        // try-with-resources closes both streams before the delete below, because on Windows an
        // open file cannot be deleted.
        FileUtil.pipe(inputStream, outputStream);
      }
      tempFile.delete();

      // At this point, we assume that the response was transferred fine
      verify(true);
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
      verify(false, "Failed to transfer file to local temp directory");
    }
  }
  
  public void verifyTraversal()
  {
    // We really only need to verify this on Windows
    HttpConnection connection = null;
    // Stays false if the platform cannot be read, so the traversal checks are skipped rather than
    // failed.
    boolean isWindows = false;
    
    session.setMethod("GET");
    session.setURI("/");
    try
    {
      // Get a connection
      connection = session.connect();

      // Verify that we can read the entire response without failure
      connection.checkOk();      
      String niagaraPlatform = connection.getResponseHeader("Niagara-Platform");
      // Any platform value that contains "win", in any case, counts as Windows. A missing header
      // throws here, and the catch below then skips the test.
      isWindows = niagaraPlatform.toLowerCase(Locale.ENGLISH).contains("win");
    }
    catch(Throwable t)
    {
      System.out.println("WARNING: Unable to determine remote platform type for traversal test '" + t + "'");
    }
    
    // Closed whether or not the status check passed.
    if( connection != null )
      connection.close();  
    
    // Only test Windows servers
    if(!isWindows)
      return;
    
    // At this point, we are testing Windows environments
    
    String[] traversalResources = new String[]{ "\\.\\..\\..\\foo.jar",
                                                "\\..\\..\\foo.jar",
                                                "\\.\\..\\..\\foo.sjar",
                                                "\\..\\..\\foo.sjar" };

    // Every mount is tried with every path, 2 x 4 = 8 requests, and each one must be refused with
    // 403.
    String[] jarServletMounts = new String[] { "niagara", "niagara_user" };
    
    for(String jarServletMount : jarServletMounts)
    {
      for(String traversalResource : traversalResources )
      {
        // Setup the session
        final String uri = "/jars/" + jarServletMount + "/" + traversalResource;

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
          // Get a connection
          connection = session.connect();

          // Verify the response was a status code corresponding to a Forbidden request
          connection.checkStatus(HttpURLConnection.HTTP_FORBIDDEN);

          // The 403 body must be XML because it is parsed.
          xmlResponse = XParser.make(connection.getInputStream()).parse();

          verify(true);
        }
        catch(Exception e)
        {
          verify(false, "Exception occurred while verifying transfer: " + e.getMessage());
        }
      }
    }
}  

  public void verifyModulesStress()
  {
    // Setup the session
    session.setMethod("GET");
    // Lists modules from the niagara mount, or from niagara_user when the home is read-only.
    // retrieveModuleResource picks the mount by the same rule.
    session.setURI("/" + (!NiagaraDaemonServletTestRunner.isNiagaraHomeReadonly ? "niagara" : "niagara_user") + "/modules");

    // If the session request is not successful, silently return so
    // that this test is not applied.
    boolean modulesDirectoryFound = false;
    try
    {
      HttpConnection connection = session.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      connection.close();
      modulesDirectoryFound = true;
    }
    catch(Exception e)
    {
      // Ignore exception, if the modules directory does not exists
    }

    // A listing that cannot be fetched or parsed skips the whole stress test without a failure.
    if( !modulesDirectoryFound )
      return;

    // Get the list of modules from the http response, verify only module files
    List<String> installedModules = new ArrayList<>();
    XElem[] modules = xmlResponse.elems("file");
    for(XElem module : modules)
    {
      // Entries with no name, or a name not ending in .jar or .sjar, are left out.
      String name = module.get("name", null);
      if( name != null && (name.endsWith(".jar") || name.endsWith(".sjar")) )
        installedModules.add(name);
    }
    
    // Debug information
    String currentInstalledModule = null;
    String currentTest = null;

    try
    {
      // Echoing is switched off below and switched back on in finally. The flag is static, so it
      // affects every HttpConnection until then.
      System.out.println("Running JarServlet stress test...");      

      // Disable echoing the request
      HttpConnection.echoRequest = false;
      
      int dotCount = 0;

      // For each of the installed modules verify tested behavior perform the verification
      for(String installedModule : installedModules)
      {
        currentInstalledModule = installedModule;
        
        // Print out the first letter of the module name, but print out only 80 characters
        // per line
        System.out.print(currentInstalledModule.charAt(0));
        // Counts letters on the current output line; at 80 it starts a new line and resets to
        // zero.
        if(++dotCount == 80)
        {
          System.out.println();
          dotCount = 0;
        }
          
        // Retrieve the module.xml
        currentTest = "verifying vendor";
        // Only the module.xml request returns the vendor. If the attribute is absent this is null,
        // and the signature checks below are skipped.
        String vendor = retrieveModuleResource(installedModule, "/META-INF/module.xml", true);

        // Verify that a non-existent file returns a Not Found (404) error
        currentTest = "testing does-not-exist";
        retrieveModuleResource(installedModule, "/META-INF/does-not-exist", false);

        // Ignore vykonPro modules in comparison
        if( "vykonPro-rt.jar".equals(installedModule) || "vykonPro-wb.jar".equals(installedModule) )
          continue;
            
        // MANIFEST.MF
        currentTest = "testing MANIFEST.MF";
        // Modules skipped before this point still had their module.xml and missing-file checks.
        // Modules skipped after it also had this MANIFEST.MF check.
        retrieveModuleResource(installedModule, "/META-INF/MANIFEST.MF", true);

        // Ignore kitPxGraphics-wb.jar
        if( "kitPxGraphics-wb.jar".equals(installedModule) )
          continue;
        
        // Ignore kitPxN4svg-wb.jar
        if( "kitPxN4svg-wb.jar".equals(installedModule) )
          continue;

        // Ignore analytics modules
        if( "analytics-lib-ux.jar".equalsIgnoreCase(installedModule) ||
            "analytics-rt.jar".equalsIgnoreCase(installedModule) ||
            "analytics-ux.jar".equalsIgnoreCase(installedModule) ||
            "analytics-wb.jar".equalsIgnoreCase(installedModule))
          continue;

        // If the module is from Tridium, then verify we have an SF and RSA file
        if("Tridium".equalsIgnoreCase(vendor))
        {
          // For each signature file the NIAGARA4 name is tried first. Only an HttpException whose
          // message is exactly the 404 text falls back to the NIAGARA1 name; any other failure,
          // including a 404 on the fallback, is wrapped below.
          try
          {
            // NIAGARA4.SF
            try
            {
              currentTest = "testing NIAGARA4.SF";
              retrieveModuleResource(installedModule, "/META-INF/NIAGARA4.SF", true);
            }
            catch(HttpException exception)
            {
              // if failure is NOT a 404 Error, then throws out to the general Exception handler
              if(!"404: Not Found (expected 200: OK)".equals(exception.getMessage()))
                throw exception;              
              
              // At this point NIAGARA4 .sf was not found, try the old style filename
              
              // NIAGARA1.SF
              currentTest = "testing NIAGARA1.SF";
              retrieveModuleResource(installedModule, "/META-INF/NIAGARA1.SF", true);
            }

            // NIAGARA4.RSA
            try
            {
              currentTest = "testing NIAGARA4.RSA";
              retrieveModuleResource(installedModule, "/META-INF/NIAGARA4.RSA", true);
            }
            catch(HttpException exception)
            {
              // if failure is NOT a 404 Error, then throws out to the general Exception handler
              if(!"404: Not Found (expected 200: OK)".equals(exception.getMessage()))
                throw exception;                            
              
              // At this point NIAGARA4 .rsa was not found, try the old style filename

              // NIAGARA1.RSA
              currentTest = "testing NIAGARA1.RSA";
              retrieveModuleResource(installedModule, "/META-INF/NIAGARA1.RSA", true);
            }
          }
          catch(Exception e)
          {
            // The cause is kept, and the outer catch adds the step and module from currentTest and
            // currentInstalledModule.
            throw new NPSDKTestException("Failed to find module signature information", e);
          }
        }

        // Pause a bit to avoid trying to stress the Http Server too much
        try { Thread.sleep(100); } catch(Exception e) { }
      }
    }
    catch(Exception e)
    {
      System.out.println();
      e.printStackTrace();
      // currentTest and currentInstalledModule hold the last step started, which names where the
      // run stopped.
      verify(false, "JarServletTest failed stress test while " + currentTest + " for module " + currentInstalledModule + ", message = " + e.getMessage());
    }
    finally
    {
      // This also runs after a failure, so echoing is always switched back on.
      System.out.println();
      System.out.println("Complete");
      System.out.println();
      
      // Enable echoing the request
      HttpConnection.echoRequest = true;
    }
  }

////////////////////////////////////////////////////////////////
// NiagaraDaemonServletTest Implementation
////////////////////////////////////////////////////////////////

  public void test()
    throws NPSDKTestException
  {
    verifySc();
    verifyFailure();
    verifyTransfer();
    verifyTraversal();
    verifyModulesStress();
  }

////////////////////////////////////////////////////////////////
// Private methods
////////////////////////////////////////////////////////////////

  private String retrieveModuleResource(String moduleName, String resource, boolean expectExists)
    throws Exception
  {
    // Retrieve the module resource
    session.setMethod("GET");
    // Fetches one entry from a module jar and reads its body to the end. Returns the vendor
    // attribute when the resource is /META-INF/module.xml (case-insensitive), and null otherwise.
    // When expectExists is false and the status is not 404, verification fails but the body is
    // still read.
    session.setURI("/jars/" + (!NiagaraDaemonServletTestRunner.isNiagaraHomeReadonly ? "niagara" : "niagara_user") + "/modules/" + moduleName + resource);

    // connect is outside the try, so the finally below only closes a connection that opened.
    HttpConnection connection = session.connect();
    
    try
    {
      // If we expect it to exists, then verify the status header is OK
      // otherwise if it is expected to not exists, then verify we get a 404
      if(expectExists)
        connection.checkOk();
      else
        verify(connection.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND);
  
      BufferedInputStream inputStream = null;
      NullOutputStream outputStream   = null;
      try
      {
        // If we successfully retrieved the /META-INF/module.xml return the vendor string
        if("/META-INF/module.xml".equalsIgnoreCase(resource))
        {
          final XElem moduleXml = XParser.make(connection.getInputStream()).parse();
          // This return still passes through the finally blocks, so the connection is closed.
          return moduleXml.get("vendor", null);  
        }
        
        // Otherwise, read the entire stream, but do nothing with byte read
        inputStream  = new BufferedInputStream(connection.getInputStream());
        // Reading to the end makes any error partway through the body surface as an exception.
        outputStream = new NullOutputStream();
        FileUtil.pipe(inputStream, outputStream);
      }
      finally
      {
        // Close any opened streams
        try { if(inputStream != null) inputStream.close(); } catch(Exception e) { }
        try { if(outputStream != null) outputStream.close(); } catch(Exception e) { }
      }
    }
    finally
    {
      connection.close();
    }
    
    return null;
  }
  
////////////////////////////////////////////////////////////////
// NullOutputStream
////////////////////////////////////////////////////////////////

  /**
   * NullOutputStream implementation that consumes all bytes written to it,
   * used in cases where the actual content isn't of interest
   */
  private static class NullOutputStream
    extends OutputStream
  {
    /**
     * Only the single-byte write is overridden; OutputStream's array writes call it once per byte,
     * so all data is discarded.
     */
    @Override
    public void write(int b) { }
  }

////////////////////////////////////////////////////////////////
// Utility Methods
////////////////////////////////////////////////////////////////

  private void readXmlOrSkip(HttpConnection conn)
    throws Exception
  {
    // A zero or negative Content-Length means there is no body to parse, so the stream is only
    // closed.
    if( conn.getResponseHeaderInt("Content-Length") <= 0 )
    {
      conn.getInputStream().close();
      return;
    }
    xmlResponse = XParser.make(conn.getInputStream()).parse();
  }
}
