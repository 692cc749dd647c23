package com.tridium.npsdk.test.providers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.util.TextUtil;

/**
 * LinkConfigurationProviderTest - Test of the Link Configuration API
 */
public class LinkConfigurationProviderTest extends PlatformProviderTest
{
    @Override
    public void testNullParameter() {}

    @Override
    public void testTooLargeParameter() {}

    public void testLinkConfigurationProperties()
    {
        // Read again on each run into static fields, so a changed system property is picked up.
        LINK_SUPPORTED = readPropertyValue(LINK_SUPPORTED_PROPERTY);
        LINK_READONLY = readPropertyValue(LINK_READONLY_PROPERTY);
        LINK_MODES_SUPPORTED = readPropertyValue(LINK_MODES_SUPPORTED_PROPERTY);
        LINK_FILE_PATH = readPropertyValue(LINK_FILE_PATH_PROPERTY);

        // If the link is not supported, skip any validation of the required configuration
        if (!Boolean.parseBoolean(LINK_SUPPORTED))
        {
            // Boolean.parseBoolean gives false for null and for anything other than "true" (case
            // ignored), so an unset property also skips all validation.
            System.out.println();
            System.out.println("Skipping Link Configuration property validation, " +
                               "Link Configuration not supported");
            System.out.println();

            return;
        }

        System.out.println();
        System.out.println("Link Configuration system properties for this platform:");
        System.out.println();

        System.out.println("  " + LINK_SUPPORTED_PROPERTY + " = " + LINK_SUPPORTED);

        System.out.println("  " + LINK_READONLY_PROPERTY + " = " + LINK_READONLY);

        System.out.println("  " + LINK_MODES_SUPPORTED_PROPERTY + " = " + LINK_MODES_SUPPORTED);

        System.out.println("  " + LINK_FILE_PATH_PROPERTY + " = " + LINK_FILE_PATH);

        System.out.println();

        verify(
            LINK_SUPPORTED != null,
            "All link configuration properties must be defined if in use, " + "found null value for '" + LINK_SUPPORTED_PROPERTY + "'"
        );

        verify(
            LINK_READONLY != null,
            "All link configuration properties must be defined if in use, " + "found null value for '" + LINK_READONLY_PROPERTY + "'"
        );

        verify(
            LINK_MODES_SUPPORTED != null,
            "All link configuration properties must be defined if in use, " + "found null value for '" + LINK_MODES_SUPPORTED_PROPERTY + "'"
        );

        verify(
            LINK_FILE_PATH != null,
            "All link configuration properties must be defined if in use, " + "found null value for '" + LINK_FILE_PATH_PROPERTY + "'"
        );

        // Validate link modes supported configuration
        String[] linkModes = TextUtil.split(
            LINK_MODES_SUPPORTED,
            SERVLET_LINK_MODE_DELIMITER
        );

        verify(
            linkModes.length != 0,
            "Link configuration failed, " + "link property '" + LINK_MODES_SUPPORTED_PROPERTY + "' has invalid content"
        );

        // equals is an exact match, so each entry must be "standard" or "daisychain" with no
        // change of case.
        for (String linkMode : linkModes)
        {
            verify(
                SERVLET_LINK_MODE_DAISYCHAIN.equals(linkMode) || SERVLET_LINK_MODE_STANDARD.equals(linkMode),
                "Link configuration failed, unrecognized supported link mode '" + linkMode + "'"
            );
        }

        // Validate the file path is relative to niagara installation
        verify(
            !makeRelativeFilePath(LINK_FILE_PATH).equals(LINK_FILE_PATH),
            "Link configuration file path is not relative to " + "any niagara path"
        );

        // Test I/O for the link configuration file, first try to read then test write
        System.out.println("Checking File I/O access for link configuration file at '" + LINK_FILE_PATH + "'...");

        // Only the parent directory is ever created or removed. The configuration file itself is
        // never written here.
        File linkConfigurationFile = new File(LINK_FILE_PATH);

        if (linkConfigurationFile.exists())
        {
            try (
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                        Files.newInputStream(linkConfigurationFile.toPath()),
                        StandardCharsets.UTF_8
                    )
                )
            )
            {
                // Reading one line is enough to prove read access. An empty file yields null
                // without an exception, so it passes.
                reader.readLine();
            }
            catch (Exception exception)
            {
                verify(
                    false,
                    "Failed to read link configuration file with exception '" + exception +
                    "', need read access"
                );
            }
        }
        else
        {
            // If the file does not exist and the device is not read only, check for write
            // access by creating and then removing the parent directory when it is missing,
            // or on the parent directory itself when it exists.
            if (!Boolean.parseBoolean(LINK_READONLY))
            {
                File linkConfigurationFileParent = linkConfigurationFile.getParentFile();

                if (!linkConfigurationFileParent.exists())
                {
                    // mkdirs makes every missing level, so each is removed again up to the nearest existing ancestor
                    File existingAncestor = linkConfigurationFileParent.getParentFile();
                    // The nearest existing ancestor must be found before mkdirs runs, because
                    // afterwards every level exists.
                    while (!existingAncestor.exists())
                    {
                        existingAncestor = existingAncestor.getParentFile();
                    }

                    if (!linkConfigurationFileParent.mkdirs())
                    {
                        verify(
                            false,
                            "Failed to create the link configuration parent directory, " +
                            "need read/write access to directory"
                        );
                    }

                    // Deletes from the deepest level upward, because a non-empty directory cannot
                    // be deleted. For example, with only /a existing, a parent of /a/b/c creates b
                    // and c, then deletes c and then b, leaving /a as it was.
                    for (File dir = linkConfigurationFileParent; !dir.equals(existingAncestor); dir = dir.getParentFile())
                    {
                        if (!dir.delete())
                        {
                            verify(
                                false,
                                "Failed to delete the link configuration parent directory, " +
                                "need read/write access to directory"
                            );
                        }
                    }
                }
                else
                {
                    // When the parent already exists, only its write permission is checked and
                    // nothing is created.
                    verify(
                        linkConfigurationFileParent.canWrite(),
                        "No write access to the link configuration parent directory, " +
                        "need read/write access to directory"
                    );
                }
            }
        }

        System.out.println();
    }

    /**
     * Reads the property value for the provided key as a privileged action
     *
     * @param key the property name
     * @return the property value or null if not defined
     */
    private static String readPropertyValue(String key)
    {
        // Runs with this class's own permissions, so the property read still works when callers up
        // the stack lack property access.
        return AccessController.doPrivileged(
            (PrivilegedAction<String>)
                () -> System.getProperty(key, null)
        );
    }

    /**
     * Replaces the niagara home or niagara user home prefix of the file path with
     * '/niagara' or '/niagara_user' respectively, using Unix style separators.
     *
     * @param filePath the file path to transform
     * @return the transformed file path
     * @throws IllegalArgumentException if the path is neither under a niagara path nor absolute
     */
    private static String makeRelativeFilePath(String filePath)
    {
        String niagara_home = AccessController.doPrivileged(
            (PrivilegedAction<String>)
                () -> System.getProperty("niagara.home")
        );

        String niagara_user_home = AccessController.doPrivileged(
            (PrivilegedAction<String>)
                () -> System.getProperty("niagara.user.home")
        );

        // Make the file path relative to the niagara path, if required
        String transformedFilePath;
        // The niagara home prefix is tested first, so it wins when the user home lies beneath it.
        // For example, niagara.home=/opt/n with path /opt/n/etc/link.cfg gives
        // /niagara/etc/link.cfg.
        if (filePath.startsWith(niagara_home))
        {
            transformedFilePath = TextUtil.replace(
                filePath,
                niagara_home,
                "/niagara"
            );
        }
        else if (filePath.startsWith(niagara_user_home))
        {
            transformedFilePath = TextUtil.replace(
                filePath,
                niagara_user_home,
                "/niagara_user"
            );
        }
        else if (!filePath.isEmpty() && filePath.charAt(0) == '/')
        {
            // An absolute path outside both homes comes back unchanged, so the caller's
            // relative-path check fails for it.
            transformedFilePath = filePath;
        }
        else
        {
            // A relative path throws here rather than failing a verify, so it ends
            // testLinkConfigurationProperties with an exception.
            throw new IllegalArgumentException("Unrecognized file path provided in URL '" + filePath + "'");
        }

        // Unix style paths only, so replace all backslashes
        if (transformedFilePath.contains("\\"))
        {
            // For example, home C:\N with path C:\N\etc\x becomes /niagara\etc\x after the prefix
            // swap, and /niagara/etc/x after this step.
            transformedFilePath = TextUtil.replace(
                transformedFilePath,
                "\\",
                "/"
            );
        }

        return transformedFilePath;
    }

    // Required system properties:
    //
    // niagara.link.supported           Required true or false depending on whether to
    //                                  test the link configuration API
    // niagara.link.readonly            Required true or false depending on whether the device is read only
    // niagara.link.modesSupported      Required comma separated list of modes supported, one or both of
    //                                  (standard,daisychain)
    // niagara.link.configurationFile   Required absolute file path of the link configuration file
    public static final String LINK_SUPPORTED_PROPERTY = "niagara.link.supported";
    private static final String LINK_READONLY_PROPERTY = "niagara.link.readonly";
    private static final String LINK_MODES_SUPPORTED_PROPERTY = "niagara.link.modesSupported";
    private static final String LINK_FILE_PATH_PROPERTY = "niagara.link.configurationFile";

    // System property cache used in this test
    private static String LINK_SUPPORTED;
    private static String LINK_READONLY;
    private static String LINK_MODES_SUPPORTED;
    private static String LINK_FILE_PATH;

    // Servlet API interface definition
    public static final String SERVLET_NAME = "linkcfg";
    public static final String SERVLET_LINK_SETTINGS_ELEM = "linkSettings";
    public static final String SERVLET_LINK_MODES_ELEM = "linkmodes";
    public static final String SERVLET_LINK_MODE_ELEM = "linkmode";
    public static final String SERVLET_LINK_READONLY_ATTR = "readonly";
    public static final String SERVLET_LINK_PATH_ATTR = "link_file_path";
    public static final String SERVLET_NAME_ATTR = "name";
    public static final String SERVLET_LINK_MODE_STANDARD = "standard";
    public static final String SERVLET_LINK_MODE_DAISYCHAIN = "daisychain";
    public static final char SERVLET_LINK_MODE_DELIMITER = ',';
}
