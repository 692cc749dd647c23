/*
 * Tests a platform provider's file system queries against fixed expectations. The two overridden
 * hooks send a null path and an over-long path to every path-taking query and require the sentinel
 * results -1, false or null. testIsFileRegular checks three cases on disk: a new temporary file is
 * regular, while a directory and a missing path are not. testGetAllFileSystemNames lists every
 * file system and checks the names, which file system each path falls under, the display names and
 * the space and file-count figures. Every check goes through the inherited verify, and the tests
 * share only the inherited platformProvider.
 */
package com.tridium.npsdk.test.providers;

import com.tridium.npsdk.test.NPSDKTestException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class FileSystemInfoProviderTest extends PlatformProviderTest
{
  /**
   * Each query must answer a null path with its sentinel (-1 for counts and lock handles, false
   * for isFileRegular, null for names) and must not throw. If a call throws, the exception leaves
   * the method before its verify runs.
   */
  @Override
  public void testNullParameter()
  {
    System.out.println();

    System.out.println("IPlatformProvider::getFreeBytes(null)");
    verify(platformProvider.getFreeBytes(null) == -1);
    System.out.println("IPlatformProvider::getTotalBytes(null)");
    verify(platformProvider.getTotalBytes(null) == -1);
    System.out.println("IPlatformProvider::getMaxFileCount(null)");
    verify(platformProvider.getMaxFileCount(null) == -1);
    System.out.println("IPlatformProvider::getCurrentFileCount(null)");
    verify(platformProvider.getCurrentFileCount(null) == -1);
    System.out.println("IPlatformProvider::isFileRegular(null)");
    verify(!platformProvider.isFileRegular(null));
    System.out.println("IPlatformProvider::getFileSystemName(null)");
    verify(platformProvider.getFileSystemName(null) == null);
    System.out.println("IPlatformProvider::getFileSystemDisplayName(null)");
    verify(platformProvider.getFileSystemDisplayName(null) == null);
    System.out.println("IPlatformProvider::lockFile(null)");
    verify(platformProvider.lockFile(null) == -1);
    System.out.println("IPlatformProvider::unlockFile(null)");
    // unlockFile also takes a handle, and here it is given -1, the same value a failed lockFile
    // returns.
    verify(platformProvider.unlockFile(null, -1) == -1);

    System.out.println();
  }

  /**
   * Uses the same sentinels as the null case, but with the inherited TOO_LARGE_STRING as the path.
   */
  @Override
  public void testTooLargeParameter()
  {
    System.out.println();

    System.out.println("IPlatformProvider::getFreeBytes(TOO_LARGE_STRING)");
    verify(platformProvider.getFreeBytes(TOO_LARGE_STRING) == -1);
    System.out.println("IPlatformProvider::getTotalBytes(TOO_LARGE_STRING)");
    verify(platformProvider.getTotalBytes(TOO_LARGE_STRING) == -1);
    System.out.println("IPlatformProvider::getMaxFileCount(TOO_LARGE_STRING)");
    verify(platformProvider.getMaxFileCount(TOO_LARGE_STRING) == -1);
    System.out.println("IPlatformProvider::getCurrentFileCount(TOO_LARGE_STRING)");
    verify(platformProvider.getCurrentFileCount(TOO_LARGE_STRING) == -1);
    System.out.println("IPlatformProvider::isFileRegular(TOO_LARGE_STRING)");
    verify(!platformProvider.isFileRegular(TOO_LARGE_STRING));
    System.out.println("IPlatformProvider::getFileSystemName(TOO_LARGE_STRING)");
    verify(platformProvider.getFileSystemName(TOO_LARGE_STRING) == null);
    System.out.println("IPlatformProvider::getFileSystemDisplayName(TOO_LARGE_STRING)");
    verify(platformProvider.getFileSystemDisplayName(TOO_LARGE_STRING) == null);
    System.out.println("IPlatformProvider::lockFile(TOO_LARGE_STRING)");
    verify(platformProvider.lockFile(TOO_LARGE_STRING) == -1);
    System.out.println("IPlatformProvider::unlockFile(TOO_LARGE_STRING)");
    verify(platformProvider.unlockFile(TOO_LARGE_STRING, -1) == -1);

    System.out.println();
  }

  /**
   * Runs three separate blocks. A failure inside one try block does not stop the blocks after it
   * from running.
   */
  public void testIsFileRegular()
  {
    System.out.println("IPlatformProvider::isFileRegular()");
    System.out.println();

    // Read once and used by the directory case and the missing-path case. When the property is
    // unset, both cases use the provider's temp directory instead.
    String NIAGARA_USER_HOME = System.getProperty("niagara.user.home");
    try
    {
      // createTempFile creates an empty file in the JVM's default temporary directory. The
      // provider therefore queries a real file that exists.
      File fooFile = File.createTempFile("foo", "npsdk_test_isfileregular");
      String path = fooFile.getAbsolutePath();
      // The result is stored before the file is deleted, so the file is cleaned up before the
      // outcome is judged. A failed delete is reported ahead of the regularity result.
      boolean regular = platformProvider.isFileRegular(fooFile.getAbsolutePath());
      if (fooFile.exists() && !fooFile.delete())
      {
        verify(false, "Failed to delete a temporary file: " + fooFile);
      }

      verify(regular, "New empty file '" + path + "' created was not considered regular");
    }
    catch (Exception e)
    {
      // An NPSDKTestException is swallowed here and not reported a second time. Any other
      // exception is printed and turned into a failed verification.
      if (!(e instanceof NPSDKTestException))
      {
        e.printStackTrace();
        verify(false, "Exception " + e + " while attempting to create a temporary file");
      }
    }

    try
    {
      String tempDirString = NIAGARA_USER_HOME;
      if (tempDirString == null)
      {
        System.out.println("WARNING: Niagara User Home not defined in this environment, falling back to temporary directory");
        tempDirString = platformProvider.getTempDirPath();
      }

      File parentFolder = new File(tempDirString);
      // Uses a fixed name rather than a temp-file name, so every run shares the same directory
      // path under the chosen parent.
      File fooDir = new File(parentFolder, "foo_npsdktest_isfileregular");
      String path = fooDir.getAbsolutePath();

      if (fooDir.getParentFile() != null)
      {
        // A parent that cannot be written to only prints a warning. The mkdir failure below then
        // becomes the failed check.
        if (!fooDir.getParentFile().canWrite())
        {
          System.out.println("WARNING: Do not have write access to directory '" + fooDir.getParentFile() + "', next isFileRegular tests are likely to fail!!!");
        }
      }
      else
      {
        verify(false, "Temporary directory '" + fooDir.getAbsolutePath() + "' does not have a parent directory, expected Niagara User Home");
      }

      // mkdir is called only when the path is missing, so a directory left over from an earlier
      // run is reused. If the path already exists as a file, the isFileRegular check below sees
      // that file.
      if (!fooDir.exists() && !fooDir.mkdir())
      {
        verify(false, "Failed to create a directory at '" + fooDir.getAbsolutePath() + "', expected success. " +
          "No write access to the current working directory?");
      }

      boolean regular = platformProvider.isFileRegular(fooDir.getAbsolutePath());
      // As with the file case, the directory is removed before the verify, so a failing check does
      // not leave it behind.
      if (fooDir.exists() && !fooDir.delete())
      {
        verify(false, "Failed to delete a temporary file: " + fooDir.getAbsolutePath());
      }

      verify(!regular, "New empty directory '" + path + "' created was considered regular, should be false for directory");
    }
    catch (Exception e)
    {
      if (!(e instanceof NPSDKTestException))
      {
        e.printStackTrace();
        verify(false, "Exception " + e + " while attempting to create a temporary directory");
      }
    }

    {
      String tempDirString = NIAGARA_USER_HOME;
      if (tempDirString == null)
      {
        System.out.println("WARNING: Niagara User Home not defined in this environment, falling back to temporary directory");
        tempDirString = platformProvider.getTempDirPath();
      }

      // The path is never created. The check depends on nothing else already existing at this name
      // in the chosen directory.
      File nonFoo = new File(tempDirString, "foo2_npsdktest_isfileregular");
      String path = nonFoo.getAbsolutePath();
      boolean regular = platformProvider.isFileRegular(path);
      verify(!regular, "Non-existent file '" + path + "' created was considered regular");
    }
  }

  public void testGetAllFileSystemNames()
  {
    System.out.println("IPlatformProvider::getAllFileSystemNames()");
    System.out.println();
    // The names returned here drive every later section: path resolution, display names and space
    // figures.
    String[] fileSystems = platformProvider.getAllFileSystemNames();

    verify(fileSystems != null, "Invalid getAllFileSystemNames implementation, returned null");
    assert fileSystems != null;
    verify(fileSystems.length != 0, "Invalid getAllFileSystemNames implementation, returned array of length zero");

    {
      for (int i = 0; i < fileSystems.length; i++)
      {
        System.out.println("  fileSystems[" + i + "]: '" + fileSystems[i] + "'");
      }

      // verify all names are non-null
      for (String fileSystem : fileSystems)
      {
        verify(fileSystem != null, "Invalid getAllFileSystemNames implementation, returned null element for name");
      }

      // verify all names are unique
      Map<String, String> fileSystemRoots = new HashMap<>();
      for (String fileSystem : fileSystems)
      {
        // HashMap.put returns the value already stored for a key, so the second time a name
        // appears the call returns non-null and the check fails.
        verify(fileSystemRoots.put(fileSystem, fileSystem) == null, "Invalid getAllFileSystemNames implementation, duplicate value \"" + fileSystem + "\"");
      }
    }

    System.out.println();
    System.out.println("IPlatformProvider::getFileSystemName()");
    System.out.println();

    // check all test paths terminate within the root of the test file system (so we don't accidentally "cross over" to a different one)
    String[] testPath;
    {
      // testPath has one entry per file system at the same index, so later results can be compared
      // with fileSystems[i].
      testPath = new String[fileSystems.length];
      for (int i = 0; i < testPath.length; i++)
      {
        testPath[i] = fileSystems[i];
        // A separator is added only when the name does not already end with one. For example, "/"
        // becomes "/foo/bar/baz" and "/data" becomes "/data/foo/bar/baz", so every test path stays
        // under its own root.
        if (fileSystems[i].lastIndexOf(File.separatorChar) != fileSystems[i].length() - 1)
        {
          testPath[i] += File.separator;
        }
        testPath[i] += "foo" + File.separator + "bar" + File.separator + "baz";
      }

      for (int i = 0; i < testPath.length; i++)
      {
        // The foo/bar/baz path usually does not exist, so this checks that the provider resolves a
        // path to its containing file system by prefix, not by looking up a real file.
        String name = platformProvider.getFileSystemName(testPath[i]);
        System.out.println("  name for path:        '" + testPath[i] + "' -> '" + name + "'");
        verify(name != null, "getFileSystemName(" + testPath[i] + ") returned null, expected test to resolve to a filesystem");
        assert name != null;
        // The result must be exactly the root the path was built from. On a nested mount, the name
        // must be the deeper one.
        verify(name.equals(fileSystems[i]), "getFileSystem did not match expected: " + fileSystems[i]);
      }

      System.out.println();
    }

    {
      // checks for getFileSystemName for critical paths that should not return null
      String NIAGARA_HOME = System.getProperty("niagara.home");
      String NIAGARA_USER_HOME = System.getProperty("niagara.user.home");
      String NIAGARA_JRE_HOME = System.getenv("NIAGARA_JRE_HOME");
      // The paths below come from the provider itself or from the environment. Each one that is
      // non-null must resolve to some file system, and a null value skips its check.
      String TEMP_DIR = platformProvider.getTempDirPath();
      String ALTERNATIVE_ARCHIVE_PATH = platformProvider.getAltArchivePath();
      String ALTERNATIVE_ARCHIVE_ZIP_PATH = platformProvider.getAltArchiveZipPath();
      String ALTERNATIVE_DATABASE_PATH = platformProvider.getAltDatabasePath();
      String HOST_FILE_NAME = platformProvider.getHostFileName();

      if (NIAGARA_HOME != null)
      {
        String targetFileSystem = platformProvider.getFileSystemName(NIAGARA_HOME);
        System.out.println("  name for path NIAGARA_HOME ('" + NIAGARA_HOME + "') -> '" + targetFileSystem + "'");
        verify(targetFileSystem != null, "getFileSystemName should not return null for required path NIAGARA_HOME -> '" + NIAGARA_HOME + "'");
      }

      if (NIAGARA_USER_HOME != null)
      {
        String targetFileSystem = platformProvider.getFileSystemName(NIAGARA_USER_HOME);
        System.out.println("  name for path NIAGARA_USER_HOME ('" + NIAGARA_USER_HOME + "') -> '" + targetFileSystem + "'");
        verify(targetFileSystem != null, "getFileSystemName should not return null for required path NIAGARA_USER_HOME -> '" + NIAGARA_USER_HOME + "'");
      }

      if (NIAGARA_JRE_HOME != null)
      {
        String targetFileSystem = platformProvider.getFileSystemName(NIAGARA_JRE_HOME);
        System.out.println("  name for path NIAGARA_JRE_HOME ('" + NIAGARA_JRE_HOME + "') -> '" + targetFileSystem + "'");
        verify(targetFileSystem != null, "getFileSystemName should not return null for required path NIAGARA_JRE_HOME -> '" + NIAGARA_JRE_HOME + "'");
      }

      if (TEMP_DIR != null)
      {
        String targetFileSystem = platformProvider.getFileSystemName(TEMP_DIR);
        System.out.println("  name for path TEMP_DIR ('" + TEMP_DIR + "') -> '" + targetFileSystem + "'");
        verify(targetFileSystem != null, "getFileSystemName should not return null for required path TEMP_DIR -> '" + TEMP_DIR + "'");
      }

      if (ALTERNATIVE_ARCHIVE_PATH != null)
      {
        String targetFileSystem = platformProvider.getFileSystemName(ALTERNATIVE_ARCHIVE_PATH);
        System.out.println("  name for path ALTERNATIVE_ARCHIVE_PATH ('" + ALTERNATIVE_ARCHIVE_PATH + "') -> '" + targetFileSystem + "'");
        verify(targetFileSystem != null, "getFileSystemName should not return null for required path ALTERNATIVE_ARCHIVE_PATH -> '" + ALTERNATIVE_ARCHIVE_PATH + "'");
      }

      if (ALTERNATIVE_ARCHIVE_ZIP_PATH != null)
      {
        String targetFileSystem = platformProvider.getFileSystemName(ALTERNATIVE_ARCHIVE_ZIP_PATH);
        System.out.println("  name for path ALTERNATIVE_ARCHIVE_ZIP_PATH ('" + ALTERNATIVE_ARCHIVE_ZIP_PATH + "') -> '" + targetFileSystem + "'");
        verify(targetFileSystem != null, "getFileSystemName should not return null for required path ALTERNATIVE_ARCHIVE_ZIP_PATH -> '" + ALTERNATIVE_ARCHIVE_ZIP_PATH + "'");
      }

      if (ALTERNATIVE_DATABASE_PATH != null)
      {
        String targetFileSystem = platformProvider.getFileSystemName(ALTERNATIVE_DATABASE_PATH);
        System.out.println("  name for path ALTERNATIVE_DATABASE_PATH ('" + ALTERNATIVE_DATABASE_PATH + "') -> '" + targetFileSystem + "'");
        verify(targetFileSystem != null, "getFileSystemName should not return null for required path ALTERNATIVE_DATABASE_PATH -> '" + ALTERNATIVE_DATABASE_PATH + "'");
      }

      // skip the host file check if tcpip network settings is readonly
      boolean tcpipSettingsReadonly = false;
      // Any failure to fetch or parse the network settings leaves the flag false, so the host file
      // check still runs.
      try
      {
        XElem xmlResponse = XParser.make(platformProvider.getNetworkSettingsXML()).parse();
        // Reads isReadonly from the root element of the settings XML, with false when the value is
        // absent.
        tcpipSettingsReadonly = xmlResponse.getb("isReadonly", false);
      }
      catch (Exception ignored)
      {
      }

      // Unlike the other critical paths, HOST_FILE_NAME is not tested for null. It is checked
      // whenever the network settings are not read-only.
      if (!tcpipSettingsReadonly)
      {
        String targetFileSystem = platformProvider.getFileSystemName(HOST_FILE_NAME);
        System.out.println("  name for path HOST_FILE_NAME ('" + HOST_FILE_NAME + "') -> '" + targetFileSystem + "'");
        verify(targetFileSystem != null, "getFileSystemName should not return null for required path HOST_FILE_NAME -> '" + HOST_FILE_NAME + "'");
      }
    }

    System.out.println();
    System.out.println("IPlatformProvider::getFileSystemDisplayName()");
    System.out.println();

    {
      // A null or empty display name counts as hidden. The check passes as long as at least one
      // file system has a visible name, so the others may all be hidden.
      boolean atLeastOneDisplayed = false;
      for (String name : fileSystems)
      {
        String displayName = platformProvider.getFileSystemDisplayName(name);
        boolean displayed = (displayName != null && !displayName.isEmpty());
        atLeastOneDisplayed = atLeastOneDisplayed || displayed;
        System.out.println("  displayName for file system: '" + name + "' -> '" + displayName + (!displayed ? "' (HIDDEN)" : "'"));
      }
      verify(atLeastOneDisplayed, "At least 1 file system should have non-null, non-empty return value for getFileSystemDisplayName()");
    }

    System.out.println();

    // Reads all four figures for each listed name before verifying them, so the printed report is
    // complete even when the first check fails.
    for (String name : fileSystems)
    {
      if (name != null)
      {
        long freeBytes = platformProvider.getFreeBytes(name);
        long totalBytes = platformProvider.getTotalBytes(name);
        long maxFileCount = platformProvider.getMaxFileCount(name);
        long currentFileCount = platformProvider.getCurrentFileCount(name);

        System.out.println("FileSystemInfo for '" + name + "'");
        System.out.println();
        System.out.println("  freeBytes('" + name + "') = " + freeBytes);
        System.out.println("  totalBytes('" + name + "') = " + totalBytes);
        System.out.println("  maxFileCount('" + name + "') = " + maxFileCount);
        System.out.println("  currentFileCount('" + name + "') = " + currentFileCount);
        System.out.println();

        // Every listed file system must report real sizes. Here -1 fails, while 0 passes.
        verify(freeBytes >= 0, "Invalid getFreeBytes(" + name + ") implementation, freeBytes = " + freeBytes);
        verify(totalBytes >= 0, "Invalid getTotalBytes(" + name + ") implementation, totalBytes = " + totalBytes);
        // For example, free 500 and total 400 fails, while free 0 and total 0 passes.
        verify(freeBytes <= totalBytes, "Invalid getTotalBytes(" + name + "), getFreeBytes(" + name + "), total bytes " + totalBytes + " < free bytes " + freeBytes);

        // If either count is 0 or negative, the comparison is skipped. For example, max 0 with
        // current 500 passes, while max 100 with current 500 fails.
        if (maxFileCount > 0 && currentFileCount > 0) // Both file counts must be > 0 to be included in the next check
        {
          verify(currentFileCount <= maxFileCount, "Invalid currentFileCount(" + name + "), maxFileCount(" + name + "), max file count " + maxFileCount + " < current file count " + currentFileCount);
        }
      }
    }
  }
}
