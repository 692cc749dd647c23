package com.tridium.npsdk.test.providers;

import java.io.File;
import java.io.IOException;

/**
 * AlarmHistoryProviderTest implements tests for Alarm and History related interfaces
 * for IPlatformProvider
 */
public class AlarmHistoryProviderTest
    extends PlatformProviderTest
{
    /**
     * Left empty because none of the calls tested here take a parameter.
     */
    @Override
    public void testNullParameter() {}

    @Override
    public void testTooLargeParameter() {}

    // IPlatformProvider::getAltDatabasePath()
    public void testGetAltDatabasePath()
    {
        String path = platformProvider.getAltDatabasePath();

        System.out.println("IPlatformProvider::getAltDatabasePath()");
        System.out.println();
        System.out.println("  path = " + path);
        System.out.println();

        // A null path means the feature is off. The test then returns and passes with no further
        // checks.
        if (path == null)
        {
            System.out.println("getAltDatabasePath() value is null, alternative history/alarm database location not enabled, skipping tests");
            return;
        }

        // if the IPlatformProvider::getAltDatabasePath() returns something other than null:
        // * return null for IPlatformProvider::getAltArchivePath() -> If an nre does not support this provider, null is
        //      expected to be returned
        //   * otherwise return null as alt archive location can not be used at the same time as the alt database location
        // * return null for IPlatformProvider::getAltArchiveZipPath() -> If an nre does not support this provider, null is
        //      expected to be returned
        //   * otherwise return null as alt archive zip location can not be used at the same time as alt database location
        // * path provided by IPlatformProvider::getAltDatabasePath() must exist
        // * path provided by IPlatformProvider::getAltDatabasePath() must have some usable space
        // * path provided by IPlatformProvider::getAltDatabasePath() must be a directory (if not it is assumed to be a file)
        // * path provided by IPlatformProvider::getAltDatabasePath() must be an empty directory
        // * path provided by IPlatformProvider::getAltDatabasePath() must be writeable (test open and delete a file is used)
        verify( platformProvider.getAltArchivePath() == null, "getAltArchivePath() can not be used at the same time getAltDatabasePath() is used, altArchivePath was '" + platformProvider.getAltArchivePath() + "'");
        verify( platformProvider.getAltArchiveZipPath() == null, "getAltArchiveZipPath() can not be used at the same time getAltDatabasePath() is used, altArchiveZip was '" + platformProvider.getAltArchiveZipPath() + "'");

        final File dir = new File(path);
        verify( dir.exists(), "Path '" + dir + "' does not exist");
        verify( dir.getUsableSpace() > 0, "Path '" + dir + "' resides on a partition with no usable space");
        verify( dir.isDirectory(), "Path '" + dir + "' is not a directory");

        File[] dirFiles = dir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read. A null result
        // fails here just like a non-empty directory.
        verify( dirFiles != null && dirFiles.length == 0, "Directory '" + dir + "' is not empty");

        try
        {
            // Writability probe: create and then delete "foo". The directory was just verified
            // empty, so createNewFile can only return false because creation failed.
            final File testFile = new File(dir, "foo");
            boolean result = testFile.createNewFile();
            verify( result, "Failed to create file in directory '" + dir + "'");
            // Deletion is only attempted on a file this test actually created.
            if (result)
            {
                result = testFile.delete();
                verify( result, "Failed to delete a file in the directory '" + dir + "'");
            }
        }
        catch( IOException e )
        {
            // An IOException, such as a permission error, is recorded as a failure instead of
            // escaping the test.
            verify( false, "IOException " + e + " occurred when attempting to create file in directory '" + dir + "'");
        }
    }

    // IPlatformProvider::getAltArchivePath()
    public void testGetAltArchivePaths()
    {
        String archivePath = platformProvider.getAltArchivePath();
        String archiveZipPath = platformProvider.getAltArchiveZipPath();

        System.out.println("IPlatformProvider::getAltArchivePath()");
        System.out.println();
        System.out.println("  path = " + archivePath);
        System.out.println();

        // This early return also skips the zip path checks, so a zip path set without an archive
        // path is never checked.
        if (archivePath == null)
        {
            System.out.println("getAltArchivePath() value is null, alternative history/alarm archive not enabled, skipping tests");
            return;
        }

        // if the IPlatformProvider::getAltArchivePath() returns something other than null:
        // * return null for IPlatformProvider::getAltDatabasePath() -> If an nre does not support this provider, null is
        //      expected to be returned
        //   * otherwise return null as the alt database location can not be used at the same time as the alt archive location
        //  * path provided by IPlatformProvider::getAltArchivePath() must exist
        // * path provided by IPlatformProvider::getAltArchivePath() must have some usable space
        // * path provided by IPlatformProvider::getAltArchivePath() must be a directory (if not it is assumed to be a file)
        // * path provided by IPlatformProvider::getAltArchivePath() must be an empty directory
        // * path provided by IPlatformProvider::getAltArchivePath() must be writeable (test open and delete a file is used)
        //

        verify( platformProvider.getAltDatabasePath() == null, "getAltDatabasePath() can not be used at the same time getAltArchivePath() is used, altDatabasePath was '" + platformProvider.getAltDatabasePath() + "'");

        // * if IPlatformProvider::getAltArchiveZipPath() returns something other than null
        //     * path provided by IPlatformProvider::getAltArchiveZipPath() must exist
        //     * path provided by IPlatformProvider::getAltArchiveZipPath() must have some usable space
        //     * path provided by IPlatformProvider::getAltArchiveZipPath() must be a directory (if not it is assumed to be a file)
        //     * path provided by IPlatformProvider::getAltArchiveZipPath() must be an empty directory
        //     * path provided by IPlatformProvider::getAltArchiveZipPath() must be writeable (test open and delete a file is used)
        // * otherwise allow the null to be return as well, the standard location (^^alarm | ^^history) will be used for archive zip storage

        System.out.println("IPlatformProvider::getAltArchiveZipPath()");
        System.out.println();
        System.out.println("  path = " + archiveZipPath);
        System.out.println();

        if (archiveZipPath == null)
        {
            System.out.println("getAltArchiveZipPath() is null, the standard location (^^alarm | ^^history) will be used for archive zip storage");
        }

        // The archive path is always checked. The zip path gets the same checks only when it is
        // non-null, and the null slot is skipped below.
        File[] dirs = {new File(archivePath), (archiveZipPath == null) ? null : new File(archiveZipPath)};
        for (final File dir : dirs)
        {
            if( dir == null )
            {
                continue;
            }

            verify( dir.exists(), "Path '" + dir + "' does not exist");
            verify( dir.getUsableSpace() > 0, "Path '" + dir + "' resides on a partition with no usable space");
            verify( dir.isDirectory(), "Path '" + dir + "' is not a directory");

            File[] dirFiles = dir.listFiles();
            verify( dirFiles != null && dirFiles.length == 0, "Directory '" + dir + "' is not empty");

            try
            {
                final File testFile = new File(dir, "foo");
                boolean result = testFile.createNewFile();
                verify( result, "Failed to create file in directory '" + dir + "'");
                if (result)
                {
                    result = testFile.delete();
                    verify( result, "Failed to delete a file in the directory '" + dir + "'");
                }
            }
            catch( IOException e )
            {
                verify( false, "IOException " + e + " occurred when attempting to create file in directory '" + dir + "'");
            }
        }
    }

    // IPlatformProvider::getArchiveBackupCount()
    public void testGetArchiveBackupCount()
    {
        // No verify is made here, so this test never fails. Out-of-range counts only print
        // warnings, and the getter is called a second time for the printout.
        int count = platformProvider.getArchiveBackupCount();

        System.out.println("IPlatformProvider::getArchiveBackupCount()");
        System.out.println();
        System.out.println("  count = " + platformProvider.getArchiveBackupCount());
        System.out.println();

        // if the IPlatformProvider::getArchiveBackupCount() returns a value:
        // * TBD: what are the min and max acceptable values for archive backup count?

        if( count < 0 )
        {
            System.out.println("WARNING: Archive backup count is <0, assuming value of 1");
        }
        // Above 10 backups only a space warning is printed.
        if( count > 10 )
        {
            System.out.println("WARNING: Archive backup count is >10, this could consume large volumes of space");
        }
    }
}
