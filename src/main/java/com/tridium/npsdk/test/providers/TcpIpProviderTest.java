/*
 * Checks a platform provider's TCP/IP calls through the inherited platformProvider and its verify
 * helpers. testGetNetworkSettingsXML does most of the work: it parses the network settings XML and
 * checks the fields at host level or at adapter level, depending on the usesAdapterLevelSettings
 * flag. While doing so it adds each adapter id to the static ADAPTER_IDS list, which
 * getTcpIpAdapterIds returns to other tests. testGetHostFileName reads the hosts file and writes
 * the same bytes back when settings are writable. The remaining tests call a single provider
 * method and print its result.
 */
package com.tridium.npsdk.test.providers;

import com.tridium.nre.util.IPAddressUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.baja.nre.util.ByteBuffer;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class TcpIpProviderTest extends PlatformProviderTest
{
  /**
   * Passing null to setNetworkSettingsXML must be rejected with the return code -1.
   */
  @Override
  public void testNullParameter()
  {
    System.out.println();
    System.out.println("IPlatformProvider::setNetworkSettingsXML(null)");

    verify(platformProvider.setNetworkSettingsXML(null) == -1);

    System.out.println();
  }

  @Override
  public void testTooLargeParameter()
  {
    System.out.println();
    System.out.println("IPlatformProvider::setNetworkSettingsXML(TOO_LARGE_STRING)");

    // TOO_LARGE_STRING comes from the base class, and the provider must reject it with the same -1
    // code it uses for null.
    verify(platformProvider.setNetworkSettingsXML(TOO_LARGE_STRING) == -1);

    System.out.println();
  }

  // this method will do an initial XML validation of the content returned from getNetworkSettingsXML
  public void testGetNetworkSettingsXML()
  {
    System.out.println("IPlatformProvider::getNetworkSettingsXML()");
    System.out.println();

    verify(platformProvider.getNetworkSettingsXML() != null, "null returned for getNetworkSettingsXML");

    XElem xmlResponse;
    try
    {
      // The XML is fetched a second time here rather than reused from the null check above, so
      // both calls must give parseable content.
      xmlResponse = XParser.make(platformProvider.getNetworkSettingsXML()).parse();
    }
    catch(Exception e)
    {
      // There is no parsed tree to inspect after this failure, so the test returns rather than
      // going on.
      verify(false, "Exception (" + e.getMessage() + ") occurred while attempting to parse host settings xml");
      return;
    }

    // Prints the parsed element tree so the provider's actual output shows in the test log next to
    // any failures.
    xmlResponse.dump();
    System.out.println();

    // The root must be named exactly tcpIpSettings. The hostname attribute only has to be present
    // and may be empty.
    verify("tcpIpSettings".equals(xmlResponse.name()), "XML returned root name is not correct (tcpIpSettings)");
    verify(xmlResponse.get("hostname", null) != null, "Invalid or missing hostname field in tcpIpSettings XML");

    // verifyBoolean accepts only the literal strings "true" and "false", so each of these five
    // flags must be present and well formed.
    verifyBoolean(xmlResponse, "isReadonly");
    verifyBoolean(xmlResponse, "allowMultipleAutoIPv4Adapters");
    verifyBoolean(xmlResponse, "isIPv6Readonly");
    verifyBoolean(xmlResponse, "allowMultipleAutoIPv6Adapters");
    verifyBoolean(xmlResponse, "usesAdapterLevelSettings");

    // The false default applies only when the attribute is absent, and verifyBoolean has already
    // reported that case.
    boolean usesAdapterLevelSettings = xmlResponse.getb("usesAdapterLevelSettings", false);
    String holder;

    // if individual adapter settings are being used then these do not appear in the host response
    if(!usesAdapterLevelSettings)
    {
      // In host-level mode the domain, gateway and DNS lists sit on the root element instead of on
      // each adapter.
      verify(xmlResponse.get("domain", null) != null, "Missing domain in host xml");

      holder = xmlResponse.get("defaultGateway", null);
      verify(holder != null, "Missing default gateway in adapter host xml");
      assert holder != null;
      // A blank or whitespace-only gateway is accepted. Only a non-blank value must parse as IPv4.
      if(!holder.trim().isEmpty())
        verify(IPAddressUtil.isIpv4Address(holder), "Default gateway in host xml is invalid");

      // A host-level IPv6 address is optional, but once it is present a prefix length is required
      // with it.
      holder = xmlResponse.get("ipv6Address", null);
      if(holder != null)
      {
        if(!holder.trim().isEmpty())
          verify(IPAddressUtil.isIpv6Address(holder), "IPv6 address in adapter host xml is invalid");

        holder = xmlResponse.get("ipv6SubnetPrefixLength", null);
        verify(holder != null, "Missing ipv6SubnetPrefixLength in host xml");
        assert holder != null;
        // The prefix length must fall between 0 and 128 inclusive. For example, "64" passes and
        // "129" fails.
        verify(Integer.parseInt(holder) >= 0 && Integer.parseInt(holder) <= 128, "Invalid ipv6SubnetPrefixLength in host xml");
      }

      XElem dnsHostsElem = xmlResponse.elem("dnsHosts");
      verify(dnsHostsElem != null, "Missing dnsHosts element in host xml");
      assert dnsHostsElem != null;
      verify(dnsHostsElem.get("limit", null) != null, "Missing dns host limit in host xml");
      // limit is the maximum number of DNS entries the provider allows.
      int count = dnsHostsElem.geti("limit");

      // elems() counts every child element, not only dnsHost ones. With limit 3, two children pass
      // and four fail.
      verify(count >= dnsHostsElem.elems().length, "Host elements exceed count in host xml");

      // Only children named dnsHost are checked, and each needs an IPv4 ipAddress attribute.
      XElem[] dnsHostElems = dnsHostsElem.elems("dnsHost");
      for(XElem dnsHostElem : dnsHostElems)
      {
        verify((holder = dnsHostElem.get("ipAddress", null)) != null, "Missing ipAddress in dns host elem in host xml");
        assert holder != null;
        verify(IPAddressUtil.isIpv4Address(holder), "IP address in dns host elem is invalid in host xml");
      }

      // Unlike dnsHosts, the ipv6DnsHosts block is optional at host level and is checked only when
      // present.
      XElem ipv6DnsHostsElem = xmlResponse.elem("ipv6DnsHosts");
      if(ipv6DnsHostsElem != null)
      {
        count = ipv6DnsHostsElem.geti("limit");

        verify(ipv6DnsHostsElem.get("limit", null) != null, "Missing ipv6 dns host limit in host xml");

        verify(count >= ipv6DnsHostsElem.elems().length, "IPv6 Host elements exceed count in host xml");

        // Each ipv6DnsHost child must carry a valid IPv6 ipv6Address attribute.
        XElem[] ipv6DnsHostElems = ipv6DnsHostsElem.elems("ipv6DnsHost");
        for(XElem ipv6DnsHostElem : ipv6DnsHostElems)
        {
          verify((holder = ipv6DnsHostElem.get("ipv6Address", null)) != null, "Missing ipv6Address in dns host elem in host xml");
          assert holder != null;
          verify(IPAddressUtil.isIpv6Address(holder), "IPv6 address in dns host elem is invalid in host xml");
        }
      }
    }

    // validate adapter specific fields
    XElem adaptersElem = xmlResponse.elem("adapters");
    // Adapters are checked in both modes. Only the location of domain, gateway and DNS fields
    // depends on usesAdapterLevelSettings.
    verify(adaptersElem != null, "Missing adapters sub element in host xml");
    assert adaptersElem != null;

    XElem[] adapterElems = adaptersElem.elems("adapter");
    String ipAddress;
    String ipv6Address;
    String desc;
    String mac;
    String name;
    boolean ipv6Enabled = false;
    // These lists are local to one call and catch duplicate ids and descriptions among the
    // adapters in this response.
    List<String> uniqueIds        = new ArrayList<>();
    List<String> uniqueDescriptions = new ArrayList<>();

    for(XElem currentAdapter : adapterElems)
    {
      name = currentAdapter.get("id", null);
      verify(name != null, "Missing id field in adapter xml");
      assert name != null;

      verify(!name.isEmpty(), "Invalid id field '" + name + "'");

      // A duplicate id is reported but is still added below, so later adapters are compared
      // against it too.
      if(uniqueIds.contains(name))
        verify(false, "Found non-unique adapter ID field '" + name + "' - all adapter IDs must be unique");

      uniqueIds.add(name);
      // ADAPTER_IDS is static and is not cleared in this class, so ids from every run of this
      // method accumulate for getTcpIpAdapterIds.
      ADAPTER_IDS.add(name);

      verifyBoolean(currentAdapter, "isReadonly");
      verifyBoolean(currentAdapter, "enabled");
      verifyBoolean(currentAdapter, "canDisable");

      desc = currentAdapter.get("desc", null);
      verify(desc != null, "Missing desc field in adapter xml for '" + name + "'");
      assert desc != null;

      verify(!desc.isEmpty(), "Invalid desc field '" + desc + "' in adapter xml for '" + name + "'");

      if(uniqueDescriptions.contains(desc))
        verify(false, "Found non-unique adapter Description field '" + desc + "' - all adapter descriptions must be unique");

      uniqueDescriptions.add(desc);

      mac = currentAdapter.get("macAddress", null);
      verify(mac != null, "Missing macAddress field in adapter xml for '" + name + "'");

      verifyBoolean(currentAdapter, "ipv6Supported");
      boolean ipv6Supported = currentAdapter.getb("ipv6Supported", false);
      // Resetting the flag for each adapter keeps one adapter's IPv6 state from carrying over into
      // the checks for the next.
      ipv6Enabled = false;
      if(ipv6Supported)
      {
        // ipv6Enabled and canDisableIpv6 are required only when the adapter reports IPv6 support.
        verifyBoolean(currentAdapter, "ipv6Enabled");
        ipv6Enabled = currentAdapter.getb("ipv6Enabled", false);
        verifyBoolean(currentAdapter, "canDisableIpv6");
      }

      // for IP4 specific fields
      ipAddress = currentAdapter.get("ipAddress", null);
      verify(ipAddress != null, "Missing IP address in adapter " + name + " xml");
      assert ipAddress != null;

      // A blank address is accepted, and only a non-blank value must parse as IPv4. The same rule
      // applies to the subnet mask below.
      if(!ipAddress.trim().isEmpty())
        verify(IPAddressUtil.isIpv4Address(ipAddress), "IP address in adapter " + name + " xml is invalid");

      holder = currentAdapter.get("subnetMask", null);
      verify(holder != null, "Missing subnet mask in adapter " + name + " xml");
      assert holder != null;
      if(!holder.trim().isEmpty())
        verify(IPAddressUtil.isIpv4Address(holder), "Subnet mask in adapter " + name + " xml is invalid");

      // In adapter-level mode each adapter carries its own domain and default gateway, using the
      // same blank-allowed rule as the host-level branch.
      if(usesAdapterLevelSettings)
      {
        verify(currentAdapter.get("domain", null) != null, "Missing domain in adapter " + name + " xml");
        holder = currentAdapter.get("defaultGateway", null);
        verify(holder != null, "Missing default gateway in adapter " + name + " xml");
        assert holder != null;
        if(!holder.trim().isEmpty())
        {
          verify(IPAddressUtil.isIpv4Address(holder), "Default gateway in adapter " + name + " xml is invalid");
        }
      }

      // for IPv6 specific fields
      if(ipv6Enabled)
      {
        // IPv6 address, prefix length and, in adapter-level mode, the IPv6 gateway are required
        // only when the adapter is both IPv6-capable and enabled.
        ipv6Address = currentAdapter.get("ipv6Address", null);
        verify(ipv6Address != null, "Missing IPv6 address in adapter " + name + " xml");
        assert ipv6Address != null;

        if(!ipv6Address.trim().isEmpty())
          verify(IPAddressUtil.isIpv6Address(ipv6Address), "IPv6 address in adapter " + name + " xml is invalid");

        holder = currentAdapter.get("ipv6SubnetPrefixLength", null);
        verify(holder != null, "Missing ipv6SubnetPrefixLength in adapter " + name + " xml");
        assert holder != null;
        verify(Integer.parseInt(holder) >= 0 && Integer.parseInt(holder) <= 128, "Invalid ipv6SubnetPrefixLength in adapter " + name + " xml");

        if(usesAdapterLevelSettings)
        {
          // The IPv6 default gateway is required per adapter only in adapter-level mode, and it
          // may be blank.
          holder = currentAdapter.get("ipv6DefaultGateway", null);
          verify(holder != null, "Missing IPv6 default gateway in adapter " + name + " xml");
          assert holder != null;
          if(!holder.trim().isEmpty())
            verify(IPAddressUtil.isIpv6Address(holder), "IPv6 default gateway in adapter " + name + " xml is invalid");
        }
      }

      verifyBoolean(currentAdapter, "canUseDhcp");
      boolean dhcpEnabled;
      // The DHCP detail fields are required only when canUseDhcp and dhcpEnabled are both true.
      // They must be non-empty, but their format is not checked.
      if(currentAdapter.getb("canUseDhcp", false))
      {
        verifyBoolean(currentAdapter, "dhcpEnabled");

        dhcpEnabled = currentAdapter.getb("dhcpEnabled", false);
        if(dhcpEnabled)
        {
          holder = currentAdapter.get("dhcpHost", null);
          verify(holder != null, "Missing dhcpHost in adapter " + name + " xml");
          assert holder != null;
          verify(!holder.isEmpty(), "Invalid dhcpHost value '" + holder + "' in adapter " + name + " xml");

          holder = currentAdapter.get("dhcpLeaseGranted", null);
          verify(holder != null, "Missing dhcpLeaseGranted in adapter " + name + " xml");
          assert holder != null;
          verify(!holder.isEmpty(), "Invalid dhcpLeaseGranted value '" + holder + "' in adapter " + name + " xml");

          holder = currentAdapter.get("dhcpLeaseExpires", null);
          verify(holder != null, "Missing dhcpLeaseExpires in adapter " + name + " xml");
          assert holder != null;
          verify(!holder.isEmpty(), "Invalid dhcpLeaseExpires value '" + holder + "' in adapter " + name + " xml");
        }
      }

      if(ipv6Enabled)
      {
        // The IPv6 DHCP flags are checked only for adapters whose IPv6 is enabled.
        verifyBoolean(currentAdapter, "canUseIpv6Dhcp");
        if(currentAdapter.getb("canUseIpv6Dhcp", false))
        {
          verifyBoolean(currentAdapter, "ipv6DhcpEnabled");

          currentAdapter.getb("ipv6DhcpEnabled", false);
        }
      }

      // dns elements are only provided per adapter when adapter level settings are used
      if(!usesAdapterLevelSettings)
        continue;

      // In adapter-level mode every adapter must have its own dnsHosts block with a limit, and its
      // child count is checked the same way as at host level.
      XElem dnsHostsElem = currentAdapter.elem("dnsHosts");

      verify(dnsHostsElem != null, "Missing dnsHosts element in adapter " + name + " xml");
      assert dnsHostsElem != null;
      verify(dnsHostsElem.get("limit", null) != null, "Missing dns host limit in adapter " + name + " xml");
      int count = dnsHostsElem.geti("limit");

      verify(count >= dnsHostsElem.elems().length, "Host elements exceed count in adapter " + name + " xml");

      XElem[] dnsHostElems = dnsHostsElem.elems("dnsHost");
      for(XElem dnsHostElem : dnsHostElems)
      {
        verify((ipAddress = dnsHostElem.get("ipAddress", null)) != null, "Missing ipAddress in dns host elem in adapter " + name + " xml");
        assert ipAddress != null;
        verify(IPAddressUtil.isIpv4Address(ipAddress), "IP address in dns host elem is invalid in adapter " + name + " xml");
      }

      // Per adapter, ipv6DnsHosts is required whenever IPv6 is enabled, unlike the optional
      // host-level block.
      if(ipv6Enabled)
      {
        XElem ipv6DnsHostsElem = currentAdapter.elem("ipv6DnsHosts");
        verify(ipv6DnsHostsElem != null, "Missing ipv6DnsHosts element in adapter " + name + " xml");
        assert ipv6DnsHostsElem != null;

        count = ipv6DnsHostsElem.geti("limit");

        verify(ipv6DnsHostsElem.get("limit", null) != null, "Missing ipv6 dns host limit in adapter " + name + " xml");

        verify(count >= ipv6DnsHostsElem.elems().length, "IPv6 Host elements exceed count in adapter " + name + " xml");

        XElem[] ipv6DnsHostElems = ipv6DnsHostsElem.elems("ipv6DnsHost");
        for(XElem ipv6DnsHostElem : ipv6DnsHostElems)
        {
          verify((ipv6Address = ipv6DnsHostElem.get("ipv6Address", null)) != null, "Missing ipv6Address in dns host elem in adapter " + name + " xml");
          assert ipv6Address != null;
          verify(IPAddressUtil.isIpv6Address(ipv6Address), "IPv6 address in dns host elem is invalid in adapter " + name + " xml");
        }
      }
    }
  }

  /**
   * Checks that the reported hosts file exists and is not a directory. It reads the whole file
   * into memory and prints it as UTF-8, then checks the settings XML for read-only status and, if
   * the settings are writable, writes the same bytes back.
   */
  public void testGetHostFileName()
  {
    String path = platformProvider.getHostFileName();

    System.out.println("IPlatformProvider::getHostFileName()");
    System.out.println();
    System.out.println("  path = " + path);
    System.out.println();

    verify(path != null && !path.isEmpty(), "Invalid path value '" + path + "' return for host file name");
    assert path != null;

    File hostFile = new File(path);
    verify(hostFile.exists(), "provided host file '" + path + "' does not exist");
    verify(!hostFile.isDirectory(), "provided host file '" + path + "' is a directory");

    ByteBuffer tempHostFileContent = new ByteBuffer();
    // The file is read in 1024-byte chunks, and only bytesRead bytes are copied each time. A
    // 2500-byte file arrives as 1024, 1024 and 452 bytes, with no stale bytes left over from the
    // earlier chunk.
    byte[] byteBuffer = new byte[1024];
    try(BufferedInputStream bufferedInputStream = new BufferedInputStream(Files.newInputStream(hostFile.toPath())))
    {
      int bytesRead;
      while((bytesRead = bufferedInputStream.read(byteBuffer)) != -1)
        tempHostFileContent.write(byteBuffer, 0, bytesRead);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      verify(false, "failed to read the host file: " + e);
    }

    byte[] hostFileContent = tempHostFileContent.toByteArray();

    System.out.println("Remote Hosts File Content:");
    System.out.println();
    System.out.println(new String(hostFileContent, StandardCharsets.UTF_8));
    System.out.println();

    XElem xmlResponse;
    try
    {
      // The settings are parsed after the file has been read, so hostFileContent already holds the
      // content that may be written back.
      xmlResponse = XParser.make(platformProvider.getNetworkSettingsXML()).parse();
    }
    catch(Exception e)
    {
      verify(false, "Exception (" + e.getMessage() + ") occurred while attempting to parse host settings xml");
      return;
    }

    verify("tcpIpSettings".equals(xmlResponse.name()), "XML returned root name is not correct (tcpIpSettings)");
    verifyBoolean(xmlResponse, "isReadonly");

    // The write-back is attempted only when isReadonly is false.
    boolean settingsReadonly = xmlResponse.getb("isReadonly", false);
    if(!settingsReadonly)
    {
      // FileOutputStream truncates the file before writing, and a full write of the saved bytes
      // leaves the hosts file content as it was.
      try(FileOutputStream fileOutputStream = new FileOutputStream(hostFile))
      {
        fileOutputStream.write(hostFileContent);
        fileOutputStream.flush();
      }
      catch(Exception e)
      {
        e.printStackTrace();
        verify(false, "failed to write the host file when settings are not read-only: " + e);
      }
    }
  }

  /**
   * Only a null array fails this test. An empty adapter array passes and prints nothing.
   */
  public void testGetAdapterNames()
  {
    System.out.println("IPlatformProvider::getAdapterNames()");
    System.out.println();

    String[] adapters = platformProvider.getAdapterNames();

    verify(adapters != null, "null adapter list returned for getAdapterNames()");

    assert adapters != null;
    for(String adapter : adapters)
    {
      System.out.println("  adapter = " + adapter);
    }

    System.out.println();
  }

  /**
   * This test prints the flag without checking it, because either value is acceptable.
   */
  public void testUsesPosixSockets()
  {
    boolean usesPosixSockets = platformProvider.usesPosixSockets();

    System.out.println("IPlatformProvider::usesPosixSockets()");
    System.out.println();
    System.out.println("  usesPosixSockets = " + usesPosixSockets);
    System.out.println();
  }

  /**
   * Verifies that a value returned from XElem is either true or false
   * @param element The element to check to
   * @param field the field to check
   */
  public void verifyBoolean(XElem element, String field)
  {
    String holder;
    verify((holder = element.get(field, null)) != null, "Missing " + field + " field in " + element.name() + " XML");
    verify("true".equals(holder) || "false".equals(holder), "Invalid " + field + " field in " + element.name() + " XML");
  }

  ////////////////////////////////////////////////////////////////
  // Static module for retrieving valid ADAPTER IDs
  ////////////////////////////////////////////////////////////////
  private static final ArrayList<String> ADAPTER_IDS = new ArrayList<>();

  /**
   * Provides a list of currently available TCP/IP adapter IDs.
   * NOTE: This list is currently only populated by the testGetNetworkSettingsXML method
   * in this class. Other test methods that use TCP/IP Adapter IDs should always have the
   * testGetNetworkSettingsXML phase run first to populate this field.
   * @return The list of Adapter IDs currently available.
   */
  public static String[] getTcpIpAdapterIds()
  {
    // toArray returns a new array built from the list's current contents, which is empty until
    // testGetNetworkSettingsXML has run.
    return ADAPTER_IDS.toArray(new String[0]);
  }
}
