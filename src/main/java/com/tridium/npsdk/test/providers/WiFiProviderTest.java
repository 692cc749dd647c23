package com.tridium.npsdk.test.providers;

import com.tridium.npsdk.test.PlatformProviderAPITestRunner;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

import javax.baja.nre.util.TextUtil;

/**
 * This class validates the Wi-Fi system properties declared by a platform.
 * The following tests are present:
 *
 * <pre>
 * 1. testWiFiProperties:
 *     Reads the following Wi-Fi system properties. If niagara.wifi.supported is not true,
 *     validation is skipped; otherwise every property must be defined.
 *       1. [niagara.wifi.supported] (Boolean): true if the platform supports Wi-Fi.
 *       2. [niagara.wifi.readonly] (Boolean)
 *       3. [niagara.wifi.requiresReboot] (Boolean)
 *       4. [niagara.wifi.switchType] (String): must be "software" or "hardware".
 *       5. [niagara.wifi.clientAdapter] (String): must *not* be in the TCP/IP adapter list.
 *       6. [niagara.wifi.accessPointAdapter] (String): must *not* be in the TCP/IP adapter
 *          list and must be in the DHCPD adapter list (see DhcpdProviderTest).
 *       7. [niagara.wifi.configurationPropertiesFile] (String)
 *       8. [niagara.wifi.configurationStatusFile] (String)
 *       9. [niagara.wifi.channelConfigurationFile] (String)
 *      10. [niagara.wifi.clientConfigurationFile] (String)
 *      11. [niagara.wifi.accessPointConfigurationFile] (String)
 *      12. [niagara.wifi.allowListFile] (String)
 *          Properties 7 to 12 must be file paths under niagara.home or niagara.user.home.
 *      13. [niagara.wifi.wpaCliFile] (String): an existing executable wpa_cli file.
 *      14. [niagara.wifi.hostapdCliFile] (String): an existing executable hostapd_cli file.
 * </pre>
 */
public class WiFiProviderTest extends PlatformProviderTest
{
  // platform properties **************************************
  private static String WIFI_SUPPORTED;
  /**
   * These fields are static and are overwritten each time testWiFiProperties runs.
   */
  private static String WIFI_READONLY;
  private static String WIFI_REQUIRES_REBOOT;
  private static String WIFI_SWITCH_TYPE;
  private static String WIFI_CLIENT_ADAPTER;
  private static String WIFI_ACCESS_POINT_ADAPTER;
  private static String WIFI_CONFIGURATION_PROPERTIES_FILE;
  private static String WIFI_CONFIGURATION_STATUS_FILE;
  private static String WIFI_CHANNEL_CONFIGURATION_FILE;
  private static String WIFI_CLIENT_CONFIGURATION_FILE;
  private static String WIFI_ACCESS_POINT_CONFIGURATION_FILE;
  private static String WIFI_ALLOW_LIST_FILE;
  private static String WIFI_WPA_CLI_FILE;
  private static String WIFI_HOSTAPD_CLI_FILE;

  // platform property keys ***********************************
  private static final String WIFI_SUPPORTED_PROPERTY =
      "niagara.wifi.supported";
  private static final String WIFI_READONLY_PROPERTY =
      "niagara.wifi.readonly";
  private static final String WIFI_REQUIRES_REBOOT_PROPERTY =
      "niagara.wifi.requiresReboot";
  private static final String WIFI_SWITCH_TYPE_PROPERTY =
      "niagara.wifi.switchType";
  private static final String WIFI_CLIENT_ADAPTER_PROPERTY =
      "niagara.wifi.clientAdapter";
  private static final String WIFI_ACCESS_POINT_ADAPTER_PROPERTY =
      "niagara.wifi.accessPointAdapter";
  private static final String WIFI_CONFIGURATION_PROPERTIES_FILE_PROPERTY =
      "niagara.wifi.configurationPropertiesFile";
  private static final String WIFI_CONFIGURATION_STATUS_FILE_PROPERTY =
      "niagara.wifi.configurationStatusFile";
  private static final String WIFI_CHANNEL_CONFIGURATION_FILE_PROPERTY =
      "niagara.wifi.channelConfigurationFile";
  private static final String WIFI_CLIENT_CONFIGURATION_FILE_PROPERTY =
      "niagara.wifi.clientConfigurationFile";
  private static final String WIFI_ACCESS_POINT_CONFIGURATION_FILE_PROPERTY =
      "niagara.wifi.accessPointConfigurationFile";
  private static final String WIFI_ALLOW_LIST_FILE_PROPERTY =
      "niagara.wifi.allowListFile";
  private static final String WIFI_WPA_CLI_FILE_PROPERTY =
      "niagara.wifi.wpaCliFile";
  private static final String WIFI_HOSTAPD_CLI_FILE_PROPERTY =
      "niagara.wifi.hostapdCliFile";

  //----------------------------------------------------------------------------------------
  // Must Override Methods
  //----------------------------------------------------------------------------------------

  @Override
  public void testNullParameter()
  {
    // not needed for Wi-Fi validation
  }

  @Override
  public void testTooLargeParameter()
  {
    // not needed for Wi-Fi validation
  }

  //----------------------------------------------------------------------------------------
  // Tests
  //----------------------------------------------------------------------------------------

  /**
   * <p>
   * Reads the Wi-Fi system properties and, if Wi-Fi is supported, validates their values
   * and checks the declared adapters against the TCP/IP and DHCPD adapter lists.
   * </p>
   */
  public void testWiFiProperties()
  {
    // read the Wi-Fi system properties
    WIFI_SUPPORTED = readPropertyValue(WIFI_SUPPORTED_PROPERTY);
    // Each value is null when the property is not set.
    WIFI_READONLY = readPropertyValue(WIFI_READONLY_PROPERTY);
    WIFI_REQUIRES_REBOOT = readPropertyValue(WIFI_REQUIRES_REBOOT_PROPERTY);
    WIFI_SWITCH_TYPE = readPropertyValue(WIFI_SWITCH_TYPE_PROPERTY);
    WIFI_CLIENT_ADAPTER = readPropertyValue(WIFI_CLIENT_ADAPTER_PROPERTY);
    WIFI_ACCESS_POINT_ADAPTER = readPropertyValue(WIFI_ACCESS_POINT_ADAPTER_PROPERTY);
    WIFI_CONFIGURATION_PROPERTIES_FILE = readPropertyValue(WIFI_CONFIGURATION_PROPERTIES_FILE_PROPERTY);
    WIFI_CONFIGURATION_STATUS_FILE = readPropertyValue(WIFI_CONFIGURATION_STATUS_FILE_PROPERTY);
    WIFI_CHANNEL_CONFIGURATION_FILE = readPropertyValue(WIFI_CHANNEL_CONFIGURATION_FILE_PROPERTY);
    WIFI_CLIENT_CONFIGURATION_FILE = readPropertyValue(WIFI_CLIENT_CONFIGURATION_FILE_PROPERTY);
    WIFI_ACCESS_POINT_CONFIGURATION_FILE = readPropertyValue(WIFI_ACCESS_POINT_CONFIGURATION_FILE_PROPERTY);
    WIFI_ALLOW_LIST_FILE = readPropertyValue(WIFI_ALLOW_LIST_FILE_PROPERTY);
    WIFI_WPA_CLI_FILE = readPropertyValue(WIFI_WPA_CLI_FILE_PROPERTY);
    WIFI_HOSTAPD_CLI_FILE = readPropertyValue(WIFI_HOSTAPD_CLI_FILE_PROPERTY);

    // parseBoolean is true only for "true", ignoring case. A null or any other value skips all the
    // checks below.
    if (!Boolean.parseBoolean(WIFI_SUPPORTED))
    {
      System.out.println();
      System.out.println("Skipping Wi-Fi property validation, Wi-Fi not supported");
      System.out.println();
      return;
    }

    System.out.println();
    System.out.println("Wi-Fi system properties for this platform:");
    System.out.println();
    System.out.println("  " + WIFI_SUPPORTED_PROPERTY + " = " + WIFI_SUPPORTED);
    System.out.println("  " + WIFI_READONLY_PROPERTY + " = " + WIFI_READONLY);
    System.out.println("  " + WIFI_REQUIRES_REBOOT_PROPERTY + " = " + WIFI_REQUIRES_REBOOT);
    System.out.println("  " + WIFI_SWITCH_TYPE_PROPERTY + " = " + WIFI_SWITCH_TYPE);
    System.out.println("  " + WIFI_CLIENT_ADAPTER_PROPERTY + " = " + WIFI_CLIENT_ADAPTER);
    System.out.println("  " + WIFI_ACCESS_POINT_ADAPTER_PROPERTY + " = " + WIFI_ACCESS_POINT_ADAPTER);
    System.out.println("  " + WIFI_CONFIGURATION_PROPERTIES_FILE_PROPERTY + " = " + WIFI_CONFIGURATION_PROPERTIES_FILE);
    System.out.println("  " + WIFI_CONFIGURATION_STATUS_FILE_PROPERTY + " = " + WIFI_CONFIGURATION_STATUS_FILE);
    System.out.println("  " + WIFI_CHANNEL_CONFIGURATION_FILE_PROPERTY + " = " + WIFI_CHANNEL_CONFIGURATION_FILE);
    System.out.println("  " + WIFI_CLIENT_CONFIGURATION_FILE_PROPERTY + " = " + WIFI_CLIENT_CONFIGURATION_FILE);
    System.out.println("  " + WIFI_ACCESS_POINT_CONFIGURATION_FILE_PROPERTY + " = " + WIFI_ACCESS_POINT_CONFIGURATION_FILE);
    System.out.println("  " + WIFI_ALLOW_LIST_FILE_PROPERTY + " = " + WIFI_ALLOW_LIST_FILE);
    System.out.println("  " + WIFI_WPA_CLI_FILE_PROPERTY + " = " + WIFI_WPA_CLI_FILE);
    System.out.println("  " + WIFI_HOSTAPD_CLI_FILE_PROPERTY + " = " + WIFI_HOSTAPD_CLI_FILE);
    System.out.println();

    // Verify all Wi-Fi property values are non-null values
    verify(WIFI_SUPPORTED != null, "All Wi-Fi properties must be defined if in use, found null value for '" +
        WIFI_SUPPORTED_PROPERTY + "'");
    verify(WIFI_READONLY != null, "All Wi-Fi properties must be defined if in use, found null value for '" +
        WIFI_READONLY_PROPERTY + "'");
    verify(WIFI_REQUIRES_REBOOT != null, "All Wi-Fi properties must be defined if in use, found null value for '" +
        WIFI_REQUIRES_REBOOT_PROPERTY + "'");
    verify(WIFI_SWITCH_TYPE != null, "All Wi-Fi properties must be defined if in use, found null value for '" +
        WIFI_SWITCH_TYPE_PROPERTY + "'");
    verify(WIFI_CLIENT_ADAPTER != null, "All Wi-Fi properties must be defined if in use, found null value for '" +
        WIFI_CLIENT_ADAPTER_PROPERTY + "'");
    verify(WIFI_ACCESS_POINT_ADAPTER != null, "All Wi-Fi properties must be defined if in use, found null value for '" +
        WIFI_ACCESS_POINT_ADAPTER_PROPERTY + "'");
    verify(WIFI_CONFIGURATION_PROPERTIES_FILE != null, "All Wi-Fi properties must be defined if in use, found null value for '" +
        WIFI_CONFIGURATION_PROPERTIES_FILE_PROPERTY + "'");
    verify(WIFI_CONFIGURATION_STATUS_FILE != null, "All Wi-Fi properties must be defined if in use, found null value for '" +
        WIFI_CONFIGURATION_STATUS_FILE_PROPERTY + "'");
    verify(WIFI_CHANNEL_CONFIGURATION_FILE != null, "All Wi-Fi properties must be defined if in use, found null value for '" +
        WIFI_CHANNEL_CONFIGURATION_FILE_PROPERTY + "'");
    verify(WIFI_CLIENT_CONFIGURATION_FILE != null, "All Wi-Fi properties must be defined if in use, found null value for '" +
        WIFI_CLIENT_CONFIGURATION_FILE_PROPERTY + "'");
    verify(WIFI_ACCESS_POINT_CONFIGURATION_FILE != null, "All Wi-Fi properties must be defined if in use, found null value for '" +
        WIFI_ACCESS_POINT_CONFIGURATION_FILE_PROPERTY + "'");
    verify(WIFI_ALLOW_LIST_FILE != null, "All Wi-Fi properties must be defined if in use, found null value for '" +
            WIFI_ALLOW_LIST_FILE_PROPERTY + "'");
    verify(WIFI_WPA_CLI_FILE != null, "All Wi-Fi properties must be defined if in use, found null value for '" +
        WIFI_WPA_CLI_FILE_PROPERTY + "'");
    verify(WIFI_HOSTAPD_CLI_FILE != null, "All Wi-Fi properties must be defined if in use, found null value for '" +
        WIFI_HOSTAPD_CLI_FILE_PROPERTY + "'");

    // verify the switch type is an expected value
    verify("software".equals(WIFI_SWITCH_TYPE) || "hardware".equals(WIFI_SWITCH_TYPE),
        "unrecognized switch type");

    // verify file paths are relative to niagara
    verify(!makeRelativeFilePath(WIFI_CONFIGURATION_PROPERTIES_FILE).equals(WIFI_CONFIGURATION_PROPERTIES_FILE),
        "configuration properties file path is not relative to any niagara path");
    // makeRelativeFilePath returns the same string only for an absolute path outside niagara.home
    // and niagara.user.home, so "not equal" means the path sits under one of them. For example,
    // with niagara.home "/opt/niagara", "/opt/niagara/etc/wifi.properties" becomes
    // "/niagara/etc/wifi.properties" and passes. A relative path throws IllegalArgumentException
    // from makeRelativeFilePath instead of failing the verify.
    verify(!makeRelativeFilePath(WIFI_CONFIGURATION_STATUS_FILE).equals(WIFI_CONFIGURATION_STATUS_FILE),
        "configuration status file path is not relative to any niagara path");
    verify(!makeRelativeFilePath(WIFI_CHANNEL_CONFIGURATION_FILE).equals(WIFI_CHANNEL_CONFIGURATION_FILE),
        "channel configuration file path is not relative to any niagara path");
    verify(!makeRelativeFilePath(WIFI_CLIENT_CONFIGURATION_FILE).equals(WIFI_CLIENT_CONFIGURATION_FILE),
        "client configuration file path is not relative to any niagara path");
    verify(!makeRelativeFilePath(WIFI_ACCESS_POINT_CONFIGURATION_FILE).equals(WIFI_ACCESS_POINT_CONFIGURATION_FILE),
        "access point configuration file path is not relative to any niagara path");
    verify(!makeRelativeFilePath(WIFI_ALLOW_LIST_FILE).equals(WIFI_ALLOW_LIST_FILE),
        "access point allow list path is not relative to any niagara path");

    // verify cli file paths exist and are executable
    File wpaCliFile = new File(WIFI_WPA_CLI_FILE);
    // exists and canExecute are checked against the file system of the JVM running the test.
    verify(wpaCliFile.exists(), "wpa_cli file path does not exist");
    verify(wpaCliFile.canExecute(), "wpa_cli file path is not executable");
    File hostapdCliFile = new File(WIFI_HOSTAPD_CLI_FILE);
    verify(hostapdCliFile.exists(), "hostapd_cli file path does not exist");
    verify(hostapdCliFile.canExecute(), "hostapd_cli file path is not executable");

    // check the Wi-Fi adapters against the TCP/IP and DHCPD adapter lists
    {
      // get the adapters found by the TCP/IP provider test
      String[] tcpIpAdapterIds = TcpIpProviderTest.getTcpIpAdapterIds();
      // The TCP/IP list comes from static state filled by TcpIpProviderTest, so that test must run
      // earlier in the same run. An empty list only warns, and the "not in list" check below then
      // passes for every adapter. The warning is printed only when the runner's testList is not
      // empty.
      if (tcpIpAdapterIds.length == 0 && !PlatformProviderAPITestRunner.testList.isEmpty())
      {
        System.err.println("WARNING: TCP/IP Provider Test indicates empty TCP/IP adapter list - did you include TcpIpProviderTest in run list?");
      }

      // check each declared Wi-Fi adapter
      String[] supportedAdaptersArray = new String[] { WIFI_CLIENT_ADAPTER, WIFI_ACCESS_POINT_ADAPTER };
      // Both the client and the access point adapter must be absent from the TCP/IP list.
      for (String supportedAdapterOsName : supportedAdaptersArray)
      {
        System.out.println("Confirming declared supported adapter '" + supportedAdapterOsName + "' is a valid Wi-Fi adapter...");

        // make sure each adapter field is populated
        verify(!supportedAdapterOsName.trim().isEmpty(),
            "Invalid empty adapter '" + supportedAdapterOsName + "' specified in adapter list " +
                Arrays.toString(supportedAdaptersArray));

        // the Wi-Fi adapter must not be in the TCP/IP adapter list
        boolean foundTcpAdapter = false;
        // Names must match exactly, including case.
        for (String tcpIpProviderAdapterId : tcpIpAdapterIds)
        {
          if (supportedAdapterOsName.equals(tcpIpProviderAdapterId))
          {
            foundTcpAdapter = true;
            break;
          }
        }
        verify(!foundTcpAdapter, "Found the Wi-Fi adapter '" + supportedAdapterOsName +
            "' in TCP/IP settings adapter list " + Arrays.toString(tcpIpAdapterIds) +
            ", adapter *must not* be in list returned by getNetworkSettingsXML");
      }

      // get the adapters found by the DHCPD provider test
      String[] dhcpdAdapterIds = DhcpdProviderTest.getDhcpdAdapterIds();
      // Unlike the TCP/IP case, an empty DHCPD list makes the check below fail, because the access
      // point adapter must be found in it.
      if (dhcpdAdapterIds.length == 0 && !PlatformProviderAPITestRunner.testList.isEmpty())
      {
        System.err.println("WARNING: DHCPD Provider Test indicates empty DHCPD adapter list - did you include DhcpdProviderTest in run list?");
      }

      // verify the Wi-Fi access point adapter is found as a dhcpd adapter name
      boolean foundDhcpdAdapter = false;
      for (String dhcpdProviderAdapterName : dhcpdAdapterIds)
      {
        // Only the access point adapter has to be a DHCPD adapter. The client adapter is not
        // looked up here.
        if (WIFI_ACCESS_POINT_ADAPTER.equals(dhcpdProviderAdapterName))
        {
          foundDhcpdAdapter = true;
          break;
        }
      }
      verify(foundDhcpdAdapter, "Failed to find the Wi-Fi host access point adapter '" +
        WIFI_ACCESS_POINT_ADAPTER + "' in DHCPD settings adapter list " +
        Arrays.toString(dhcpdAdapterIds) + ", adapter *must* be a DHCPD adapter");
    }

    // space out the test results
    System.out.println();
  }

  //----------------------------------------------------------------------------------------
  // Private Methods
  //----------------------------------------------------------------------------------------

  // reads a system property in a privileged block, null if not set
  private static String readPropertyValue(final String key)
  {
    // doPrivileged lets the property read use this class's permissions, whatever the callers'
    // permissions are.
    return AccessController.doPrivileged(new PrivilegedAction<String>()
    {
      @Override
      public String run()
      {
        return System.getProperty(key, null);
      }
    });
  }

  // replaces a leading niagara.home or niagara.user.home in the file path with "/niagara" or
  // "/niagara_user"; other absolute paths are returned unchanged, anything else is rejected
  private static String makeRelativeFilePath(final String filePath)
  {
    // Both home properties are read again on every call.
    String niagara_home = AccessController.doPrivileged(new PrivilegedAction<String>()
    {
      @Override
      public String run()
      {
        return System.getProperty("niagara.home");
      }
    });
    String niagara_user_home = AccessController.doPrivileged(new PrivilegedAction<String>()
    {
      @Override
      public String run()
      {
        return System.getProperty("niagara.user.home");
      }
    }
    );

    String transformedFilePath;

    // niagara.home and niagara.user.home must both be set, because String.startsWith throws
    // NullPointerException on a null argument. niagara.home is tested first, so a path under both
    // homes is mapped to "/niagara".
    if (filePath.startsWith(niagara_home))
    {
      transformedFilePath = TextUtil.replace(filePath, niagara_home, "/niagara");
    }
    else if (filePath.startsWith(niagara_user_home))
    {
      transformedFilePath = TextUtil.replace(filePath, niagara_user_home, "/niagara_user");
    }
    // other absolute paths are kept as they are
    else if (!filePath.isEmpty() && filePath.charAt(0) == '/')
    {
      // Returning the input unchanged is what makes the caller's inequality check fail for such
      // paths.
      transformedFilePath = filePath;
    }
    else
    {
      // An empty or relative path ends up here.
      throw new IllegalArgumentException("Unrecognized file path provided in URL '" + filePath + "'");
    }

    // replace any backslash characters with a forward slash
    if (transformedFilePath.contains("\\"))
    {
      // Backslashes are converted after the prefix replacement, so the home prefixes must match
      // the path exactly as given.
      transformedFilePath = TextUtil.replace(transformedFilePath, "\\", "/");
    }

    return transformedFilePath;
  }
}
