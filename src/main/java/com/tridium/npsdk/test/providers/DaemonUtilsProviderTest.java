/*
 * Exercises the daemon-related queries of the platform provider held in the inherited
 * platformProvider field, printing each result to standard output and passing conditions to the
 * inherited verify checks. Most tests only print "rc = " with the returned value and leave it
 * unchecked. Three kinds of test do enforce rules: argument rejection for notifyApplicationStatus,
 * a temp directory that exists and accepts a new file, and non-blank comma-separated runtime
 * profile lists. The status test sends codes 0 to 6 for two application types, then sends 5 again
 * without printing. The class keeps no fields of its own, so each test reads the provider
 * directly.
 */
package com.tridium.npsdk.test.providers;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class tests the APIs exposed by the Daemon Utils Provider.
 */
public class DaemonUtilsProviderTest extends PlatformProviderTest
{

//region Generic Parameter Tests
  @Override
  public void testNullParameter()
  {
    System.out.println();
    System.out.println("IPlatformProvider::notifyApplicationStatus(null, foo, -1)");
    // A null first argument must be rejected, so the call is expected to return false and verify
    // gets the negated result.
    verify(!platformProvider.notifyApplicationStatus(null, "foo", -1));
    System.out.println("IPlatformProvider::notifyApplicationStatus(foo, null, -1)");
    // The same rule applies to the second argument. The status of -1 is passed in both calls.
    verify(!platformProvider.notifyApplicationStatus("foo", null, -1));
    System.out.println();
  }

  /**
   * Overrides the base hook for oversized input. Each string argument in turn gets the inherited
   * TOO_LARGE_STRING, and the provider must return false both times.
   */
  @Override
  public void testTooLargeParameter()
  {
    System.out.println();
    System.out.println("IPlatformProvider::notifyApplicationStatus(TOO_LARGE_STRING, foo, -1)");
    verify(!platformProvider.notifyApplicationStatus(TOO_LARGE_STRING, "foo", -1));
    System.out.println("IPlatformProvider::notifyApplicationStatus(foo, TOO_LARGE_STRING, -1)");
    verify(!platformProvider.notifyApplicationStatus("foo", TOO_LARGE_STRING, -1));
    System.out.println();
  }
//endregion

//region Daemon Configuration Properties

  /**
   * Test for {@code IPlatformProvider::allowPlatformDaemonRestart()}
   */
  public void testAllowPlatformDaemonRestart()
  {
    System.out.println("IPlatformProvider::allowPlatformDaemonRestart()");
    System.out.println();
    // The result is only printed, so any return value passes.
    System.out.println("  rc = " + platformProvider.allowPlatformDaemonRestart());
    System.out.println();
  }

  /**
   * Test for {@code IPlatformProvider::restartPlatformDaemon()}; intentionally does nothing.
   */
  public void testRestartPlatformDaemon()
  {
  }

  /**
   * Test for {@code IPlatformProvider::platformDaemonShutdownRequested()}
   */
  public void testPlatformDaemonShutdownRequest()
  {
    System.out.println("IPlatformProvider::platformDaemonShutdownRequested()");
    System.out.println();
    System.out.println("  rc = " + platformProvider.platformDaemonShutdownRequested());
    System.out.println();
  }
//endregion

//region Platform Defaults

  /**
   * Test for {@code IPlatformProvider::getAllowBrandChangeDefault()}
   */
  public void testGetAllowBrandChangeDefault()
  {
    System.out.println("IPlatformProvider::getAllowBrandChangeDefault()");
    System.out.println();
    System.out.println("  rc = " + platformProvider.getAllowBrandChangeDefault());
    System.out.println();
  }

  /**
   * Test for {@code IPlatformProvider::isLicenseReadonly()}
   */
  public void testIsLicenseReadonly()
  {
    System.out.println("IPlatformProvider::isLicenseReadonly()");
    System.out.println();
    System.out.println("  rc = " + platformProvider.isLicenseReadonly());
    System.out.println();
  }

  /**
   * Test for {@code IPlatformProvider::getTempDirPath()}
   */
  public void testGetTempDirPath()
  {
    // The path comes back as a string and is checked in stages: not null, exists, free space, is a
    // directory, then accepts a file.
    String path = platformProvider.getTempDirPath();

    System.out.println("IPlatformProvider::getTempDirPath()");
    System.out.println();
    System.out.println("  path = " + path);
    System.out.println();

    // The message form of verify is used so a failure names what went wrong.
    verify(path != null, "Temporary file directory returned null");

    // Open up the file to check for its existence
    assert path != null;
    // The assert above takes effect only when assertions are enabled. Otherwise execution reaches
    // this line, and a null path here makes the File constructor throw NullPointerException.
    File tempPath = new File(path);

    // Verify the directory exists
    verify(tempPath.exists(), "Temporary file path '" + path + "' does not exist");

    // Verify the existence of free bytes within the partition.
    verify(platformProvider.getFreeBytes(path) > 0L,
      "Temporary file path '" + path + "' resides on a partition with no free space");

    // exists() also accepts a regular file, so this separate check makes sure the path is a
    // directory.
    verify(tempPath.isDirectory(), "Temporary file path '" + path + "' is not a directory");

    // Attempt to create a file and then delete it
    try
    {
      // A probe file named "foo" in the temp directory shows that the directory is writable.
      File newFile = new File(path, "foo");

      // createNewFile returns false when a file named "foo" already exists, so a leftover from an
      // earlier run fails the check below.
      boolean result = newFile.createNewFile();

      verify(result, "Failed to create file in directory '" + path + "'");

      // Deletion is attempted only for a file this call created, so a pre-existing "foo" is left
      // alone.
      if(result)
      {
        verify(newFile.delete(), "Failed to delete a file in the directory '" + path + "'");
      }
    }
    catch (IOException ioe)
    {
      // An IOException from createNewFile becomes a failed verify that carries the exception text,
      // instead of propagating out of the test.
      verify(false, "IOException " + ioe + " occurred when attempting to " +
        "create file in directory '" +  path + "'");
    }
  }

  /**
   * Test for {@code IPlatformProvider::getAllowStationRestartDefault()}
   */
  public void testGetAllowStationRestartDefault()
  {
    System.out.println("IPlatformProvider::getAllowStationRestartDefault()");
    System.out.println();
    System.out.println("  rc = " + platformProvider.getAllowStationRestartDefault());
    System.out.println();
  }
//endregion

//region Platform Flags

  /**
   * Test for {@code IPlatformProvider::isSoftwareReadonly()}
   */
  public void testIsSoftwareReadonly()
  {
    System.out.println("IPlatformProvider::isSoftwareReadonly()");
    System.out.println();
    System.out.println("  rc = " + platformProvider.isSoftwareReadonly());
    System.out.println();
  }

  /**
   * Test for {@code IPlatformProvider::isNiagaraHomeReadonly()}
   */
  public void testIsNiagaraHomeReadonly()
  {
    System.out.println("IPlatformProvider::isNiagaraHomeReadonly()");
    System.out.println();
    System.out.println("  rc = " + platformProvider.isNiagaraHomeReadonly());
    System.out.println();
  }

  /**
   * Test for {@code IPlatformProvider::getSupportedRuntimeProfiles()}
   */
  public void testGetSupportedRuntimeProfiles()
  {
    // Try to retrieve the value
    String value = platformProvider.getSupportedRuntimeProfiles();

    System.out.println("IPlatformProvider::getSupportedRuntimeProfiles()");
    System.out.println();
    System.out.println("  value = " + value);
    System.out.println();

    // trim makes a whitespace-only value such as "  " count as missing, just like null or "".
    if(value == null || value.trim().isEmpty())
    {
      verify(false, "No supported runtime profiles found, please specify at least rt");
    }

    assert value != null;
    Set<String> supportedProfiles = new HashSet<>();
    // split does not trim, so "rt, ux" yields "rt" and " ux" as distinct entries, while the set
    // collapses duplicates: "rt,rt" gives one entry.
    Collections.addAll(supportedProfiles, value.split(","));
    // Once the blank check has passed, the set can only be empty when the value is all commas. For
    // example, ",," splits into an empty array because split drops trailing empty strings.
    if(supportedProfiles.isEmpty())
    {
      verify(false, "No supported runtime profiles found, please specify at least rt");
    }

    // No profile is currently rejected as invalid
    supportedProfiles.stream().filter(profile -> false)
      .forEach(profile -> verify(false,
      "Invalid runtime profile '" + profile + "' returned in getSupportedRuntimeProfiles()"));
  }

  /**
   * Test for {@code IPlatformProvider::getRequiredRuntimeProfiles()}
   */
  public void testGetRequiredRuntimeProfiles()
  {
    // Try to retrieve the value
    String value = platformProvider.getRequiredRuntimeProfiles();

    System.out.println("IPlatformProvider::getRequiredRuntimeProfiles()");
    System.out.println();
    System.out.println("  value = " + value);
    System.out.println();

    // The same blank rule as for supported profiles: null, empty or whitespace-only all fail.
    if(value == null || value.trim().isEmpty())
    {
      verify(false, "No required runtime profiles found, please specify at least rt");
    }

    assert value != null;
    Set<String> requiredProfiles = new HashSet<>();
    // The split is the same as for supported profiles: untrimmed, comma-separated entries, with
    // duplicates collapsed.
    Collections.addAll(requiredProfiles, value.split(","));
    if(requiredProfiles.isEmpty())
    {
      verify(false, "No required runtime profiles found, please specify at least rt");
    }

    // No profile is currently rejected as invalid
    requiredProfiles.stream().filter(profile -> false)
      .forEach(profile -> verify(false,
        "Invalid runtime profile '" + profile + "' returned in getRequiredRuntimeProfiles()"));
  }

  /**
   * Test for {@code IPlatformProvider::isStationPlatformReadonly()}
   */
  public void testIsStationPlatformReadonly()
  {
    System.out.println("IPlatformProvider::isStationPlatformReadonly()");
    System.out.println();
    System.out.println("  rc = " + platformProvider.isStationPlatformReadonly());
    System.out.println();
  }

  /**
   * Test for {@code IPlatformProvider::isEmbedded()}
   */
  public void testIsEmbedded()
  {
    System.out.println("IPlatformProvider::isEmbedded()");
    System.out.println();
    // The isEmbedded result is printed alongside the watch property below, because a missing
    // property means the watch behavior follows isEmbedded.
    System.out.println("  rc = " + platformProvider.isEmbedded());
    System.out.println();

    // The null default lets an absent property be told apart from one set to any text.
    String watchDirectoryProperty = System.getProperty("niagarad.watchStationDir", null);

    if (watchDirectoryProperty == null)
    {
      System.out.println("  'niagarad.watchStationDir' not defined, deferring to isEmbedded for watch behavior");
    }
    else
    {
      // Boolean.valueOf yields true only for "true", ignoring case, so any other text, including
      // "yes", prints false.
      System.out.println("  'niagarad.watchStationDir' = " + Boolean.valueOf(watchDirectoryProperty));
    }

    System.out.println();
  }

  /**
   * Test for {@code IPlatformProvider::isDaemonDebugSupported()}
   */
  public void testIsDaemonDebugSupported()
  {
    System.out.println("IPlatformProvider::isDaemonDebugSupported()");
    System.out.println();
    System.out.println("  rc = " + platformProvider.isDaemonDebugSupported());
    System.out.println();

  }

  /**
   * Test for {@code IPlatformProvider::requireSecurePlatform()}
   */
  public void testRequireSecurePlatform()
  {
    System.out.println("IPlatformProvider::requireSecurePlatform()");
    System.out.println();

    // The value is kept in a variable because it is both printed and used to decide on the
    // warning.
    boolean requiresSecurePlatform = platformProvider.requireSecurePlatform();

    System.out.println("  rc = " + requiresSecurePlatform);
    System.out.println();

    // Issue a warning if the platform is not secured.
    if(!requiresSecurePlatform)
    {
      // The banner is only printed output: a platform that does not require a secure connection
      // still passes this test.
      System.out.println("******************************************************************************************************************");
      System.out.println("* WARNING: Platform does not require secure connection! This configuration may be unsupported in a future release!");
      System.out.println("******************************************************************************************************************");
    }
  }

  /**
   * Test for {@code IPlatformProvider::requireSubscription()}
   */
  public void testRequireSubscription()
  {
    System.out.println("IPlatformProvider::requireSubscription()");
    System.out.println();
    // The result is printed but not checked, so either value passes.
    boolean requireSubscription = platformProvider.requireSubscription();
    System.out.println("  rc = " + requireSubscription);
    System.out.println();
  }
//endregion

//region Station and Daemon Status Notification

  /**
   * Test for {@code IPlatformProvider::notifyApplicationStatus()}
   */
  public void testNotifyApplicationStatusChange()
  {
    // Codes 0 to 6 are labelled IDLE to HALTED by the printed text. Each return value is shown but
    // not verified.
    System.out.println("IPlatformProvider::notifyApplicationStatus(station, test_provider_api_test, 0...6)");
    System.out.println();

    // Report each status code in turn
    System.out.println("  IDLE     rc = " + platformProvider.notifyApplicationStatus("station", "test_provider_api_test", 0));
    System.out.println("  STARTING rc = " + platformProvider.notifyApplicationStatus("station", "test_provider_api_test", 1));
    System.out.println("  RUNNING  rc = " + platformProvider.notifyApplicationStatus("station", "test_provider_api_test", 2));
    System.out.println("  STOPPING rc = " + platformProvider.notifyApplicationStatus("station", "test_provider_api_test", 3));
    System.out.println("  FAILED   rc = " + platformProvider.notifyApplicationStatus("station", "test_provider_api_test", 4));
    System.out.println("  UNKNOWN  rc = " + platformProvider.notifyApplicationStatus("station", "test_provider_api_test", 5));
    System.out.println("  HALTED   rc = " + platformProvider.notifyApplicationStatus("station", "test_provider_api_test", 6));

    // After the sweep, code 5 is sent once more without printing, so the last status reported for
    // this name is that code rather than 6.
    platformProvider.notifyApplicationStatus("station", "test_provider_api_test", 5);

    System.out.println();

    // The same seven-code sweep is repeated with "niagarad" as the first argument in place of
    // "station".
    System.out.println("IPlatformProvider::notifyApplicationStatus(niagarad, niagarad, 0...6)");
    System.out.println();

    // The second argument stays "test_provider_api_test" for every niagarad call, as it does for
    // the station calls.
    System.out.println("  IDLE     rc = " + platformProvider.notifyApplicationStatus("niagarad", "test_provider_api_test", 0));
    System.out.println("  STARTING rc = " + platformProvider.notifyApplicationStatus("niagarad", "test_provider_api_test", 1));
    System.out.println("  RUNNING  rc = " + platformProvider.notifyApplicationStatus("niagarad", "test_provider_api_test", 2));
    System.out.println("  STOPPING rc = " + platformProvider.notifyApplicationStatus("niagarad", "test_provider_api_test", 3));
    System.out.println("  FAILED   rc = " + platformProvider.notifyApplicationStatus("niagarad", "test_provider_api_test", 4));
    System.out.println("  UNKNOWN  rc = " + platformProvider.notifyApplicationStatus("niagarad", "test_provider_api_test", 5));
    System.out.println("  HALTED   rc = " + platformProvider.notifyApplicationStatus("niagarad", "test_provider_api_test", 6));

    // As for the station, the sweep ends by reporting code 5 again, unprinted.
    platformProvider.notifyApplicationStatus("niagarad", "test_provider_api_test", 5);

    System.out.println();
  }
//endregion

//region SSH Support
  /**
   * Test for {@code IPlatformProvider::isSSHSupported()} and {@code IPlatformProvider::getSSHPort()}
   */
  public void testSSHSupport()
  {
    System.out.println("IPlatformProvider::isSSHSupported()");
    System.out.println();
    // Support and port are queried independently: the port is read even when SSH is reported as
    // unsupported.
    System.out.println("  rc = " + platformProvider.isSSHSupported());
    System.out.println();

    System.out.println("IPlatformProvider::getSSHPort()");
    System.out.println();
    // The port is printed with no range or consistency check against isSSHSupported.
    System.out.println("  rc = " + platformProvider.getSSHPort());
    System.out.println();
  }
//endregion

}
