package com.tridium.npsdk.test.providers;

import com.tridium.npsdk.test.PlatformProviderAPITestRunner;
import com.tridium.nre.platform.PlatformUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.baja.nre.util.TextUtil;

/**
 * This class tests the APIs exposed by the DHCPD Provider.
 */
public class DhcpdProviderTest extends PlatformProviderTest
{

//region Supported Test Adapters
  // Supported DHCPD adapter ids, collected by testDHCPDProperties().
  private final static ArrayList<String> ADAPTER_IDS = new ArrayList<>();
  /**
   * Empty until testDHCPDProperties has run with DHCPD supported. This class only appends to the
   * list, so a second run adds the adapters again.
   */
  public static String[] getDhcpdAdapterIds()
  {
    // Returns a new array, so callers cannot change the list through it.
    return ADAPTER_IDS.toArray(new String[0]);
  }
//endregion

//region Generic Parameter Tests
  @Override
  public void testNullParameter()
  {
    // There are no requirements for parameter enforcement in DHCPD
  }

  @Override
  public void testTooLargeParameter()
  {
    // There are no upper limits in parameter length
  }
//endregion

//region Adapter Dependencies
  // OS name prefixes for DHCP providers
  private static final String EN = "en";
  /**
   * Prefixes used by getAdapterIdFromOsName to turn "dm" OS names into "en" adapter IDs.
   */
  private static final String DM = "dm";

  /**
   * Returns the adapter ID derived from an adapter OS name.
   * @param supportedAdapterOsName   The supported adapter OS name.
   * @return Returns the name with a "dm" prefix replaced by "en", or the name itself
   * otherwise or on NPSDK platforms.
   */
  @SuppressWarnings("StringBufferReplaceableByString")
  private static String getAdapterIdFromOsName(String supportedAdapterOsName)
  {
    // On NPSDK platforms the OS name is used as the adapter ID
    if(PlatformUtil.isNpsdkPlatform())
    {
      // The name is returned unchanged, so "dm0" stays "dm0" here.
      return supportedAdapterOsName;
    }

    String adapterId = supportedAdapterOsName;
    StringBuilder genAdapterId = new StringBuilder();

    // dm -> en
    if(supportedAdapterOsName.startsWith(DM))
    {
      // Only a leading "dm" is replaced: "dm0" becomes "en0" and "xdm0" stays as it is. The result
      // is trimmed, so "dm0 " also gives "en0".
      genAdapterId.append(EN).append(supportedAdapterOsName.substring(DM.length()));
      adapterId = genAdapterId.toString().trim();
    }

    return adapterId;
  }
//endregion

//region DHCPD Property Validation

  // Valid DHCPD providers
  public final static String DHCPD_PROVIDER_DHCPD = "dhcpd";
  /**
   * Compared case-sensitively with the provider property value.
   */
  public final static String DHCPD_PROVIDER_DNSMASQ = "dnsmasq";

  // DHCPD configuration
  private static String DHCPD_SUPPORTED;
  /**
   * These hold the raw values from the last testDHCPDProperties run; an unset property leaves
   * null.
   */
  private static String DHCPD_PROVIDER;
  private static String DHCPD_CONF_PATH;
  private static String DHCPD_LEASE_PATH;
  private static String DHCPD_ADAPTERS_LIST_PATH;
  private static String DHCPD_SUPPORTED_ADAPTERS;

  // DHCPD property keys
  public final static String DHCPD_SUPPORTED_PROPERTY = "niagara.dhcpd.supported";
  private final static String DHCPD_PROVIDER_PROPERTY = "niagara.dhcpd.provider";
  private final static String DHCPD_CONF_PATH_PROPERTY = "niagara.dhcpd.configurationFile";
  private final static String DHCPD_LEASE_PATH_PROPERTY = "niagara.dhcpd.leaseFile";
  private final static String DHCPD_ADAPTERS_LIST_PATH_PROPERTY = "niagara.dhcpd.adaptersEnabledFile";
  private final static String DHCPD_SUPPORTED_ADAPTERS_PROPERTY = "niagara.dhcpd.adaptersSupported";

  // WiFi configuration
  private final static String WIFI_SUPPORTED_PROPERTY = "niagara.wifi.supported";
  private final static String WIFI_ACCESS_POINT_ADAPTER_PROPERTY = "niagara.wifi.accessPointAdapter";

  /**
   * Reads an arbitrary system property using a privileged action for the purposes of testing.
   * @param key   The property key.
   * @return The value associated with the property key.
   */
  private static String readPropertyValue(String key)
  {
    // Returns null when the property is unset.
    return AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty(key, null));
  }

  /**
   * Maps the specified file path onto the niagara/ or niagara_user/ filesystem.
   * @param filePath The file path specified in the URL.
   * @return Returns the path with the niagara home replaced by "/niagara" or the niagara user home
   * replaced by "/niagara_user", or {@code filePath} unchanged if it is an absolute path under neither.
   * @throws IllegalArgumentException if the path is under neither home and does not start with '/'.
   */
  private static String makeRelativeFilePath(String filePath)
  {
    // If niagara.home is unset, startsWith(null) below throws NullPointerException. The same
    // happens when niagara.user.home is unset and the path is not under niagara.home.
    final String niagara_home = AccessController.doPrivileged(
      (PrivilegedAction<String>) () -> System.getProperty("niagara.home"));
    final String niagara_user_home = AccessController.doPrivileged(
      (PrivilegedAction<String>) () -> System.getProperty("niagara.user.home"));

    String transformedFilePath;

    // Make the path relative to the niagara/ or niagara_user/ filesystem
    if (filePath.startsWith(niagara_home))
    {
      // Niagara home is checked first, so a user home nested inside it maps to "/niagara". With
      // home "/opt/niagara", "/opt/niagara/etc/dhcpd.conf" becomes "/niagara/etc/dhcpd.conf".
      transformedFilePath = TextUtil.replace(filePath, niagara_home, "/niagara");
    }
    else if (filePath.startsWith(niagara_user_home))
    {
      transformedFilePath = TextUtil.replace(filePath, niagara_user_home, "/niagara_user");
    }
    else if (!filePath.isEmpty() && filePath.charAt(0) == '/')
    {
      // An absolute path under neither home comes back unchanged. Callers compare the result with
      // equals to detect that case and reject it.
      transformedFilePath = filePath;
    }
    else
    {
      // Empty and relative paths end up here. testDHCPDProperties does not catch this exception,
      // so such a configured path ends that test with it.
      throw new IllegalArgumentException("Unrecognized file path provided in URL '" + filePath + "'");
    }

    // Lastly perform a character replacement so it looks more URL-like.
    if (transformedFilePath.contains("\\"))
    {
      // As an example: e.g., "/niagara/station/myStation/file"
      transformedFilePath = TextUtil.replace(transformedFilePath, "\\", "/");
    }

    return transformedFilePath;
  }

  /**
   * This test validates the basic properties for the DHCPD configuration. If DHCPD is
   * supported, the presence of the DHCPD properties are validated and tested.
   */
  @SuppressWarnings("ImmediateCauseNotSet")
  public void testDHCPDProperties()
  {
    // Read the DHCP Server properties. If DHCPD is not supported, test setups do not
    // need to specify the server configuration file properties.
    DHCPD_SUPPORTED = DhcpdProviderTest.readPropertyValue(DHCPD_SUPPORTED_PROPERTY);
    // All values are stored in the static fields before the support check, so they are set even
    // when validation is skipped.
    DHCPD_PROVIDER = DhcpdProviderTest.readPropertyValue(DHCPD_PROVIDER_PROPERTY);
    DHCPD_CONF_PATH = DhcpdProviderTest.readPropertyValue(DHCPD_CONF_PATH_PROPERTY);
    DHCPD_LEASE_PATH = DhcpdProviderTest.readPropertyValue(DHCPD_LEASE_PATH_PROPERTY);
    DHCPD_ADAPTERS_LIST_PATH = DhcpdProviderTest.readPropertyValue(DHCPD_ADAPTERS_LIST_PATH_PROPERTY);
    DHCPD_SUPPORTED_ADAPTERS = DhcpdProviderTest.readPropertyValue(DHCPD_SUPPORTED_ADAPTERS_PROPERTY);

    // If the supported property is not set to true, the DHCP server is not considered supported.
    if(!Boolean.parseBoolean(DHCPD_SUPPORTED))
    {
      // parseBoolean treats null, or anything other than "true" in any letter case, as false, so
      // an unset property skips the whole validation.
      System.out.println();
      System.out.println("Skipping DHCPD property validation, DHCPD not supported");
      System.out.println();
      return;
    }

    // Emit the found settings
    System.out.println();
    System.out.println("DHCPD system properties for this platform:");
    System.out.println();
    System.out.println("  " + DHCPD_SUPPORTED_PROPERTY + " = " + DHCPD_SUPPORTED);
    System.out.println("  " + DHCPD_PROVIDER_PROPERTY + " = " + DHCPD_PROVIDER);
    System.out.println("  " + DHCPD_CONF_PATH_PROPERTY + " = " + DHCPD_CONF_PATH);
    System.out.println("  " + DHCPD_LEASE_PATH_PROPERTY + " = " + DHCPD_LEASE_PATH);
    System.out.println("  " + DHCPD_ADAPTERS_LIST_PATH_PROPERTY + " = " + DHCPD_ADAPTERS_LIST_PATH);
    System.out.println("  " + DHCPD_SUPPORTED_ADAPTERS_PROPERTY + " = " + DHCPD_SUPPORTED_ADAPTERS);
    System.out.println();

    //----------------------------------------------------------------------------------------------
    // DHCPD Provider Validation
    //----------------------------------------------------------------------------------------------

    // All properties must be declared if supporting DHCPD, enforce their presence
    verify(DHCPD_SUPPORTED != null,
      "All DHCPD properties must be defined if in use, found null value for '" + DHCPD_SUPPORTED_PROPERTY + "'");
    verify(DHCPD_PROVIDER != null,
      "All DHCPD properties must be defined if in use, found null value for '" + DHCPD_PROVIDER_PROPERTY + "'");
    verify(DHCPD_CONF_PATH != null,
      "All DHCPD properties must be defined if in use, found null value for '" + DHCPD_CONF_PATH_PROPERTY + "'");
    verify(DHCPD_LEASE_PATH != null,
      "All DHCPD properties must be defined if in use, found null value for '" + DHCPD_LEASE_PATH_PROPERTY + "'");
    verify(DHCPD_ADAPTERS_LIST_PATH != null,
      "All DHCPD properties must be defined if in use, found null value for '" + DHCPD_ADAPTERS_LIST_PATH_PROPERTY + "'");
    verify(DHCPD_SUPPORTED_ADAPTERS != null,
      "All DHCPD properties must be defined if in use, found null value for '" + DHCPD_SUPPORTED_ADAPTERS_PROPERTY + "'");

    // The provider must be either 'dhcpd' or 'dnsmasq'.
    if (!DHCPD_PROVIDER.equals(DhcpdProviderTest.DHCPD_PROVIDER_DHCPD)
      && !DHCPD_PROVIDER.equals(DhcpdProviderTest.DHCPD_PROVIDER_DNSMASQ))
    {
      // Matching is case-sensitive, so "DnsMasq" or "DHCPD" is rejected.
      verify(false, "unrecognized DHCPD provider '" + DHCPD_PROVIDER + "'");
    }

    //----------------------------------------------------------------------------------------------
    // DHCPD Configuration File Validation
    //----------------------------------------------------------------------------------------------

    // The configuration file must reside under a Niagara path.
    verify(!makeRelativeFilePath(DHCPD_CONF_PATH).equals(DHCPD_CONF_PATH),
      "configuration file path is not relative to any niagara path");

    // On NPSDK platforms the lease file must also reside under a Niagara path.
    if(PlatformUtil.isNpsdkPlatform())
    {
      // On other platforms the lease file may lie anywhere.
      verify(!makeRelativeFilePath(DhcpdProviderTest.DHCPD_LEASE_PATH).equals(DhcpdProviderTest.DHCPD_LEASE_PATH),
        "lease file path is not relative to any niagara path");
    }

    // The adapter list file must reside under a Niagara path.
    verify(!makeRelativeFilePath(DHCPD_ADAPTERS_LIST_PATH).equals(DHCPD_ADAPTERS_LIST_PATH),
      "adapter list path is not relative to any niagara path");

    // Check that the configuration file can be read.
    System.out.println("Checking File I/O access for DHCPD configuration file at '" + DHCPD_CONF_PATH + "'...");
    File dhcpdConfigurationFile = new File(DHCPD_CONF_PATH);

    // If the configuration file exists, attempt to read from it. Otherwise, we need to check
    // the accompanying parent directory because the file doesn't exist yet.
    if(dhcpdConfigurationFile.exists())
    {
      try
      {
        // An empty file also passes, since readLine then returns null without error.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
          Files.newInputStream(dhcpdConfigurationFile.toPath()), StandardCharsets.UTF_8)))
        {
          // Reading a single line is enough to confirm read access
          reader.readLine();
        }
      }
      catch (Exception exception)
      {
        verify(false, "Failed to read DHCPD configuration file with exception '" + exception + "', need read access");
      }
    }
    else
    {
      File dhcpdConfigurationFileParent = dhcpdConfigurationFile.getParentFile();
      if(!dhcpdConfigurationFileParent.exists())
      {
        // mkdirs makes every missing level, so each is removed again up to the nearest existing ancestor
        File existingAncestor = dhcpdConfigurationFileParent.getParentFile();
        // This walk must run before mkdirs, because afterwards every level exists and the original
        // ancestor could no longer be found.
        while(!existingAncestor.exists())
        {
          existingAncestor = existingAncestor.getParentFile();
        }
        if(!dhcpdConfigurationFileParent.mkdirs())
        {
          verify(false, "Failed to create the DHCPD configuration parent directory, need read/write access to directory");
        }
        // Removes the levels mkdirs just made, deepest first, stopping at the ancestor found
        // above. For /niagara/etc/dhcp/dhcpd.conf with only /niagara present, mkdirs makes
        // /niagara/etc and /niagara/etc/dhcp, and this loop deletes dhcp and then etc.
        for(File dir = dhcpdConfigurationFileParent; !dir.equals(existingAncestor); dir = dir.getParentFile())
        {
          // File.delete fails on a non-empty directory, so anything else created in these
          // directories meanwhile makes this check fail.
          if(!dir.delete())
          {
            verify(false, "Failed to delete the DHCPD configuration parent directory, need read/write access to directory");
          }
        }
      }
      else
      {
        // When the parent exists, only write permission is checked; no file is created.
        verify(dhcpdConfigurationFileParent.canWrite(), "No write access to the DHCPD configuration parent directory, need read/write access to directory");
      }
    }

    // Obtain the TCP/IP adapter list; each supported adapter other than the Wi-Fi
    // access point adapter must appear in it.
    String[] tcpIpAdapterIds = TcpIpProviderTest.getTcpIpAdapterIds();
    // This only warns. With an empty TCP/IP list, every adapter not handled by Wi-Fi fails the
    // match below.
    if(tcpIpAdapterIds.length == 0 && !PlatformProviderAPITestRunner.testList.isEmpty())
    {
      System.err.println("WARNING: TCP/IP Provider Test indicates empty TCP/IP adapter list - " +
        "did you include TcpIpProviderTest in run list?");
    }

    // If Wi-Fi is supported, the access point adapter is excluded from the TCP/IP check.
    String wifiSupported = DhcpdProviderTest.readPropertyValue(WIFI_SUPPORTED_PROPERTY);

    // Holds at most the single access point adapter, matched below by exact name.
    Set<String> wifiAdapters = new HashSet<>();
    if(Boolean.parseBoolean(wifiSupported))
    {
      String wifiAccessPointAdapter = DhcpdProviderTest.readPropertyValue(WIFI_ACCESS_POINT_ADAPTER_PROPERTY);

      if(wifiAccessPointAdapter != null)
      {
        wifiAdapters.add(wifiAccessPointAdapter);
      }
    }

    // For each supported DHCP adapter, make sure they all are valid entries.
    String[] supportedAdaptersArray = TextUtil.splitAndTrim(DHCPD_SUPPORTED_ADAPTERS, ',');
    for(String supportedAdapterOsName : supportedAdaptersArray)
    {
      System.out.println("Confirming declared supported adapter '" + supportedAdapterOsName + "' is a valid DHCPD adapter...");

      // The adapter is recorded right after this check whether or not this check or the TCP/IP
      // match passes, so getDhcpdAdapterIds returns it either way.
      verify(!supportedAdapterOsName.trim().isEmpty(),
        "Invalid empty adapter '" + supportedAdapterOsName + "' specified in adapter list '" + DHCPD_SUPPORTED_ADAPTERS + "'");

      // Record this adapter for later tests
      DhcpdProviderTest.ADAPTER_IDS.add(supportedAdapterOsName);

      // Adapters not managed by Wi-Fi must reside in the TCP/IP adapter list.
      if(!wifiAdapters.contains(supportedAdapterOsName))
      {
        boolean foundTcpAdapter = false;

        // Make sure the adapter appears in the TCP/IP adapter list, either directly
        // or through its derived adapter ID
        for(String tcpIpProviderAdapterId : tcpIpAdapterIds)
        {
          // A name matches directly or through its derived ID. For example, OS name "dm0" matches
          // TCP/IP adapter "en0".
          if(supportedAdapterOsName.equals(tcpIpProviderAdapterId) ||
            getAdapterIdFromOsName(supportedAdapterOsName).equals(tcpIpProviderAdapterId))
          {
            foundTcpAdapter = true;
            break;
          }
        }

        verify(foundTcpAdapter, "Failed to find the DHCP server adapter '" + supportedAdapterOsName
          + "' in TCP/IP settings adapter list " + Arrays.toString(tcpIpAdapterIds) + ", adapter *must*"
          + " be in list returned by getNetworkSettingsXML");
      }
      else
      {
        System.out.println("NOTE: Skipping get tests for adapter '" + supportedAdapterOsName + "', " +
          "settings managed by Wi-Fi");
      }
    }

    System.out.println();
  }
  //endregion

}
