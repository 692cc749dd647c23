package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.baja.nre.util.ByteBuffer;
import javax.baja.nre.util.FileUtil;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Tests the dhcpd servlet (Linux DHCP Server). The assumption is that 
 * the configuration file and related files are already in place or 
 * can be made by system default.
 */
public class DhcpdServletTest extends NPSDKServletTest {
  
  /**
   * Prefixes swapped by getAdapterIdFromOsName when converting an adapter id.
   */
  private static final String EN  = "en";
  private static final String DM  = "dm";

  private XElem[] adapterElems;
  private XElem xmlResponse;
  private int rc;
  
  /**
   * The /dhcpd reply is fetched once here; its status and parsed root are shared by every verify
   * method.
   */
  @Override
  public void setup() throws Exception
  {
    super.setup();
    
    // Perform get
      session.setMethod("GET");
      session.setURI("/dhcpd");
      HttpConnection connection = session.connect();
      rc = connection.getStatusCode();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      connection.close();
    
  }
  
  public void verifySc()
  {
    // Only 200 is accepted.
    verify(rc == 200);
  }
  
  public void verifyXml()
  {
    verify("dhcpd".equals(xmlResponse.name()), "XML returned root name is not correct (dhcpd)");
    
    // Get and verify all top level fields
    String dhcpdProvider = xmlResponse.get("provider", null);
    verify(dhcpdProvider != null, "Missing provider field in host xml");
    assert dhcpdProvider != null;
    // The provider must be exactly "dhcpd" or any name beginning with "dnsmasq".
    verify(dhcpdProvider.equals("dhcpd") || dhcpdProvider.startsWith("dnsmasq"), 
        "provider path must be a recognized provider - got " + dhcpdProvider);
    String configurationFilePath = xmlResponse.get("conf_file_path", null);
    verify(configurationFilePath != null, "Missing conf_file_path field in host xml");
    assert configurationFilePath != null;
    verify(configurationFilePath.startsWith("/niagara") || configurationFilePath.startsWith("/niagara_user"), 
        "conf_file_path path must be relative to /niagara or /niagara_user");
    String adaptersListFilePath = xmlResponse.get("adapters_list_file_path", null);
    verify(adaptersListFilePath != null, "Missing adapters_list_file_path field in host xml");
    assert adaptersListFilePath != null;
    verify(adaptersListFilePath.startsWith("/niagara") || adaptersListFilePath.startsWith("/niagara_user"), 
        "adapters_list_file_path path must be relative to /niagara or /niagara_user");
    String leaseFilePath = xmlResponse.get("lease_file_path", null);
    verify(leaseFilePath != null, "Missing lease_file_path field in host xml");
    assert leaseFilePath != null;
    // Off NPSDK the lease file may sit anywhere; verifyGet and verifySet then request it under
    // /files.
    if (NiagaraDaemonServletTestRunner.isNpsdk)
    {
      // The lease path is only checked in NPSDK
      verify(leaseFilePath.startsWith("/niagara") || leaseFilePath.startsWith("/niagara_user"), 
          "lease_file_path path must be relative to /niagara or /niagara_user");
    }
    
    // Get list of adapters in file
    XElem adaptersElem = xmlResponse.elem("adapters");
    verify(adaptersElem != null, "Missing adapters sub element in host xml");
    assert adaptersElem != null;
    // Kept in a field because verifyGet checks these same adapters against the TCP/IP settings.
    adapterElems = adaptersElem.elems("adapter");
    for (XElem adapterElem : adapterElems)
    {
      XElem currentAdapter = adapterElem;
      verify(currentAdapter.get("name", null) != null, "Missing name field in adapter xml");
      
      verifyBoolean(currentAdapter, "supported");
      verify(currentAdapter.get("id", null) != null, "Missing id field in adapter xml");
      verifyBoolean(currentAdapter, "enabled");
      
      // The assumption is that at this point the runtime configuration property files are properly setup per adapter
    }
  }
  
  public void verifyGet()
  {
    
   String configurationFilePath = xmlResponse.get("conf_file_path", null);
   String adaptersListFilePath = xmlResponse.get("adapters_list_file_path", null);
   String leaseFilePath = xmlResponse.get("lease_file_path", null);
   
   // Paths outside the /niagara or /niagara_user directories are served under /files
   if (!leaseFilePath.startsWith("/niagara") && !leaseFilePath.startsWith("/niagara_user"))
   {
     // A lease path such as "/var/lib/dhcp/dhcpd.leases" is requested as
     // "/files/var/lib/dhcp/dhcpd.leases".
     leaseFilePath = "/files" + leaseFilePath;
   }
   
   
    // Check to see if all 3 paths are valid and readable
    HttpConnection connection = null;
    // Each entry is the parent directory of a reported path, e.g.
    // "/files/var/lib/dhcp/dhcpd.leases" becomes "/files/var/lib/dhcp". Each directory must answer
    // both HEAD and GET with a success status.
    String[] readableFilePaths = new String[] { configurationFilePath.substring(0,configurationFilePath.lastIndexOf('/')), 
        adaptersListFilePath.substring(0,adaptersListFilePath.lastIndexOf('/')), 
        leaseFilePath.substring(0,leaseFilePath.lastIndexOf('/')) };
      
    for (String readableFilePath : readableFilePaths)
    {
      // Get HEAD request
      session.setMethod("HEAD");
      session.setURI(readableFilePath);
      try 
      {
        connection = session.connect();
        connection.checkOk();
        verify(true);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        verify(false, "Failed to HEAD the file path '" + readableFilePath + "', verify that Niagara Daemon has correct read/ownership access to path");
      }
      finally
      {
        if (connection != null)
        {
          connection.close();
        }
      }
      
      // Get GET request
      session.setMethod("GET");
      session.setURI(readableFilePath);
      try 
      {
        connection = session.connect();
        connection.checkOk();
        verify(true);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        verify(false, "Failed to GET the file path '" + readableFilePath + "', verify that Niagara Daemon has correct read/ownership access to path");
      }
      finally
      {
        if (connection != null)
        {
          connection.close();
        }
      }
      
    }
    
    // Get list of adapters from tcp/ip servlet for verification and later cross check (Setting up variable to use later)
    XElem tcpIpResponse = null;
    session.setMethod("GET");
    session.setURI("/tcpip");
    try 
    {
      connection = session.connect();
      connection.checkOk();
      tcpIpResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
    finally
    {
      if (connection != null)
        try {connection.close();} catch (Exception e) {}
    }
    // Parse the xml for later use
    verify("tcpIpSettings".equals(tcpIpResponse.name()), "XML returned root name is not correct (tcpIpSettings)");
    
    // Get list of adapters in file
    XElem tcpIpAdaptersElem = tcpIpResponse.elem("adapters");
    verify(tcpIpAdaptersElem != null, "Missing adapters sub element in tcpIpSettings xml");
    assert tcpIpAdaptersElem != null;
    XElem[] tcpIpAdapterElems = tcpIpAdaptersElem.elems("adapter");
    
    Set<String> tcpIpAdapterIds = new HashSet<>();
    for (XElem tcpIpAdapterElem : tcpIpAdapterElems)
    {
      String adapterId = tcpIpAdapterElem.get("id", null);
      verify(adapterId != null, "Missing id field in adapter TCP/IP xml");
      tcpIpAdapterIds.add(adapterId);
    }
    
    
    // Get the wlan access point adapter, whose settings are managed by Wi-Fi
    XElem wifiResponse = null;
    Set<String> wifiAdapters = new HashSet<>();
    // Without a wifi servlet the set stays empty and no adapter is skipped as Wi-Fi managed.
    if (NiagaraDaemonServletTestRunner.supportsServlet("wifi"))
    {
      session.setMethod("GET");
      session.setURI("/wifi?sendSettings=true");
      try 
      {
        connection = session.connect();
        connection.checkOk();
        wifiResponse = XParser.make(connection.getInputStream()).parse();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        verify(false);
      }
      finally
      {
        if (connection != null)
          try {connection.close();} catch (Exception e) {}
      }
      // Parse the xml for later use
      verify("wifiSettings".equals(wifiResponse.name()), "XML returned root name is not correct (wifiSettings)");
      
      // Get the access point settings
      XElem accessPointSettingsElem = wifiResponse.elem("accessPointSettings");
      verify(accessPointSettingsElem != null, "Missing accessPointSettings sub-element in error response xml");
      assert accessPointSettingsElem != null;
      // Only one access point is read from the settings
      String sapAdapter = accessPointSettingsElem.get("sapAdapter", null);
      verify(sapAdapter != null, "Missing name field in wifi access point xml");
      wifiAdapters.add(sapAdapter);
    }
    
    // Verify each supported adapter is known to the TCP/IP settings
    for (XElem adapterElem : adapterElems)
    {
      
      XElem currentAdapter = adapterElem;
      String adapterName = currentAdapter.get("name", null);
      // An adapter whose supported attribute is absent is treated as unsupported.
      boolean supported = currentAdapter.getb("supported", false);
      String adapterId = currentAdapter.get("id", null);
      
      if (supported)
      {
        
        if (wifiAdapters.contains(adapterName))
        {
          System.out.println("NOTE: Skipping "
              + "get tests for adapter '" + adapterName + "', settings managed by Wi-Fi");
          continue;
        }
        
        // Make sure the adapter is in the list returned by getNetworkSettingsXML
        // Check both the ID and the converted ID
        boolean foundTcpAdapter = false;
        for (String tcpIpServletAdapterId : tcpIpAdapterIds)
        {
          // The id matches if either the id as reported or its converted form is in the TCP/IP
          // list.
          if (adapterId.equals(tcpIpServletAdapterId) 
              || getAdapterIdFromOsName(adapterId).equals(tcpIpServletAdapterId))
          {
            foundTcpAdapter = true;
            break;
          }
        }
        verify(foundTcpAdapter, "Failed to find the DHCP server adapter '" + adapterId + "' in TCP/IP settings adapter list "
            + tcpIpAdapterIds + ", adapter *must* be in list returned by getNetworkSettingsXML");
        
      }
      else
      {
        System.out.println("NOTE: Skipping "
            + "get tests for adapter '" + adapterName + "', does not support DHCP server");
      }
    }
   
  }
  
  public void verifySet()
  {
    // Get the values of the xml properties
    String dhcpdProvider = xmlResponse.get("provider", null);
    String configurationFilePath = xmlResponse.get("conf_file_path", null);
    String adaptersListFilePath = xmlResponse.get("adapters_list_file_path", null);
    String leaseFilePath = xmlResponse.get("lease_file_path", null);
    
    // Paths outside the /niagara or /niagara_user directories are served under /files
    if (!leaseFilePath.startsWith("/niagara") && !leaseFilePath.startsWith("/niagara_user"))
    {
      leaseFilePath = "/files" + leaseFilePath;
    }
    
    // Perform write tests in the directory and prepare to post it
    // Attempt to post files and perform HEAD/GET/DELETE
    HttpConnection connection = null;
    
    // Test files go next to the real ones, named after the full provider string, e.g. provider
    // "dhcpd" with "/niagara/etc/dhcpd.conf" gives "/niagara/etc/test_dhcpd.conf".
    String[] writeableFilePaths = new String[] { 
        configurationFilePath.substring(0,configurationFilePath.lastIndexOf('/')) + "/test_" + dhcpdProvider + ".conf", 
        adaptersListFilePath.substring(0,adaptersListFilePath.lastIndexOf('/')) + "/test_" + dhcpdProvider + "_adapters_list", 
        leaseFilePath.substring(0,leaseFilePath.lastIndexOf('/')) + "/test_" + dhcpdProvider + ".leases" };
      
    // Perform our POST tests
    for (String writeableFilePath : writeableFilePaths)
    {
      // Post to the files in the possible DHCP server paths 
      String uri = session.appendSessionCSRFToken(writeableFilePath);
      session.setMethod("POST");
      session.setURI(uri);
      FileInputStream fin = null;
      OutputStreamWriter fout = null;
      String testString = "This is a test";
      try 
      {
        // Write the test content to a temporary file
        File temp = File.createTempFile("niagaraDaemonTestPost", "");
        // The local temp file is removed when the JVM exits; only the copy on the server is
        // deleted by this test.
        temp.deleteOnExit();
        fout = new OutputStreamWriter(Files.newOutputStream(temp.toPath()), StandardCharsets.UTF_8);
        fout.write(testString);
        fout.flush();
        // The writer is closed before temp.length() is read, so the length passed to connect
        // matches the bytes on disk: 14 for this UTF-8 text.
        fout.close();
        
        fin = new FileInputStream(temp);
        
        connection = session.connect(temp.length(), fin);
        // Creation must answer 201 exactly; 200 counts as a failure here.
        connection.checkStatus(201);
        
        fin.close();
        verify(true);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        verify(false, "Failed to create a test file in the DHCP server directory '" + writeableFilePath + "'");
      }
      finally
      {
        try
        {
          if (fout!= null)
            fout.close();
        }  
        catch (Exception e){}
        try
        {
          if (fin!= null)
            fin.close();
        }  
        catch (Exception e){}
        try
        {
          if (connection!= null)
            connection.close();
        }
        catch (Exception e){}
      }
      
      // HEAD the file to make sure it was properly posted
      session.setMethod("HEAD");
      session.setURI(writeableFilePath);
      try 
      {
        connection = session.connect();
        connection.checkOk();
        verify(true);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        verify(false, "Failed to confirm creation of a test file in the DHCP server directory '" + writeableFilePath + "'");
      }
      
      try
      {
        if (connection!= null)
          connection.close();
      }
      catch (Exception e){}
      
      // Perform a GET and make sure the content within is the same as what we posted
      session.setMethod("GET");
      session.setURI(writeableFilePath);
      try 
      {
        connection = session.connect();
        connection.checkOk();
        verify(connection.getResponseHeader("Content-Type")!=null, "Response header list is missing Content-Type");
        verify(connection.getResponseHeader("Last-Modified")!=null, "Response header list is missing Last-Modified");
        verify(connection.getResponseHeader("Content-Length")!=null, "Response header list is missing Content-Length");
        ByteBuffer fileContent = new ByteBuffer();
          try (InputStream inputStream = connection.getInputStream()) {
            FileUtil.pipe(inputStream, fileContent.getOutputStream());
				}
        // The body is decoded as UTF-8, the same charset used to write it, so only an exact round
        // trip passes.
        verify(testString.equals(new String(fileContent.toByteArray(), StandardCharsets.UTF_8)), "Failed to obtain expected text for DHCP server file transfer");
      }
      catch (Exception e)
      {
        e.printStackTrace();
        verify(false, "Failed to confirm transfer of a test file in the DHCP server directory '" + writeableFilePath + "'");
      }
      
      try
      {
        if (connection!= null)
          connection.close();
      }
      catch (Exception e){}
      
      // Perform a delete to remove test file and keep files on system clean
      uri = session.appendSessionCSRFToken(writeableFilePath);
      session.setMethod("DELETE");
      session.setURI(uri);
      try 
      {
        connection = session.connect();
        connection.checkOk();
        verify(true);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        verify(false, "Failed to delete a test file in the DHCP server directory '" + writeableFilePath + "'");
      }
      
      try 
      {
        if (connection != null)
          connection.close();
      }
      catch (Exception e) {}
    }
    
    
  }
  
  /**
   * Only the exact lowercase strings "true" and "false" pass; a missing attribute fails the first
   * check.
   */
  public void verifyBoolean(XElem element, String field)
  {
    String value = element.get(field, null);
    verify(value != null, "Missing " + field + " field in " + element.name() + " XML");
    verify("true".equals(value) || "false".equals(value), "Invalid " + field + " field in " + element.name() + " XML");
  }
   
 
  /**
   * Order matters: verifyXml fills adapterElems, which verifyGet iterates, so verifyGet cannot run
   * before verifyXml.
   */
  public void test() throws NPSDKTestException
  {
    verifySc();
    verifyXml();
    verifyGet();
    verifySet();
  }
  
  /**
   * Helper method to get relevant adapter id taking into account the runtime system the tests are executed on.
   */
  private static String getAdapterIdFromOsName(String supportedAdapterOsName)
  {
    // On NPSDK the id is returned as is, so the second comparison in verifyGet repeats the first.
    if (NiagaraDaemonServletTestRunner.isNpsdk)
    {
      return supportedAdapterOsName;
    }
    else
    {
      String adapterId = supportedAdapterOsName;
      StringBuilder genAdapterId = new StringBuilder();
      // Off NPSDK an id with the "dm" prefix is rewritten to the "en" prefix, e.g. "dm1" becomes
      // "en1"; any other id comes back unchanged.
      if (supportedAdapterOsName.startsWith(DM))
      {
        genAdapterId.append(EN).append(supportedAdapterOsName.substring(DM.length()));
        adapterId = genAdapterId.toString().trim();
      }
      return adapterId;
    }
  }
    
}
