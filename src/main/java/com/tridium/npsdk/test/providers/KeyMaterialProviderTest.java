package com.tridium.npsdk.test.providers;

import com.tridium.nre.security.SecurityInitializer;

import java.io.File;
import java.security.SecureRandom;

import javax.baja.nre.util.ByteArrayUtil;

/**
 * KeyMaterialProviderTest - Test of the Key Material API
 */

public class KeyMaterialProviderTest extends PlatformProviderTest
{
    /**
     * Prints which implementation is in use, then sets every test key to absent so each test
     * starts without them.
     */
    @Override
    public void setup()
        throws Exception
    {
        super.setup();

        // The flag belongs to this instance, so the notice prints once per instance. Returning
        // here also skips the caching and key resets below, so those run only on this instance's
        // first setup call, while cleanup resets the keys every time.
        if (implementationPrinted)
        {
            return;
        }

        implementationPrinted = true;
        // The simple implementation is checked first, so it wins when both the environment
        // variable and the native system property are set.
        if (usingSimpleKeyMaterial)
        {
            System.out.println();
            System.out.println("NOTICE: Using simple key material implementation");
            System.out.println();
        }
        else if (usingNativeKeyMaterial)
        {
            System.out.println();
            System.out.println("NOTICE: Using native key material implementation");
            System.out.println();
        }
        else
        {
            System.out.println();
            System.out.println("NOTICE: Using standard key material implementation");
            System.out.println();
        }

        // Cache this value locally
        supportsKeyMaterialRecovery = platformProvider.supportsKeyMaterialRecovery();

        // Set the initial platform state for all test keys to be not present. On cleanup this
        // is set to prevent the test from leaving state around.
        platformProvider.setKeyMaterial(
            SECURITY_DIR,
            TEST_KEY_NAME,
            null
        );
        platformProvider.setKeyMaterial(
            SECURITY_DIR,
            "foo",
            null
        );

        // The recovery key is reset only when the platform reports recovery support, as cached
        // just above.
        if (supportsKeyMaterialRecovery)
        {
            platformProvider.setKeyMaterial(
                SECURITY_DIR,
                TEST_RECOVERY_KEY_NAME,
                null
            );
        }
    }

    @Override
    public void cleanup()
    {
        // Set the final (reset) state for all test keys to be not present
        platformProvider.setKeyMaterial(
            SECURITY_DIR,
            TEST_KEY_NAME,
            null
        );
        platformProvider.setKeyMaterial(
            SECURITY_DIR,
            "foo",
            null
        );

        // Uses the flag cached in setup or refreshed by testSupportsKeyMaterialRecovery, so a
        // recovery key that test created is removed here.
        if (supportsKeyMaterialRecovery)
        {
            platformProvider.setKeyMaterial(
                    SECURITY_DIR,
                    TEST_RECOVERY_KEY_NAME,
                    null
            );
        }
    }

    @Override
    public void testNullParameter()
    {
        System.out.println();

        System.out.println("IPlatformProvider::checkForKeyMaterialUpgrade(null, foo)");
        // Each call gets exactly one null argument. Queries must answer false, null or 0; an
        // exception would end the test instead.
        verify(!platformProvider.checkForKeyMaterialUpgrade(null, "foo"));

        System.out.println("IPlatformProvider::checkForKeyMaterialUpgrade(foo, null)");
        verify(!platformProvider.checkForKeyMaterialUpgrade(new File("foo"), null));

        System.out.println("IPlatformProvider::getKeyMaterial(null, foo)");
        verify(platformProvider.getKeyMaterial(null, "foo") == null);

        System.out.println("IPlatformProvider::getKeyMaterial(foo, null)");
        verify(platformProvider.getKeyMaterial(new File("foo"), null) == null);

        System.out.println("IPlatformProvider::getKeyMaterialLastModified(null, foo)");
        verify(platformProvider.getKeyMaterialLastModified(null, "foo") == 0L);

        System.out.println("IPlatformProvider::getKeyMaterialLastModified(foo, null)");
        verify(platformProvider.getKeyMaterialLastModified(new File("foo"), null) == 0L);

        System.out.println("IPlatformProvider::setKeyMaterial(null, foo, foo[])");
        // A one-byte payload keeps these cases off the unset path that null data takes, so they
        // must fail because of the null directory or name alone.
        verify(!platformProvider.setKeyMaterial(null, "foo", new byte[] { 0 }));

        System.out.println("IPlatformProvider::setKeyMaterial(foo, null, foo[])");
        verify(!platformProvider.setKeyMaterial(new File("foo"), null, new byte[] { 0 }));

        // Note - if no data is provided this should be treated as an unset operation (the key
        // material does not exist), and so this will return true on success.
        System.out.println("IPlatformProvider::setKeyMaterial(foo, foo, null)");
        verify(platformProvider.setKeyMaterial(new File("foo"), "foo", null));

        System.out.println();
    }

    @Override
    public void testTooLargeParameter()
    {
        System.out.println();

        System.out.println("IPlatformProvider::checkForKeyMaterialUpgrade(TOO_LARGE_STRING, foo)");
        // TOO_LARGE_STRING and TOO_LARGE_BYTES come from the superclass. Every oversized input
        // must be rejected with false, null or 0, one argument at a time.
        verify(!platformProvider.checkForKeyMaterialUpgrade(new File(TOO_LARGE_STRING), "foo"));

        System.out.println("IPlatformProvider::checkForKeyMaterialUpgrade(foo, TOO_LARGE_STRING)");
        verify(!platformProvider.checkForKeyMaterialUpgrade(new File("foo"), TOO_LARGE_STRING));

        System.out.println("IPlatformProvider::getKeyMaterial(TOO_LARGE_STRING, foo)");
        verify(platformProvider.getKeyMaterial(new File(TOO_LARGE_STRING), "foo") == null);

        System.out.println("IPlatformProvider::getKeyMaterial(foo, TOO_LARGE_STRING)");
        verify(platformProvider.getKeyMaterial(new File("foo"), TOO_LARGE_STRING) == null);

        System.out.println("IPlatformProvider::setKeyMaterial(TOO_LARGE_STRING, foo, foo[])");
        verify(!platformProvider.setKeyMaterial(new File(TOO_LARGE_STRING), "foo", new byte[] { 0 }));

        System.out.println("IPlatformProvider::getKeyMaterialLastModified(TOO_LARGE_STRING, foo)");
        verify(platformProvider.getKeyMaterialLastModified(new File(TOO_LARGE_STRING), "foo") == 0L);

        System.out.println("IPlatformProvider::getKeyMaterialLastModified(foo, TOO_LARGE_STRING)");
        verify(platformProvider.getKeyMaterialLastModified(new File("foo"), TOO_LARGE_STRING) == 0L);

        System.out.println("IPlatformProvider::setKeyMaterial(foo, TOO_LARGE_STRING, foo[])");
        verify(!platformProvider.setKeyMaterial(new File("foo"), TOO_LARGE_STRING, new byte[] { 0 }));

        System.out.println("IPlatformProvider::setKeyMaterial(foo, foo, TOO_LARGE_BYTES)");
        verify(!platformProvider.setKeyMaterial(new File("foo"), "foo", TOO_LARGE_BYTES));

        System.out.println();
    }

    /**
     * Takes one key through absent, set, overwritten and cleared, checking its value and last
     * modified time at each stage. The first check relies on setup or cleanup having removed the
     * key.
     */
    public void testGetSetKeyMaterial()
    {
        System.out.println();

        // Initial validation of the key. There is no matching recovery key present in this test.
        // This key should be initially not present, as cleanup would remove it.
        System.out.print("IPlatformProvider::getKeyMaterial(" + SECURITY_DIR + ", " + TEST_KEY_NAME + ") = ");

        byte[] currentKeyMaterial = platformProvider.getKeyMaterial(
            SECURITY_DIR,
            TEST_KEY_NAME
        );
        System.out.println(ByteArrayUtil.toHexString(currentKeyMaterial));

        verify(
            currentKeyMaterial == null,
            "Found key material " + ByteArrayUtil.toHexString(currentKeyMaterial) +
            " when expecting null value"
        );

        // Initial validation of the key last modified time. This should also return 0 -- there
        // is no key present.
        System.out.print("IPlatformProvider::getKeyMaterialLastModified(" + SECURITY_DIR + ", " + TEST_KEY_NAME + ") = ");

        long lastModifiedTime = platformProvider.getKeyMaterialLastModified(
            SECURITY_DIR,
            TEST_KEY_NAME
        );
        System.out.println(lastModifiedTime);

        verify(
            lastModifiedTime == 0,
            String.format("Key material last modified value should be 0 for non-existent key, found %d", lastModifiedTime)
        );

        // Key is not present, try to set a new value
        byte[] newKeyMaterial = new byte[32];
        // Random 32 bytes make a leftover key from an earlier run very unlikely to match by
        // chance.
        new SecureRandom().nextBytes(newKeyMaterial);

        System.out.println("IPlatformProvider::setKeyMaterial(" + SECURITY_DIR +
                           ", " + TEST_KEY_NAME + ", " + ByteArrayUtil.toHexString(newKeyMaterial) + ")");

        if (!platformProvider.setKeyMaterial(
                SECURITY_DIR,
                TEST_KEY_NAME,
                newKeyMaterial
            )
        )
        {
            verify(false, "Failed to set key material when expected success");
        }

        // Taken only after setKeyMaterial returns, so the accepted window is centred just after
        // the write.
        long beginningLastModifiedTime = System.currentTimeMillis();

        // Validation of the key last modified time. This should now return a recent time
        // that, allowing for small differences in clock behavior between us and the
        // backend component, is within two seconds of the time measured right after
        // setting the key.
        System.out.print("IPlatformProvider::getKeyMaterialLastModified(" + SECURITY_DIR + ", " + TEST_KEY_NAME + ") = ");

        lastModifiedTime = platformProvider.getKeyMaterialLastModified(
            SECURITY_DIR,
            TEST_KEY_NAME
        );
        System.out.println(lastModifiedTime);

        // For example, a reference time of 1,000,000 ms accepts timestamps from 998,000 to
        // 1,002,000 ms.
        long minimumLastModifiedTime = beginningLastModifiedTime - 2000;
        long maximumLastModifiedTime = beginningLastModifiedTime + 2000;

        verify(
            lastModifiedTime <= maximumLastModifiedTime && lastModifiedTime >= minimumLastModifiedTime,
            String.format("Key material last modified value %d outside of acceptable range %d - %d",
                lastModifiedTime,
                minimumLastModifiedTime,
                maximumLastModifiedTime)
        );


        // Check that the key we set is the key we actually get back
        System.out.print("IPlatformProvider::getKeyMaterial(" + SECURITY_DIR + ", " + TEST_KEY_NAME + ") = ");

        byte[] resultKeyMaterial = platformProvider.getKeyMaterial(
            SECURITY_DIR,
            TEST_KEY_NAME
        );
        System.out.println(ByteArrayUtil.toHexString(resultKeyMaterial));

        if (resultKeyMaterial == null)
        {
            verify(false,
                "Failed to get key material with recovery key '" + TEST_KEY_NAME + "', " +
                "should have existed"
            );
        }

        String expected = ByteArrayUtil.toHexString(newKeyMaterial);
        String actual = ByteArrayUtil.toHexString(resultKeyMaterial);

        verify(
            expected.equals(actual),
            "Key material did not match expectations, expected '" + expected + "', got '" + actual + "'"
        );

        // ----------------------------------------------------------------------------------- //
        //
        // Second round. Pause just long enough to ensure the key timestamp has a chance to change.
        // Set a new different key and verify the last modified time of the key has changed.
        try
        {
            // 2500 ms is more than the 2000 ms tolerance, so the second window starts at least 500
            // ms after the first reference time. An interrupt ends the pause early and is ignored.
            Thread.sleep(2500);
        }
        catch (InterruptedException e) {}

        // Set a new key to something different
        new SecureRandom().nextBytes(newKeyMaterial);

        // The same array was refilled in place, so the value checked below is the second key, not
        // the first.
        System.out.println("IPlatformProvider::setKeyMaterial(" + SECURITY_DIR +
            ", " + TEST_KEY_NAME + ", " + ByteArrayUtil.toHexString(newKeyMaterial) + ")");

        if (!platformProvider.setKeyMaterial(
                SECURITY_DIR,
                TEST_KEY_NAME,
                newKeyMaterial
            )
        )
        {
            verify(false, "Failed to set key material when expected success");
        }

        beginningLastModifiedTime = System.currentTimeMillis();

        // Validation of the key last modified time. This should now return a recent time
        // that, allowing for small differences in clock behavior between us and the
        // backend component, is within two seconds of the time measured right after
        // setting the key.
        System.out.print("IPlatformProvider::getKeyMaterialLastModified(" + SECURITY_DIR + ", " + TEST_KEY_NAME + ") = ");

        lastModifiedTime = platformProvider.getKeyMaterialLastModified(
            SECURITY_DIR,
            TEST_KEY_NAME
        );
        System.out.println(lastModifiedTime);

        minimumLastModifiedTime = beginningLastModifiedTime - 2000;
        maximumLastModifiedTime = beginningLastModifiedTime + 2000;

        verify(
            lastModifiedTime <= maximumLastModifiedTime && lastModifiedTime >= minimumLastModifiedTime,
            String.format("Key material last modified value %d outside of acceptable range %d - %d",
                lastModifiedTime,
                minimumLastModifiedTime,
                maximumLastModifiedTime)
        );


        // Check that the key we set is the key we actually get back
        System.out.print("IPlatformProvider::getKeyMaterial(" + SECURITY_DIR + ", " + TEST_KEY_NAME + ") = ");

        resultKeyMaterial = platformProvider.getKeyMaterial(
            SECURITY_DIR,
            TEST_KEY_NAME
        );
        System.out.println(ByteArrayUtil.toHexString(resultKeyMaterial));

        if (resultKeyMaterial == null)
        {
            verify(false,
                "Failed to get key material with recovery key '" + TEST_KEY_NAME + "', " +
                "should have existed"
            );
        }

        expected = ByteArrayUtil.toHexString(newKeyMaterial);
        actual = ByteArrayUtil.toHexString(resultKeyMaterial);

        verify(
            expected.equals(actual),
            "Key material did not match expectations, expected '" + expected + "', got '" + actual + "'"
        );

        // ----------------------------------------------------------------------------------- //
        //
        // Final round. Clear the key and verify it is not present.

        // Now clear the key.
        System.out.println("IPlatformProvider::setKeyMaterial(" + SECURITY_DIR +
            ", " + TEST_KEY_NAME + ", null)");

        if (!platformProvider.setKeyMaterial(
                SECURITY_DIR,
                TEST_KEY_NAME,
                null
            )
        )
        {
            verify(false, "Failed to set key material when expected success");
        }

        // Ensure key no longer exists
        System.out.print("IPlatformProvider::getKeyMaterial(" + SECURITY_DIR + ", " + TEST_KEY_NAME + ") = ");

        resultKeyMaterial = platformProvider.getKeyMaterial(
            SECURITY_DIR,
            TEST_KEY_NAME
        );
        System.out.println(ByteArrayUtil.toHexString(resultKeyMaterial));

        // The expected value is the hex rendering of null, so a null result matches whatever text
        // toHexString produces for null.
        expected = ByteArrayUtil.toHexString(null);
        actual = ByteArrayUtil.toHexString(resultKeyMaterial);

        verify(
            expected.equals(actual),
            "Key material did not match expectations when cleared, expected '" + expected + "', got '" + actual + "'"
        );

        // Validation of the last modified time of the key. This should also return 0 as there
        // is no key present. This should be a fixed 0, so no range check is applied.
        System.out.print("IPlatformProvider::getKeyMaterialLastModified(" + SECURITY_DIR + ", " + TEST_KEY_NAME + ") = ");

        lastModifiedTime = platformProvider.getKeyMaterialLastModified(
            SECURITY_DIR,
            TEST_KEY_NAME
        );
        System.out.println(lastModifiedTime);

        verify(
            lastModifiedTime == 0,
            String.format("Key material last modified value should be 0 for removed key, found %d", lastModifiedTime)
        );

        System.out.println();
    }

    public void testSupportsKeyMaterialRecovery()
    {
        System.out.println();

        // This is tested in conjunction with the conditional check in setup whether to run the
        // recovery key functionality.
        System.out.print("IPlatformProvider::supportsKeyMaterialRecovery() = ");

        // Refreshes the field so that cleanup removes the recovery key created below.
        supportsKeyMaterialRecovery = platformProvider.supportsKeyMaterialRecovery();
        System.out.println(supportsKeyMaterialRecovery);

        if (supportsKeyMaterialRecovery)
        {
            // Key recovery is supported on this platform, exercise the API for it appropriately.
            byte[] data = new byte[32];
            // Fresh random bytes, so a stale recovery key from an earlier run will not match.
            new SecureRandom().nextBytes(data);

            if (
                !platformProvider.setKeyMaterial(
                    SECURITY_DIR,
                    TEST_RECOVERY_KEY_NAME,
                    data
                )
            )
            {
                verify(false, "Failed to set key material with recovery key '" +
                    TEST_RECOVERY_KEY_NAME + "' -> '" + ByteArrayUtil.toHexString(data) + "'");
            }

            byte[] recoveryKey = platformProvider.getKeyMaterial(
                SECURITY_DIR,
                TEST_RECOVERY_KEY_NAME
            );

            if (recoveryKey == null)
            {
                verify(false, "Failed to get key material with recovery key '" +
                    TEST_RECOVERY_KEY_NAME + "', should have existed");
            }

            String expected = ByteArrayUtil.toHexString(data);
            String actual = ByteArrayUtil.toHexString(recoveryKey);

            verify(
                expected.equals(actual),
                "Recovery key did not match expectations, expected '" + expected + "', got '" + actual + "'"
            );
        }

        System.out.println();
    }

    // System property set when the native key material implementation is in use
    private static final boolean usingNativeKeyMaterial =
        Boolean.getBoolean("niagara.use.native.key.material");

    // System environment variable set to use the simple key material implementation
    private static final boolean usingSimpleKeyMaterial =
        System.getenv("NIAGARA_USE_SIMPLE_KM") != null;

    /**
     * Resolved once when the class loads. Every key in these tests is read and written in this
     * directory.
     */
    private static final File SECURITY_DIR =
            SecurityInitializer.getInstance().getSecurityInfoProvider().getSecurityDir();

    // Names of the test keys. If recovery keys are supported, the recovery key is also
    // created while verifying recovery key functionality.
    private static final String TEST_KEY_NAME = ".km_KeyMaterialProviderTest";
    private static final String TEST_RECOVERY_KEY_NAME = ".km_KeyMaterialProviderTest.rec";

    // Recovery key support enabled in the current platform configuration (per platform implementation)
    private boolean supportsKeyMaterialRecovery;

    // True after the implementation has been verbosely printed on this instance
    private boolean implementationPrinted;
}
