/*
 * Tests a station's TCP/IP servlet over HTTP by fetching its settings as XML and checking their
 * fields. setup GETs /tcpip and keeps the parsed body and status code, and test then runs the
 * checks in a fixed order over the shared session. verifyXml checks host-level and per-adapter
 * fields and stores the root element in remoteHostSettings. verifyHostsFile reads the remote hosts
 * file into hostFileContent. verifyUpdate reads both of those fields: it returns early when the
 * settings are read-only, and otherwise posts the saved hosts bytes back, so it must run after the
 * other two.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.HttpException;
import com.tridium.nre.util.IPAddressUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.baja.nre.util.ByteBuffer;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Each request reuses the inherited session, so every method sets both the HTTP method and the URI
 * before connecting; a value left over from the previous request would otherwise go out again.
 */
public class TcpIpServletTest
    extends NPSDKServletTest
{
  /**
   * The base setup runs first so that the session used below is ready.
   */
  public void setup()
    throws Exception
  {
    super.setup();

    session.setMethod("GET");
    session.setURI("/tcpip");
    HttpConnection conn = session.connect();
    // The body is parsed before the status is read, so a response that is not XML throws here
    // during setup, whatever its status code.
    xmlResponse = XParser.make(conn.getInputStream()).parse();
    rc = conn.getStatusCode();
  }

  public void verifySc()
  {
    // Checks only the status code captured in setup; the body is checked in verifyXml.
    verify(rc == 200);
  }

  public void verifyXml()
  {
    // Kept in a field because verifyUpdate later reads isReadonly from it; if verifyXml has not
    // run, this field is still null there.
    remoteHostSettings = xmlResponse;
    System.out.println();
    System.out.println("Remote TCP/IP Host Settings:");
    System.out.println();
    remoteHostSettings.dump();
    System.out.println();

    verify("tcpIpSettings".equals(remoteHostSettings.name()),
           "XML returned root name is not correct (tcpIpSettings)");

    // Only presence is checked, so an empty hostname attribute passes.
    verify(remoteHostSettings.get("hostname", null) != null,
           "Invalid or missing hostname field in tcpIpSettings XML");

    // all must be boolean
    verifyBoolean(remoteHostSettings, "isReadonly");
    // verifyBoolean accepts only the exact lowercase strings, so a value such as "True" or "1"
    // fails.
    verifyBoolean(remoteHostSettings, "allowMultipleAutoIPv4Adapters");
    verifyBoolean(remoteHostSettings, "niagaraUsesIpv6");
    verifyBoolean(remoteHostSettings, "isIPv6Readonly");
    verifyBoolean(remoteHostSettings, "allowMultipleAutoIPv6Adapters");
    verifyBoolean(remoteHostSettings, "usesAdapterLevelSettings");

    // host level TCP/IP settings
    boolean usesAdapterLevelSettings = remoteHostSettings.getb("usesAdapterLevelSettings", false);
    // The flag decides where gateway, domain and DNS settings live: on the root when false, or on
    // each adapter when true, in which case the branches at the adapter-level blocks check them
    // instead.
    if (!usesAdapterLevelSettings)
    {
      verify(remoteHostSettings.get("domain", null) != null,   // may be empty
             "Missing domain in host xml");

      String defaultGateway = remoteHostSettings.get("defaultGateway", null);
      verify(defaultGateway != null,  // may be empty
             "Missing default gateway in adapter host xml");
      // Java asserts run only when the JVM is started with assertions enabled; they add no check
      // in a normal run.
      assert defaultGateway != null;
      // A blank or whitespace-only gateway is allowed; only a non-blank value must parse as IPv4.
      if (!defaultGateway.trim().isEmpty())
      {
        verify(IPAddressUtil.isIpv4Address(defaultGateway),
               "Default gateway in host xml is invalid");
      }

      String ipv6Address = remoteHostSettings.get("ipv6Address", null);
      // The host-level IPv6 block is optional, but once ipv6Address is present, a prefix length
      // and an IPv6 gateway attribute are both required.
      if (ipv6Address != null)
      {
        if (!ipv6Address.trim().isEmpty())
        {
          verify(IPAddressUtil.isIpv6Address(ipv6Address),
                 "IPv6 address in adapter host xml is invalid");
        }

        final String ipv6SubnetPrefixLength = remoteHostSettings.get("ipv6SubnetPrefixLength",
                                                                     null);
        verify(ipv6SubnetPrefixLength != null, "Missing ipv6SubnetPrefixLength in host xml");
        assert ipv6SubnetPrefixLength != null;
        // The prefix length must fall in 0 to 128 inclusive, the bit length of an IPv6 address:
        // "64" passes and "129" fails, while a non-numeric value makes parseInt throw
        // NumberFormatException.
        verify(Integer.parseInt(ipv6SubnetPrefixLength) >= 0
               && Integer.parseInt(ipv6SubnetPrefixLength) <= 128,
               "Invalid ipv6SubnetPrefixLength in host xml");

        final String ipv6DefaultGateway = remoteHostSettings.get("ipv6DefaultGateway", null); // may be empty
        verify(ipv6DefaultGateway != null, "Missing IPv6 default gateway in adapter host xml");
        assert ipv6DefaultGateway != null;
        if (!ipv6DefaultGateway.trim().isEmpty())
        {
          verify(IPAddressUtil.isIpv6Address(ipv6DefaultGateway),
                 "IPv6 default gateway in host xml is invalid");
        }
      }

      // host level DNS settings
      XElem dnsHostsElem = remoteHostSettings.elem("dnsHosts");
      verify(dnsHostsElem != null, "Missing dnsHosts element in host xml");
      assert dnsHostsElem != null;

      // The limit attribute is the largest number of DNS entries the host allows.
      verify(dnsHostsElem.get("limit", null) != null, "Missing dns host limit in host xml");
      int count = dnsHostsElem.geti("limit");
      // elems() counts every child element, not only dnsHost ones: a limit of 3 with 2 children
      // passes, and 4 children fail.
      verify(count >= dnsHostsElem.elems().length,
             "Host elements exceed count in host xml");

      XElem[] dnsHostsElems = dnsHostsElem.elems("dnsHost");
      for (XElem dnsHostElem : dnsHostsElems)
      {
        final String ipAddress = dnsHostElem.get("ipAddress", null);
        verify(ipAddress != null, "Missing ipAddress in dns host elem in host xml");
        assert ipAddress != null;
        verify(IPAddressUtil.isIpv4Address(ipAddress),
               "IP address in dns host elem is invalid in host xml");
      }

      // At host level the IPv6 DNS list may be absent; only a present list is checked.
      XElem ipv6DnsHostsElem = remoteHostSettings.elem("ipv6DnsHosts");
      if (ipv6DnsHostsElem != null)
      {
        count = ipv6DnsHostsElem.geti("limit");
        verify(ipv6DnsHostsElem.get("limit", null) != null, "Missing ipv6 dns host limit in host xml");
        verify(count >= ipv6DnsHostsElem.elems().length,
               "IPv6 Host elements exceed count in host xml");

        XElem[] ipv6DnsHostsElems = ipv6DnsHostsElem.elems("ipv6DnsHost");
        for (XElem ipv6DnsHostElem : ipv6DnsHostsElems)
        {
          // Reuses the ipv6Address variable from the host IPv6 block above; the earlier value is
          // not needed after that block.
          ipv6Address = ipv6DnsHostElem.get("ipv6Address", null);
          verify(ipv6Address != null, "Missing ipv6Address in dns host elem in host xml");
          assert ipv6Address != null;
          verify(IPAddressUtil.isIpv6Address(ipv6Address),
                 "IPv6 address in dns host elem is invalid in host xml");
        }
      }
    }

    // iterate over the adapters
    XElem adaptersElem = remoteHostSettings.elem("adapters");
    verify(adaptersElem != null, "Missing adapters sub element in host xml");
    assert adaptersElem != null;

    // Only children named adapter are returned; with no adapters the loop body never runs and no
    // adapter check fails.
    XElem[] adapterElems = adaptersElem.elems("adapter");

    // Rebuilt on every call, so a repeated run does not pile up adapters from earlier responses.
    remoteAdapterSettings = new ArrayList<>();
    // Duplicates are found by linear contains checks: with two adapters both having id "eth0", the
    // second one fails.
    List<String> uniqueIds = new ArrayList<>();
    List<String> uniqueDescriptions = new ArrayList<>();

    for (XElem currentAdapter : adapterElems)
    {
      remoteAdapterSettings.add(currentAdapter);

      String name = currentAdapter.get("id", null);
      verify(name != null, "Missing id field in adapter xml");
      assert name != null;
      verify(!name.isEmpty(), "Invalid id field '" + name + "'");
      if (uniqueIds.contains(name))
      {
        verify(false, "Found non-unique adapter ID field '" + name +
                      "' - all adapter IDs must be unique");
      }
      uniqueIds.add(name);

      // fields must be boolean
      verifyBoolean(currentAdapter, "enabled");
      verifyBoolean(currentAdapter, "isReadonly");
      verifyBoolean(currentAdapter, "canDisable");

      String desc = currentAdapter.get("desc", null);
      verify(desc != null, "Missing desc field in adapter xml for '" + name + "'");
      assert desc != null;
      verify(!desc.isEmpty(), "Invalid desc field '" + desc + "' in adapter xml for '" + name + "'");
      if (uniqueDescriptions.contains(desc))
      {
        verify(false, "Found non-unique adapter Description field '" + desc +
                      "' - all adapter descriptions must be unique");
      }
      uniqueDescriptions.add(desc);

      String mac = currentAdapter.get("macAddress", null);
      verify(mac != null, "Missing macAddress field in adapter xml for '" + name + "'");

      // ipv6Enabled stays false unless ipv6Supported is true, so every IPv6 check further down,
      // including IPv6 DNS, is skipped for adapters without IPv6 support.
      verifyBoolean(currentAdapter, "ipv6Supported");
      final boolean ipv6Supported = currentAdapter.getb("ipv6Supported", false);
      boolean ipv6Enabled = false;
      if (ipv6Supported)
      {
        verifyBoolean(currentAdapter, "ipv6Enabled");
        ipv6Enabled = currentAdapter.getb("ipv6Enabled", false);
        verifyBoolean(currentAdapter, "canDisableIpv6");
      }

      // A blank IPv4 address is allowed; only a non-blank value must parse as IPv4.
      String ipAddress = currentAdapter.get("ipAddress", null); // may be empty
      verify(ipAddress != null, "Missing IP address in adapter " + name + " xml");
      assert ipAddress != null;
      if (!ipAddress.trim().isEmpty())
      {
        verify(IPAddressUtil.isIpv4Address(ipAddress),
               "IP address in adapter " + name + " xml is invalid");
      }

      final String subnetMask = currentAdapter.get("subnetMask", null); // may be empty
      verify(subnetMask != null, "Missing subnet mask in adapter " + name + " xml");
      assert subnetMask != null;
      // A subnet mask is checked with the same IPv4 parser as an address, for example
      // 255.255.255.0.
      if (!subnetMask.trim().isEmpty())
      {
        verify(IPAddressUtil.isIpv4Address(subnetMask),
               "Subnet mask in adapter " + name + " xml is invalid");
      }

      // Adapter-level counterpart of the host-level checks, applied only when the root says
      // settings are kept per adapter.
      if (usesAdapterLevelSettings)
      {
        // adapter level TCP/IP settings
        verify(currentAdapter.get("domain", null) != null,
               "Missing domain in adapter " + name + " xml");

        final String defaultGateway = currentAdapter.get("defaultGateway", null);
        verify(defaultGateway != null,
               "Missing default gateway in adapter " + name + " xml");
        assert defaultGateway != null;
        if (!defaultGateway.trim().isEmpty())
        {
          verify(IPAddressUtil.isIpv4Address(defaultGateway),
                 "Default gateway in adapter " + name + " xml is invalid");
        }
      }

      if (ipv6Enabled)
      {
        final String ipv6Address = currentAdapter.get("ipv6Address", null);
        verify(ipv6Address != null,
               "Missing IPv6 address in adapter " + name + " xml");
        assert ipv6Address != null;
        if (!ipv6Address.trim().isEmpty())
        {
          verify(IPAddressUtil.isIpv6Address(ipv6Address),
                 "IPv6 address in adapter " + name + " xml is invalid");
        }

        // Unlike the host level, here the prefix length is required whenever IPv6 is enabled, even
        // if the address is blank.
        final String ipv6SubnetPrefixLength = currentAdapter.get("ipv6SubnetPrefixLength", null);
        verify(ipv6SubnetPrefixLength != null,
               "Missing ipv6SubnetPrefixLength in adapter " + name + " xml");
        assert ipv6SubnetPrefixLength != null;
        verify(Integer.parseInt(ipv6SubnetPrefixLength) >= 0
               && Integer.parseInt(ipv6SubnetPrefixLength) <= 128,
               "Invalid ipv6SubnetPrefixLength in adapter " + name + " xml");

        // The IPv6 gateway belongs to the adapter only under adapter-level settings; otherwise it
        // was checked on the root.
        if (usesAdapterLevelSettings)
        {
          // adapter level TCP/IP settings
          final String ipv6DefaultGateway = currentAdapter.get("ipv6DefaultGateway", null);
          verify(ipv6DefaultGateway != null,
                 "Missing IPv6 default gateway in adapter " + name + " xml");
          assert ipv6DefaultGateway != null;
          if (!ipv6DefaultGateway.trim().isEmpty())
          {
            verify(IPAddressUtil.isIpv6Address(ipv6DefaultGateway),
                   "IPv6 default gateway in adapter " + name + " xml is invalid");
          }
        }
      }

      verifyBoolean(currentAdapter, "canUseDhcp");
      // The lease fields are required only when both canUseDhcp and dhcpEnabled are true, and they
      // are checked only for being non-empty, not for format.
      if (currentAdapter.getb("canUseDhcp", false))
      {
        verifyBoolean(currentAdapter, "dhcpEnabled");
        final boolean dhcpEnabled = currentAdapter.getb("dhcpEnabled", false);
        if (dhcpEnabled)
        {
          final String dhcpHost = currentAdapter.get("dhcpHost", null);
          verify(dhcpHost != null, "Missing dhcpHost in adapter " + name + " xml");
          assert dhcpHost != null;
          verify(!dhcpHost.isEmpty(),
                 "Invalid dhcpHost value '" + dhcpHost + "' in adapter " + name + " xml");

          final String dhcpLeaseGranted = currentAdapter.get("dhcpLeaseGranted", null);
          verify(dhcpLeaseGranted != null,
                 "Missing dhcpLeaseGranted in adapter " + name + " xml");
          assert dhcpLeaseGranted != null;
          verify(!dhcpLeaseGranted.isEmpty(),
                 "Invalid dhcpLeaseGranted value '" + dhcpLeaseGranted + "' in adapter " + name + " xml");

          final String dhcpLeaseExpires = currentAdapter.get("dhcpLeaseExpires", null);
          verify(dhcpLeaseExpires != null,
                 "Missing dhcpLeaseExpires in adapter " + name + " xml");
          assert dhcpLeaseExpires != null;
          verify(!dhcpLeaseExpires.isEmpty(),
                 "Invalid dhcpLeaseExpires value '" + dhcpLeaseExpires + "' in adapter " + name + " xml");
        }
      }

      if (ipv6Enabled)
      {
        // IPv6 DHCP flags are looked at only for adapters with IPv6 enabled.
        verifyBoolean(currentAdapter, "canUseIpv6Dhcp");
        if (currentAdapter.getb("canUseIpv6Dhcp", false))
        {
          verifyBoolean(currentAdapter, "ipv6DhcpEnabled");
          // verifyBoolean on the line above has already checked the value; the result of this read
          // is not kept.
          currentAdapter.getb("ipv6DhcpEnabled", false);
        }
      }

      if (usesAdapterLevelSettings)
      {
        // adapter level DNS settings
        XElem dnsHostsElem = currentAdapter.elem("dnsHosts");
        verify(dnsHostsElem != null, "Missing dnsHosts element in adapter " + name + " xml");
        assert dnsHostsElem != null;

        verify(dnsHostsElem.get("limit", null) != null,
               "Missing dns host limit in adapter " + name + " xml");
        int count = dnsHostsElem.geti("limit");
        // Same limit rule as the host level: the number of child elements must not exceed the
        // declared limit.
        verify(count >= dnsHostsElem.elems().length,
               "Host elements exceed count in adapter " + name + " xml");

        XElem[] dnsHostsElems = dnsHostsElem.elems("dnsHost");
        for (XElem dnsHostElem : dnsHostsElems)
        {
          ipAddress = dnsHostElem.get("ipAddress", null);
          verify(ipAddress != null, "Missing ipAddress in dns host elem in adapter " + name + " xml");
          assert ipAddress != null;
          verify(IPAddressUtil.isIpv4Address(ipAddress),
                 "IP address in dns host elem is invalid in adapter " + name + " xml");
        }

        if (ipv6Enabled)
        {
          // Unlike the host level, where it is optional, an adapter with IPv6 enabled under
          // adapter-level settings must carry an ipv6DnsHosts element.
          XElem ipv6DnsHostsElem = currentAdapter.elem("ipv6DnsHosts");
          verify(ipv6DnsHostsElem != null,
                 "Missing ipv6DnsHosts element in adapter " + name + " xml");
          assert ipv6DnsHostsElem != null;

          count = ipv6DnsHostsElem.geti("limit");
          verify(ipv6DnsHostsElem.get("limit", null) != null, "Missing ipv6 dns host limit in adapter " + name + " xml");
          verify(count >= ipv6DnsHostsElem.elems().length,
                 "IPv6 Host elements exceed count in adapter " + name + " xml");

          XElem[] ipv6DnsHostsElems = ipv6DnsHostsElem.elems("ipv6DnsHost");
          for (XElem ipv6DnsHostElem : ipv6DnsHostsElems)
          {
            final String ipv6Address = ipv6DnsHostElem.get("ipv6Address", null);
            verify(ipv6Address != null, "Missing ipv6Address in dns host elem in adapter " + name + " xml");
            assert ipv6Address != null;
            verify(IPAddressUtil.isIpv6Address(ipv6Address),
                   "IPv6 address in dns host elem is invalid in adapter " + name + " xml");
          }
        }
      }
    }
  }

  /**
   * Reads the remote hosts file and keeps its raw bytes so verifyUpdate can write the same content
   * back.
   */
  public void verifyHostsFile()
    throws Exception
  {
    session.setMethod("GET");
    session.setURI("niagara_user/etc/hosts");
    HttpConnection conn = session.connect();
    try
    {
      // A non-OK status is reported as a failed check and ends the method early, which leaves
      // hostFileContent null so verifyUpdate skips the write-back.
      conn.checkOk();
    }
    catch (HttpException e)
    {
      verify(false, "Failed to retrieve the remote hosts file: " + e);
      return;
    }


    // Copies the body in 1024-byte chunks until read returns -1, and writes only the l bytes
    // actually read from each chunk.
    ByteBuffer out = new ByteBuffer();
    byte[] b = new byte[1024];
    // try-with-resources closes the stream even if a read throws.
    try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream()))
    {
      int l;
      while ((l = in.read(b)) != -1)
      {
        out.write(b, 0, l);
      }
    }

    hostFileContent = out.toByteArray();
    System.out.println();
    System.out.println("Remote Hosts File Content:");
    System.out.println();
    // Decoded as UTF-8 only for printing; the stored bytes are not changed.
    System.out.println(new String(hostFileContent, StandardCharsets.UTF_8));
    System.out.println();
  }

  /**
   * Asks the servlet to apply and save its settings, then, unless settings are read-only, restores
   * the hosts file captured earlier.
   */
  public void verifyUpdate()
  {
    HttpConnection conn = null;

    // request an update and save it
    session.setMethod("GET");
    String uri = "/tcpip?update=true&save=true";
    // The update request changes state, so it carries the session's CSRF token.
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    try
    {
      conn = session.connect();
      conn.checkStatus(200);
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
    finally
    {
      // Errors from close are ignored so they cannot replace the result already recorded by
      // verify.
      try
      {
        if (conn != null)
        {
          conn.close();
        }
      }
      catch (Exception ignore)
      {
      }
    }

    // getb is called without a default here; verifyXml has already checked that isReadonly is
    // present and boolean.
    if (remoteHostSettings.getb("isReadonly"))
    {
      return;
    }

    // TCP/IP settings aren't read-only; write the hosts file back
    if (hostFileContent == null)
    {
      // No bytes were captured, because verifyHostsFile failed or did not run, so there is nothing
      // to write back.
      return;
    }

    // write the hosts file
    uri = "/niagara_user/etc/hosts";
    uri = session.appendSessionCSRFToken(uri);
    // A POST that changes the file also needs the CSRF token, appended just above.
    session.setMethod("POST");
    session.setURI(uri);
    try
    {
      try (ByteArrayInputStream is = new ByteArrayInputStream(hostFileContent))
      {
        // The body is the exact bytes read before, so the file is written back byte for byte, with
        // its length given up front.
        conn = session.connect(hostFileContent.length, is);
        // A successful write is expected to answer 201 rather than 200.
        conn.checkStatus(201);
        // The write response may have no body, so parsing is done only when content is declared.
        readXmlOrSkip(conn);
        verify(true);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to write remote hosts file when TCP/IP settings were not read-only (" +
                    e.getMessage() + ")");
    }
    finally
    {
      try
      {
        if (conn != null)
        {
          conn.close();
        }
      }
      catch (Exception ignore)
      {
      }
    }
  }

  /**
   * verifyUpdateFailure verifies that an update naming an unknown adapter is rejected with status 400.
   */
  public void verifyUpdateFailure()
  {
    session.setMethod("GET");
    // The adapter id names no real adapter, so the servlet is expected to reject the update.
    String uri = "/tcpip?update=true&adapterId=NOT_A_REAL_ADAPTER";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);
    try
    {
      HttpConnection conn = session.connect();
      // Only a 400 passes; the error body is then parsed as XML, so an error reply that is not XML
      // also fails the check.
      conn.checkStatus(400);
      xmlResponse = XParser.make(conn.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
  }

  /**
   * The order is required: verifyXml fills remoteHostSettings and verifyHostsFile fills
   * hostFileContent before verifyUpdate reads them.
   */
  public void test()
    throws Exception
  {
    verifySc();
    verifyXml();
    verifyHostsFile();
    verifyUpdate();
    verifyUpdateFailure();
  }

  /**
   * verifyBoolean verifies if the field contains exclusively the values "true" or "false".
   */
  private void verifyBoolean(XElem element, String field)
  {
    // A null default keeps a missing attribute apart from an empty one, so both are reported with
    // separate messages.
    String holder = element.get(field, null);
    verify(holder != null,
           "Missing " + field + " field in " + element.name() + " XML");
    // The match is case-sensitive and allows no surrounding whitespace.
    verify("true".equals(holder) || "false".equals(holder),
           "Invalid " + field + " field in " + element.name() + " XML");
  }

  /**
   * readXmlOrSkip parses the XML response, or just closes the stream when the response has no content.
   * @param conn the connection to read the response from.
   * @throws Exception if reading or parsing the response fails.
   */
  private void readXmlOrSkip(HttpConnection conn)
    throws Exception
  {
    // A declared length of zero or less means there is no body to parse, so the stream is just
    // closed.
    if (conn.getResponseHeaderInt("Content-Length") <= 0)
    {
      conn.getInputStream().close();
      return;
    }
    xmlResponse = XParser.make(conn.getInputStream()).parse();
  }

  /**
   * A list to keep track of the adapter settings on the remote station.
   */
  private List<XElem> remoteAdapterSettings;

  /**
   * Remote TCP/IP Host settings.
   */
  private XElem remoteHostSettings;

  /**
   * Remote host file contents, if it could be read.
   */
  private byte[] hostFileContent;

  /**
   * Overwritten by each request that parses a body, so it holds only the most recent parsed
   * response.
   */
  private XElem xmlResponse;
  /**
   * Status code from the setup request only; later requests check their status directly.
   */
  private int rc;
}
