/*
 * Checks that a platform's declared IEEE 802.1X system properties are present and well formed, and
 * that the test process has the file access they imply. testIEEE8021XProperties reads six
 * properties into static fields and stops early unless support is declared. It then checks the
 * values for null, for the count of %s placeholders and for paths rooted under niagara.home or
 * niagara.user.home. Next it probes the PKI directory, and for each declared adapter it matches
 * the name against TcpIpProviderTest's adapter IDs and probes that adapter's configuration and
 * status files. It deletes the directories and files the probes create.
 */
package com.tridium.npsdk.test.providers;

import com.tridium.npsdk.test.PlatformProviderAPITestRunner;
import com.tridium.nre.platform.PlatformUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

import javax.baja.nre.util.TextUtil;

/**
 * Both parameter hooks inherited from PlatformProviderTest are overridden with empty bodies, so
 * all 802.1X checking happens in testIEEE8021XProperties.
 */
public class IEEE8021XProviderTest extends PlatformProviderTest
{
  // On platform, adapter IDs use the 'en' prefix, so an OS name such as 'dm0' is mapped to 'en0'
  // in getAdapterIdFromOsName
  private static final String EN = "en";
  /**
   * Prefix that getAdapterIdFromOsName swaps for EN, and only when running on a Tridium platform.
   */
  private static final String DM = "dm";
  /**
   * These static fields hold the values from the latest run of testIEEE8021XProperties. Each is
   * null before that run, or when its property is unset.
   */
  private static String IEEE8021X_SUPPORTED;
  private static String IEEE8021X_READONLY;
  private static String IEEE8021X_CONF_FILE_PATTERN;
  private static String IEEE8021X_STATUS_FILE_PATTERN;
  private static String IEEE8021X_SUPPORTED_ADAPTERS;
  private static String IEEE8021X_PKI_CERTIFICATES_DIRECTORY;

  /**
   * Public key for the support flag; the other five property keys are private to this class.
   */
  public static final String IEEE8021X_SUPPORTED_PROPERTY = "niagara.ieee8021x.supported";
  private static final String IEEE8021X_READONLY_PROPERTY = "niagara.ieee8021x.readonly";
  private static final String IEEE8021X_SUPPORTED_ADAPTERS_PROPERTY = "niagara.ieee8021x.adaptersSupported";
  private static final String IEEE8021X_CONF_FILE_PATTERN_PROPERTY = "niagara.ieee8021x.configurationFilePattern";
  private static final String IEEE8021X_STATUS_FILE_PATTERN_PROPERTY = "niagara.ieee8021x.statusFilePattern";
  private static final String IEEE8021X_PKI_CERTIFICATES_DIRECTORY_PROPERTY = "niagara.ieee8021x.pkiCertificatesDirectory";


  /**
   * Empty, so no null-parameter case runs for this provider.
   */
  @Override
  public void testNullParameter()
  {

  }

  /**
   * Empty, so no oversized-parameter case runs for this provider.
   */
  @Override
  public void testTooLargeParameter()
  {

  }

  /**
   * The steps run in this order: read all properties, return early if unsupported, validate the
   * values, probe the PKI directory, then run per-adapter checks that need TcpIpProviderTest's
   * adapter IDs.
   */
  public void testIEEE8021XProperties()
  {
    // Perform some simple validation of the discoverable IEEE 802.1X properties to check for null or completely broken values
    IEEE8021X_SUPPORTED = readPropertyValue(IEEE8021X_SUPPORTED_PROPERTY);
    IEEE8021X_READONLY = readPropertyValue(IEEE8021X_READONLY_PROPERTY);
    IEEE8021X_SUPPORTED_ADAPTERS = readPropertyValue(IEEE8021X_SUPPORTED_ADAPTERS_PROPERTY);
    IEEE8021X_CONF_FILE_PATTERN = readPropertyValue(IEEE8021X_CONF_FILE_PATTERN_PROPERTY);
    IEEE8021X_STATUS_FILE_PATTERN = readPropertyValue(IEEE8021X_STATUS_FILE_PATTERN_PROPERTY);
    IEEE8021X_PKI_CERTIFICATES_DIRECTORY = readPropertyValue(IEEE8021X_PKI_CERTIFICATES_DIRECTORY_PROPERTY);

    // If not supported, skip the rest of the test
    if (!Boolean.parseBoolean(IEEE8021X_SUPPORTED))
    {
      // This branch also runs when the property is missing, because Boolean.parseBoolean(null) is
      // false. The other five values then go unchecked.
      System.out.println();
      System.out.println("Skipping 802.1X property validation, IEEE 802.1X not supported");
      System.out.println();
      return;
    }

    System.out.println();
    System.out.println("IEEE 802.1X system properties for this platform:");
    System.out.println();
    System.out.println("  " + IEEE8021X_SUPPORTED_PROPERTY + " = " + IEEE8021X_SUPPORTED);
    System.out.println("  " + IEEE8021X_READONLY_PROPERTY + " = " + IEEE8021X_READONLY);
    System.out.println("  " + IEEE8021X_SUPPORTED_ADAPTERS_PROPERTY + " = " + IEEE8021X_SUPPORTED_ADAPTERS);
    System.out.println("  " + IEEE8021X_CONF_FILE_PATTERN_PROPERTY + " = " + IEEE8021X_CONF_FILE_PATTERN);
    System.out.println("  " + IEEE8021X_STATUS_FILE_PATTERN_PROPERTY + " = " + IEEE8021X_STATUS_FILE_PATTERN);
    System.out.println("  " + IEEE8021X_PKI_CERTIFICATES_DIRECTORY_PROPERTY + " = " + IEEE8021X_PKI_CERTIFICATES_DIRECTORY);
    System.out.println();

    verify(IEEE8021X_SUPPORTED != null, "All 802.1X properties must be defined if in use, found null value for '" + IEEE8021X_SUPPORTED_PROPERTY + "'");
    verify(IEEE8021X_READONLY != null, "All 802.1X properties must be defined if in use, found null value for '" + IEEE8021X_READONLY_PROPERTY + "'");
    verify(IEEE8021X_SUPPORTED_ADAPTERS != null, "All 802.1X properties must be defined if in use, found null value for '" + IEEE8021X_SUPPORTED_ADAPTERS_PROPERTY + "'");
    verify(IEEE8021X_CONF_FILE_PATTERN != null, "All 802.1X properties must be defined if in use, found null value for '" + IEEE8021X_CONF_FILE_PATTERN_PROPERTY + "'");
    verify(IEEE8021X_STATUS_FILE_PATTERN != null, "All 802.1X properties must be defined if in use, found null value for '" + IEEE8021X_STATUS_FILE_PATTERN_PROPERTY + "'");
    verify(IEEE8021X_PKI_CERTIFICATES_DIRECTORY != null, "All 802.1X properties must be defined if in use, found null value for '" + IEEE8021X_PKI_CERTIFICATES_DIRECTORY_PROPERTY + "'");

    // The PKI directory is used as a fixed path, while both file patterns are passed to
    // String.format with the adapter name later.
    verify(!IEEE8021X_PKI_CERTIFICATES_DIRECTORY.contains("%s"), IEEE8021X_PKI_CERTIFICATES_DIRECTORY + " should not contain %s replacement patterns");
    // indexOf equals lastIndexOf only when there is one %s. For example, "/x/%s.conf" gives 3 and
    // 3, while "/x/%s/%s.conf" gives 3 and 6.
    verify(IEEE8021X_CONF_FILE_PATTERN.contains("%s") && IEEE8021X_CONF_FILE_PATTERN.indexOf("%s") == IEEE8021X_CONF_FILE_PATTERN.lastIndexOf("%s"), "Property value " + IEEE8021X_CONF_FILE_PATTERN + " should contain exactly one %s replacement pattern");
    verify(IEEE8021X_STATUS_FILE_PATTERN.contains("%s") && IEEE8021X_STATUS_FILE_PATTERN.indexOf("%s") == IEEE8021X_STATUS_FILE_PATTERN.lastIndexOf("%s"), "Property value " + IEEE8021X_STATUS_FILE_PATTERN + " should contain exactly one %s replacement pattern");

    //
    // ensure none of the properties are absolute paths that are not relative to any niagara path
    //
    verify(!makeRelativeFilePath(IEEE8021X_PKI_CERTIFICATES_DIRECTORY).equals(IEEE8021X_PKI_CERTIFICATES_DIRECTORY),
      "pki root directory is not relative to any niagara path");
    // makeRelativeFilePath returns an absolute path outside both niagara roots unchanged, so
    // equality means the value is not under either root. A relative or empty value throws
    // IllegalArgumentException instead of failing the check.
    verify(!makeRelativeFilePath(IEEE8021X_CONF_FILE_PATTERN).equals(IEEE8021X_CONF_FILE_PATTERN),
      "configuration file pattern is not relative to any niagara path");
    verify(!makeRelativeFilePath(IEEE8021X_STATUS_FILE_PATTERN).equals(IEEE8021X_STATUS_FILE_PATTERN),
      "status file pattern is not relative to any niagara path");

    //
    // Check read/write access to pki directory
    //
    System.out.println("Checking File I/O access for PKI directory '" + IEEE8021X_PKI_CERTIFICATES_DIRECTORY + "'...");
    // The path is used exactly as the property gives it.
    File certificatesDirectoryFile = new File(IEEE8021X_PKI_CERTIFICATES_DIRECTORY);
    if (certificatesDirectoryFile.exists())
    {
      // Directory exists, check for readability
      try {Files.list(certificatesDirectoryFile.toPath()).close();}
      catch (Exception exception)
      {
        // Only listing is tried, and the stream is closed at once, so this checks read access
        // without reading any entries.
        verify(false, "Failed to list PKI root directory with exception '" + exception + "', need read access to directory");
      }
    }
    else
    {
      // Only test creating the directory if platform not readonly
      if (!Boolean.parseBoolean(IEEE8021X_READONLY))
      {
        File certificatesDirectoryFileParent = certificatesDirectoryFile.getParentFile();
        // The nearest existing ancestor is found before mkdirs runs, so cleanup knows which levels
        // the test created. If /a exists and the target is /a/b/c/pki, mkdirs creates b, c and
        // pki. The target is deleted first, then /a/b/c and /a/b, stopping at /a.
        File existingAncestor = certificatesDirectoryFileParent;
        while (!existingAncestor.exists())
        {
          existingAncestor = existingAncestor.getParentFile();
        }

        // Test making the directory
        if (!certificatesDirectoryFile.mkdirs())
        {
          verify(false, "Failed to create the PKI certificates directory, need read/write access to directory");
        }

        // Clean up the directory the test created
        if (!certificatesDirectoryFile.delete())
        {
          verify(false, "Failed to delete the PKI certificates directory, need read/write access to directory");
        }

        // Remove each parent the test created because we made a missing directory (mkdirs makes every missing level)
        for (File dir = certificatesDirectoryFileParent; !dir.equals(existingAncestor); dir = dir.getParentFile())
        {
          // Deletion goes from child to parent because a directory must be empty before it can be
          // deleted.
          if (!dir.delete())
          {
            verify(false, "Failed to delete the PKI certificates parent directory, need read/write access to directory");
          }
        }
      }
    }

    // The adapter IDs come from TcpIpProviderTest, so the adapter match below depends on that
    // test's results.
    String[] tcpIpAdapterIds = TcpIpProviderTest.getTcpIpAdapterIds();
    File configurationFile;
    File configurationFileParent;

    if (tcpIpAdapterIds.length == 0 && !PlatformProviderAPITestRunner.testList.isEmpty())
    {
      // This is only a warning. With an empty ID list, every declared adapter fails the match
      // below.
      System.err.println("WARNING: TCP/IP Provider Test indicates empty TCP/IP adapter list - did you include TcpIpProviderTest in run list?");
    }

    // Validate adapter list
    String[] supportedAdaptersArray = TextUtil.splitAndTrim(IEEE8021X_SUPPORTED_ADAPTERS, ',');
    // The supported-adapters value is split on commas and each name is trimmed, so "dm0, en1"
    // yields "dm0" and "en1".
    for (String supportedAdapterOsName : supportedAdaptersArray) {
      System.out.println("Confirming declared supported adapter '" + supportedAdapterOsName + "' is a valid IEEE 802.1X " +
                         "adapter...");
      // Rejects any blank entry in the declared adapter list.
      verify(!supportedAdapterOsName.trim().isEmpty(), "Invalid empty adapter '" + supportedAdapterOsName
                                                       + "' specified in adapter list '" + IEEE8021X_SUPPORTED_ADAPTERS + "'");

      // Confirm that all listed adapters are in list returned by getNetworkSettingsXML
      boolean foundTcpAdapter = false;
      for (String tcpIpProviderAdapterId : tcpIpAdapterIds)
      {
        // A match on either the raw OS name or its mapped ID is accepted. On a Tridium platform,
        // "dm0" matches a TCP/IP adapter "en0".
        if (supportedAdapterOsName.equals(tcpIpProviderAdapterId) || getAdapterIdFromOsName(
          supportedAdapterOsName).equals(tcpIpProviderAdapterId))
        {
          foundTcpAdapter = true;
          break;
        }
      }

      verify(foundTcpAdapter, "Failed to find the IEEE 802.1X adapter '" + supportedAdapterOsName + "' in TCP/IP settings "
                              + Arrays.toString(tcpIpAdapterIds) + ", adapter *must* be in list returned by getNetworkSettingsXML");

      //
      // Check File I/O access for configuration file
      //
      String configurationFilePath = String.format(IEEE8021X_CONF_FILE_PATTERN, supportedAdapterOsName);

      System.out.println("Checking File I/O access for configuration file '" + configurationFilePath + "'...");

      configurationFile = new File(configurationFilePath);
      configurationFileParent = configurationFile.getParentFile();
      // parentExisted is recorded before any mkdirs, so the cleanup further down removes only the
      // directories this iteration created.
      boolean parentExisted = configurationFileParent.exists();
      File existingAncestor = configurationFileParent;
      while (!existingAncestor.exists())
      {
        existingAncestor = existingAncestor.getParentFile();
      }

      // Create parent if it does not exist (at least on non read only adapter)
      if (!parentExisted && !Boolean.parseBoolean(IEEE8021X_READONLY))
      {
        // This runs only when the parent was missing, so a false result from mkdirs means creation
        // failed, not that the directory already existed.
        verify(configurationFileParent.mkdirs(), "Failed to make parent directory for '" + configurationFile + "', need read/write access to directory");
      }

      // On a read-only platform with a missing parent, the file cannot exist, and the branches
      // below check nothing.
      if (configurationFile.exists())
      {
        // Just check for readability
        try
        {
          FileInputStream fin = new FileInputStream(configurationFile);
          fin.close();
        }
        catch (IOException ioe)
        {
          verify(false, "Failed to open configuration file '" + configurationFile + "' for reading, need read access to that location");
        }
      }
      else
      {
        // Only test creating the file if platform not readonly
        if (!Boolean.parseBoolean(IEEE8021X_READONLY))
        {
          // Test making the file, and then remove if we made it
          try
          {
            // Test making the file
            verify(configurationFile.createNewFile(), "Failed to create file '" + configurationFile + "', need read/write access to that location");
          }
          catch (IOException ioe)
          {
            // An IOException here is reported as a failed check, and the delete below is still
            // attempted.
            verify(false, "Exception occurred when creating file '" + configurationFile + "', need read/write access to that location");
          }

          // Remove the test file
          verify(configurationFile.delete(), "Failed to delete file '" + configurationFile + "', need read/write access to that location");
        }
      }

      // Remove parent if test created it, with each missing level mkdirs made
      if (!parentExisted && !Boolean.parseBoolean(IEEE8021X_READONLY))
      {
        // Removes from child to parent each level created for this adapter, stopping at the
        // ancestor that already existed.
        for (File dir = configurationFileParent; !dir.equals(existingAncestor); dir = dir.getParentFile())
        {
          verify(dir.delete(), "Failed to delete parent directory for '" + configurationFile + "', need read/write access to directory");
        }
      }

      //
      // Check File I/O access for status file
      //
      String statusFilePath = String.format(IEEE8021X_STATUS_FILE_PATTERN, supportedAdapterOsName);

      System.out.println("Checking File I/O access for status file '" + statusFilePath + "'...");

      // The status file is only opened for reading when present. It is never created, and a
      // missing status file passes.
      File statusFile = new File(statusFilePath);

      if (statusFile.exists())
      {
        // Just check for readability
        try
        {
          FileInputStream fin = new FileInputStream(statusFile);
          fin.close();
        }
        catch (IOException ioe)
        {
          verify(false, "Failed to open status file '" + statusFile + "' for reading, need read access to that location");
        }
      }
    }
    System.out.println();
  }

  //
  // private helper methods
  //
  private static String readPropertyValue(final String key)
  {
    // doPrivileged runs the read with this class's own permissions. The explicit null default lets
    // the caller tell a missing property apart from a set one.
    return AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty(key, null));
  }

  // Converts a property value into corresponding file path relative to the niagara root
  // or niagara user home directory.
  private static String makeRelativeFilePath(final String filePath)
  {
    // For example, with niagara.home "/opt/niagara", the value "/opt/niagara/etc/%s.conf" becomes
    // "/niagara/etc/%s.conf". The niagara.home root is tested before niagara.user.home.
    String niagara_home = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("niagara.home"));
    String niagara_user_home = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("niagara.user.home"));
    String transformedFilePath;
    if (filePath.startsWith(niagara_home)) {
      transformedFilePath = TextUtil.replace(filePath, niagara_home, "/niagara");
    } else if (filePath.startsWith(niagara_user_home)) {
      transformedFilePath = TextUtil.replace(filePath, niagara_user_home, "/niagara_user");
    } else if (filePath.isEmpty() || filePath.charAt(0) != '/') {
      // Relative and empty paths are refused outright rather than returned.
      throw new IllegalArgumentException("Unrecognized file path provided in URL '" + filePath + "'");
    } else {
      // An absolute path outside both roots comes back unchanged, which the caller treats as a
      // failure.
      transformedFilePath = filePath;
    }
    // Backslashes are replaced only after the root checks, so the prefix match sees the original
    // separators.
    if (transformedFilePath.contains("\\")) {
      transformedFilePath = TextUtil.replace(transformedFilePath, "\\", "/");
    }
    return transformedFilePath;
  }

  /**
   * On a non-Tridium system the OS name is returned as is. On a Tridium platform, "dm0" maps to
   * "en0" and "eth0" stays "eth0".
   */
  private static String getAdapterIdFromOsName(final String supportedAdapterOsName)
  {
    if (!PlatformUtil.isTridiumPlatform())
    {
      // Java SE environment - adapter IDs are same as OS names
      return supportedAdapterOsName;
    }

    String adapterId = supportedAdapterOsName;
    final StringBuilder genAdapterId = new StringBuilder();
    if (supportedAdapterOsName.startsWith(DM))
    {
      // Replace the dm prefix with en, keeping the rest of the name unchanged
      genAdapterId.append(EN).append(supportedAdapterOsName.substring(DM.length()));
      // Only names with the DM prefix are rebuilt, and the result is trimmed.
      adapterId = genAdapterId.toString().trim();
    }
    return adapterId;
  }
}
