/*
 * Checks the values a platform provider reports about its host, operating system and extra parts,
 * plus the nreVersion.xml and jreVersion.xml files, against format rules and against lists of
 * reserved or placeholder values. Each public test method reads its values through the inherited
 * platformProvider, prints them, and reports every broken rule through the inherited verify call
 * with a descriptive message. Three static helpers, validateName, validateVersion and
 * validateBoolean, hold the format rules that the tests share. Most reserved-name and placeholder
 * checks apply only when PlatformUtil reports an NPSDK platform and the runner's TRIDIUM_NPSDK
 * flag is false. The tests read the provider themselves and do not depend on one another's
 * results.
 */
package com.tridium.npsdk.test.providers;

import com.tridium.npsdk.test.PlatformProviderAPITestRunner;
import com.tridium.nre.platform.PlatformUtil;

import java.io.File;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * SystemInfoProviderTest tests:
 * <ul>
 * <li>IPlatformProvider::getHostId()</li>
 * <li>IPlatformProvider::getHostModel()</li>
 * <li>IPlatformProvider::getHostModelVersion()</li>
 * <li>IPlatformProvider::getHostProduct()</li>
 * <li>IPlatformProvider::getHostVendor()</li>
 * <li>IPlatformProvider::getHostSerialNumber()</li>
 * <li>IPlatformProvider::getHostParts()</li>
 * <li>IPlatformProvider::getOsName()</li>
 * <li>IPlatformProvider::getOsVersion()</li>
 * <li>IPlatformProvider::getOsDescription()</li>
 * <li>IPlatformProvider::getOsArchitecture()</li>
 * <li>IPlatformProvider::isOsInstallable()</li>
 * <li>nreVersion.xml</li>
 * <li>jreVersion.xml</li>
 * </ul>
 * <p>
 * Failures will indicate areas where the platform defined by the vendor needs
 * to be customized. Specifically, if the test produces a failure saying to
 * replace a default platform info value.
 * </p>
 */
public class SystemInfoProviderTest
        extends PlatformProviderTest
{
    /**
     * @return True if name contains only letters, digits, and '-'
     */
    static boolean validateName(String nameString)
    {
        // Null and empty both fail, so callers can pass a provider value straight in without their
        // own null check, and a missing value is reported as an invalid name.
        if (nameString == null)
        {
            return false;
        }

        if (nameString.isEmpty())
        {
            return false;
        }

        // Each character must pass Character.isLetterOrDigit, which accepts any Unicode letter or
        // digit and not only ASCII, or be a hyphen; e.g. "JACE-42" passes, while "JACE_42" and
        // "a.b" fail at the first bad character.
        for (int i = 0 ; i < nameString.length() ; i++)
        {
            char c = nameString.charAt(i);

            boolean validChar = Character.isLetterOrDigit(c) || (c == '-');

            if (!validChar)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Accepts dot-separated non-negative integers: "4.10.1" yields tokens 4, 10 and 1 and passes,
     * "4.x" fails when parseInt throws, and "-1" fails the sign check. StringTokenizer skips empty
     * tokens, so "1..2" passes and an empty string yields no tokens and passes, which is why
     * callers that need a value check for emptiness themselves.
     */
    static boolean validateVersion(String versionString)
    {
        if (versionString == null)
        {
            return false;
        }

        // A space anywhere rejects the whole string before any token is parsed, e.g. "1. 2".
        if (versionString.contains(" "))
        {
            return false;
        }

        try
        {
            StringTokenizer st = new StringTokenizer(versionString, ".");

            while (st.hasMoreTokens())
            {
                // parseInt accepts a leading plus sign, so "+1" counts as 1, while a token too
                // large for an int, such as "99999999999", throws and is caught below.
                int x = Integer.parseInt(st.nextToken());

                if (x < 0)
                {
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception while tokenizing or parsing, including NumberFormatException, means
            // the string is not a version.
            return false;
        }

        return true;
    }

    static boolean validateBoolean(String booleanString)
    {
        if (booleanString == null)
        {
            return false;
        }

        // Matching is exact and case-sensitive, so "True", "TRUE" or " true" fail; only the two
        // lowercase literals pass.
        return "true".equals(booleanString) || "false".equals(booleanString);
    }

    /**
     * Compared case-insensitively in testGetHostVendor, where it is required on one branch and
     * forbidden on the other.
     */
    private static final String TRIDIUM_VENDOR = "tridium";

    /**
     * Overridden with an empty body, so the inherited null-parameter test does nothing for this
     * class.
     */
    @Override
    public void testNullParameter()
    {
    }

    /**
     * Overridden with an empty body, so the inherited oversized-parameter test does nothing for
     * this class.
     */
    @Override
    public void testTooLargeParameter()
    {
    }

    /**
     * Verify IPlatformProvider::getHostId()
     */
    public void testGetHostId()
    {
        // Read once into a local for printing and the format checks; the null check below queries
        // the provider again.
        String hostId = platformProvider.getHostId();

        System.out.println("IPlatformProvider::getHostId()");
        System.out.println();
        System.out.println("  host id = '" + hostId + "'");
        System.out.println();

        // Host id is not null
        verify(platformProvider.getHostId() != null, "Host ID should not be null");

        // Host id only contains alpha-numeric chars or '-' (except for indeterminate)
        if ((hostId.length() > 0) && (hostId.charAt(hostId.length() - 1) == '#'))
        {
            // Must remove trailing # for indeterminate in this case
            verify(validateName(hostId.substring(0, (hostId.length() - 1))),
                    "Invalid Indeterminate Host ID '" + hostId + "', must contain only alpha-numeric or - before the terminal #");
        }
        else
        {
            // An ID ending in '#' goes through the branch above with exactly one trailing '#'
            // removed, e.g. "ABC-12#" is validated as "ABC-12", and a lone "#" leaves an empty
            // string that fails. Any other ID is validated whole here.
            verify(validateName(hostId),
                    "Invalid Host ID '" + hostId + "', must contain only alpha-numeric or -");
        }

        // Both default IDs are rejected in any letter case, e.g. "lnx-0000-0000-0000-0000" fails
        // too.
        verify(!"LNX-0000-0000-0000-0000".equalsIgnoreCase(hostId), "Host ID can not be the default implementation");
        verify(!"NPSDK-EVAL-0000-0000-0000-0000".equalsIgnoreCase(hostId), "Host ID can not be the default implementation");

        // The prefix check runs only on an NPSDK platform when TRIDIUM_NPSDK is false and the
        // system property niagara.test.noHostIdCheck is not "true"; Boolean.getBoolean reads that
        // system property, it does not parse a string.
        if (PlatformUtil.isNpsdkPlatform() && !PlatformProviderAPITestRunner.TRIDIUM_NPSDK && !Boolean.getBoolean("niagara.test.noHostIdCheck"))
        {
            // Lowercasing with Locale.ENGLISH keeps the result independent of the default locale,
            // so the prefix tests behave the same under, e.g., a Turkish locale where 'I' would
            // become a dotless i.
            hostId = hostId.toLowerCase(Locale.ENGLISH);

            // Any of the four reserved prefixes fails the test after printing a banner; thanks to
            // the lowercasing, "WIN-1234" is caught just like "win-1234".
            if (hostId.startsWith("win-") || hostId.startsWith("qnx-") || hostId.startsWith("lnx-") || hostId.startsWith("atlas-"))
            {
                System.out.println("*****************************************************************************************************************");
                System.out.println("* WARNING: Using a Tridium host ID prefix, this must be customized to vendor specific value before production!! *");
                System.out.println("*****************************************************************************************************************");

                verify(false, "Using Tridium host ID format");
            }
        }
    }

    /**
     * Verify IPlatformProvider::getHostModel()
     */
    public void testGetHostModel()
    {
        // validateName rejects null, so a null model fails the format check; the equalsIgnoreCase
        // calls below are made on the literals and simply return false for null.
        String model = platformProvider.getHostModel();

        System.out.println("IPlatformProvider::getHostModel()");
        System.out.println();
        System.out.println("  model = '" + model + "'");
        System.out.println();

        // Host model only contains alpha-numeric chars or '-'
        verify(validateName(model), "Invalid Host model '" + model + "', must contain only alpha-numeric or -");

        // The reserved model list and the placeholder check apply only on an NPSDK platform with
        // TRIDIUM_NPSDK false; elsewhere only the format rule above holds.
        if (PlatformUtil.isNpsdkPlatform() && !PlatformProviderAPITestRunner.TRIDIUM_NPSDK)
        {
            // Model not part of Tridium product list
            if ("Workstation".equalsIgnoreCase(model) ||
                    "NPM2".equalsIgnoreCase(model) ||
                    "NPM3".equalsIgnoreCase(model) ||
                    "NPM3E".equalsIgnoreCase(model) ||
                    "NPM6".equalsIgnoreCase(model) ||
                    "NPM6E".equalsIgnoreCase(model) ||
                    "JVLN".equalsIgnoreCase(model) ||
                    "TITAN".equalsIgnoreCase(model) ||
                    "JACE-8000".equalsIgnoreCase(model) ||
                    "EDGE10".equalsIgnoreCase(model) ||
                    "ATLAS".equalsIgnoreCase(model) ||
                    "ATLAS-SD".equalsIgnoreCase(model) ||
                    "JACE-9000".equalsIgnoreCase(model))
            {
                // Every reserved name matches in any letter case, e.g. "npm3" is rejected like
                // "NPM3".
                verify(false, "Host model can not be '" + model + "', only available for Tridium products");
            }

            // The placeholder model value counts as a failure, so an unmodified default cannot
            // pass.
            if ("unknownModel".equalsIgnoreCase(model))
            {
                System.out.println("*************************************************************************");
                System.out.println("* WARNING: Using default host model, must customize before production!! *");
                System.out.println("*************************************************************************");

                verify(false, "Using default host model");
            }
        }
    }

    /**
     * Verify IPlatformProvider::getHostModelVersion()
     */
    public void testGetHostModelVersion()
    {
        // Unlike the host model, the model version may be empty; only null and badly formed
        // non-empty values fail.
        String version = platformProvider.getHostModelVersion();

        System.out.println("IPlatformProvider::getHostModelVersion()");
        System.out.println();
        System.out.println("  version = '" + version + "'");
        System.out.println();

        // version is not null
        verify(version != null, "Host model version can not be null");

        // Returning after the failed null check keeps the isEmpty call below from running on null.
        if (version == null)
        {
            return;
        }

        // version only contains numeric, '.'
        if (!version.isEmpty())
        {
            // A non-empty version must be dot-separated non-negative integers, e.g. "1.0" passes
            // and "1.0b" fails.
            verify(validateVersion(version), "Invalid version format for version '" + version + "'");
        }
    }

    /**
     * Verify IPlatformProvider::getHostProduct()
     */
    public void testGetHostProduct()
    {
        String product = platformProvider.getHostProduct();

        System.out.println("IPlatformProvider::getHostProduct()");
        System.out.println();
        System.out.println("  product = '" + product + "'");
        System.out.println();

        // product is not null
        verify(product != null, "Host product can not be null");

        // Returning after the failed null check keeps the isEmpty and comparison calls below from
        // running on null.
        if (product == null)
        {
            return;
        }

        // Outside this branch the product only has to be non-null; no format rule applies to it
        // anywhere in this test.
        if (PlatformUtil.isNpsdkPlatform() && !PlatformProviderAPITestRunner.TRIDIUM_NPSDK)
        {
            // product length is greater than 0
            verify(!product.isEmpty(), "Host model can not be zero length");

            // Product not part of Tridium product list
            if ("Workstation".equalsIgnoreCase(product) ||
                    "NPM2".equalsIgnoreCase(product) ||
                    "NPM3".equalsIgnoreCase(product) ||
                    "NPM3E".equalsIgnoreCase(product) ||
                    "NPM6".equalsIgnoreCase(product) ||
                    "NPM6E".equalsIgnoreCase(product) ||
                    "JVLN".equalsIgnoreCase(product) ||
                    "TITAN".equalsIgnoreCase(product) ||
                    "JACE-8000".equalsIgnoreCase(product) ||
                    "EDGE10".equalsIgnoreCase(product) ||
                    "ATLAS".equalsIgnoreCase(product) ||
                    "ATLAS-SD".equalsIgnoreCase(product) ||
                    "JACE-9000".equalsIgnoreCase(product))
            {
                // Same reserved list as the model test, compared in any letter case.
                verify(false, "Host product can not be '" + product + "', only available for Tridium products");
            }

            // The placeholder product value counts as a failure so an unmodified default cannot
            // pass.
            if ("unknownProduct".equalsIgnoreCase(product))
            {
                System.out.println("***************************************************************************");
                System.out.println("* WARNING: Using default host product, must customize before production!! *");
                System.out.println("***************************************************************************");

                verify(false, "Using default host product");
            }
        }
    }

    /**
     * Verify IPlatformProvider::getHostVendor()
     */
    public void testGetHostVendor()
    {
        // validateName rejects null and empty, so every vendor must be a non-empty name of
        // letters, digits and hyphens before the branch rules below apply.
        String vendor = platformProvider.getHostVendor();

        System.out.println("IPlatformProvider::getHostVendor()");
        System.out.println();
        System.out.println("  vendor = '" + vendor + "'");
        System.out.println();

        // Host vendor only contains alpha-numeric chars or '-'
        verify(validateName(vendor), "Invalid Host vendor '" + vendor + "', must contain only alpha-numeric or -");

        // If creating a Tridium product then vendor must match Tridium string
        if (!PlatformUtil.isTridiumPlatform() && !PlatformProviderAPITestRunner.TRIDIUM_NPSDK)
        {
            // This branch runs only when isTridiumPlatform and TRIDIUM_NPSDK are both false, and
            // it adds rules only on an NPSDK platform; if either flag is true, the else branch
            // instead requires the vendor to equal TRIDIUM_VENDOR.
            if (PlatformUtil.isNpsdkPlatform())
            {
                // The reserved vendor string is refused in any letter case on an NPSDK platform.
                verify(!TRIDIUM_VENDOR.equalsIgnoreCase(vendor), "Host vendor invalid for NPSDK product, must not be 'tridium'");

                // The placeholder vendor value counts as a failure so an unmodified default cannot
                // pass.
                if ("unknownVendor".equalsIgnoreCase(vendor))
                {
                    System.out.println("**************************************************************************");
                    System.out.println("* WARNING: Using default host vendor, must customize before production!! *");
                    System.out.println("**************************************************************************");

                    verify(false, "Using default host vendor");
                }
            }
        }
        else
        {
            // Tridium is the only allowed vendor for a Tridium product
            verify(TRIDIUM_VENDOR.equalsIgnoreCase(vendor), "Host vendor invalid for Tridium product, must be 'tridium'");
        }
    }

    /**
     * Verify IPlatformProvider::getHostSerialNumber()
     */
    public void testGetHostSerialNumber()
    {
        // The serial number has no format rule; only null, empty and the placeholder value are
        // checked.
        String serialNumber = platformProvider.getHostSerialNumber();

        System.out.println("IPlatformProvider::getHostSerialNumber()");
        System.out.println();
        System.out.println("  serial number = '" + serialNumber + "'");
        System.out.println();

        // Host serial number is not null
        verify(serialNumber != null, "Host serial number can not be null");

        // Returning after the failed null check keeps the isEmpty call below from running on null.
        if (serialNumber == null)
        {
            return;
        }

        // Emptiness and the placeholder value are only checked on an NPSDK platform with
        // TRIDIUM_NPSDK false; elsewhere an empty serial number passes.
        if (PlatformUtil.isNpsdkPlatform() && !PlatformProviderAPITestRunner.TRIDIUM_NPSDK)
        {
            // Host serial number is length of greater than 0
            verify(!serialNumber.isEmpty(), "Host serial number can not be zero length");

            if ("unknownSerialNumber".equalsIgnoreCase(serialNumber))
            {
                System.out.println("***************************************************************************");
                System.out.println("* WARNING: Using default host serial number, must customize before production!! *");
                System.out.println("***************************************************************************");

                verify(false, "Using default host serial number");
            }
        }
    }

    /**
     * Verify IPlatformProvider::getHostParts()
     */
    public void testGetHostParts()
    {
        // The expected shape is a parts element holding part children, e.g. <parts><part
        // name="io-a" version="1.2" installable="true"/></parts>; an empty string means no extra
        // parts.
        String parts = platformProvider.getHostParts();

        System.out.println("IPlatformProvider::testGetHostParts()");
        System.out.println();
        System.out.println(parts);
        System.out.println();

        // Host parts is not null
        verify(parts != null, "Host parts can not be null, use empty string or \"<parts/>\" if no extra parts are defined");

        if (parts == null)
        {
            return;
        }

        // If host parts is empty, nothing more to verify
        if (parts.isEmpty())
        {
            // An empty string skips XML parsing entirely, so it is accepted alongside an empty
            // parts element.
            return;
        }

        XElem partsElem;

        // Host parts must parse as valid XML
        try
        {
            // Any exception from XParser is reported as a single failure, and the method returns
            // because partsElem has no value to check.
            partsElem = XParser.make(parts).parse();
        }
        catch (Exception e)
        {
            verify(false, "Failed to parse getHostParts as an XML element, must be valid XML");

            e.printStackTrace();

            return;
        }

        // Top level element
        verify("parts".equals(partsElem.name()), "Parent element of getHostParts must be 'parts', actual name was '" + partsElem.name() + "'");

        // Validate all part elements listed in the host parts element
        for (XElem part : partsElem.elems())
        {
            // Sub element must be 'part'
            verify("part".equals(part.name()), "Sub-elements of getHostParts 'parts' must be 'part', actual name was '" + part.name() + "'");

            // Part must have 'name' attr
            verify(part.get("name", null) != null, "Part element is missing name");

            // 'name' attr must only contain alpha-numeric or '-'
            verify(validateName(part.get("name", null)),
                    "Invalid part name '" + part.get("name", null) + "', must contain only alpha-numeric or -");

            // partName is used only to label the messages for the version and installable checks
            // below.
            String partName = part.get("name");
            assert partName != null;

            // version attr must exist
            verify(part.get("version", null) != null, "Part \"" + partName + "\" is missing 'version'");

            // version attr must only contain numeric or '.'
            verify(validateVersion(part.get("version", null)),
                    "Invalid part version '" + part.get("version", null) + "' for \"" + partName + "\", must contain only numeric or .");

            // Don't care about 'desc' or 'description' or 'vendor'
            part.get("desc", part.get("description", null));
            part.get("vendor", null);

            // false or true if set
            String installable = part.get("installable", null);

            // installable is optional; when present it must be exactly "true" or "false", so "yes"
            // or "TRUE" fail.
            if (installable != null)
            {
                verify(validateBoolean(installable),
                        "Invalid part installable field '" + part.get("installable", null) + "' for \"" + partName + "\", must be \"true\" or \"false\"");
            }
        }
    }

    /**
     * Verify IPlatformProvider::getOsName()
     */
    public void testOsName()
    {
        // validateName rejects null and empty, so a non-empty OS name of letters, digits and
        // hyphens is required on every platform.
        String name = platformProvider.getOsName();

        System.out.println("IPlatformProvider::getOsName()");
        System.out.println();
        System.out.println("  name = '" + name + "'");
        System.out.println();

        // OS name only contains alpha-numeric chars or '-'
        verify(validateName(name), "Invalid OS name '" + name + "', must contain only alpha-numeric or -");

        // The calls to startsWith below are only reached on an NPSDK platform with TRIDIUM_NPSDK
        // false.
        if (PlatformUtil.isNpsdkPlatform() && !PlatformProviderAPITestRunner.TRIDIUM_NPSDK)
        {
            // OS name is not part of Tridium product list
            if (name.startsWith("tridium-") || name.startsWith("qnx-jace-"))
            {
                // These prefix checks are case-sensitive, unlike the reserved model and product
                // lists.
                verify(false, "OS name can not be '" + name + "', only available for Tridium products");
            }

            // The vendor is read from the provider again rather than taken from testGetHostVendor,
            // so this test stands alone; a null vendor skips the prefix check.
            String hostVendor = platformProvider.getHostVendor();

            // Vendor name must not be part of the OS name (vendor is automatically added to part list)
            if (hostVendor != null && name.startsWith(hostVendor))
            {
                // E.g. vendor "ab" with OS name "ab-linux" fails; the match is case-sensitive, so
                // "AB-linux" passes.
                verify(false, "OS name '" + name + "' should not start with vendor '" + hostVendor + "' - vendor is automatically added in part list");
            }
        }
    }

    /**
     * Verify IPlatformProvider::getOsVersion()
     */
    public void testOsVersion()
    {
        String version = platformProvider.getOsVersion();

        System.out.println("IPlatformProvider::getOsVersion()");
        System.out.println();
        System.out.println("  version = '" + version + "'");
        System.out.println();

        // OS version is not null
        verify(version != null, "OS version can not be null");

        // Returning after the failed null check skips validateVersion, which would otherwise fail
        // on null a second time; an empty OS version passes here because validateVersion accepts
        // it.
        if (version == null)
        {
            return;
        }

        // OS version only contains numeric, '.'
        verify(validateVersion(version), "Invalid version format for version '" + version + "'");
    }

    /**
     * Verify IPlatformProvider::getOsDescription()
     */
    public void testOsDescription()
    {
        // Only null fails; an empty description is accepted and no format rule applies.
        String description = platformProvider.getOsDescription();

        System.out.println("IPlatformProvider::getOsDescription()");
        System.out.println();
        System.out.println("  desc = '" + description + "'");
        System.out.println();

        // OS description is not null (use empty string if description is not relevant)
        verify(description != null, "OS description can not be null");
    }

    /**
     * Verify IPlatformProvider::getOsArchitecture()
     */
    public void testOsArchitecture()
    {
        // validateName rejects null and empty, so e.g. "arm64" and "x86-64" pass while "x86_64"
        // fails on the underscore.
        String architecture = platformProvider.getOsArchitecture();

        System.out.println("IPlatformProvider::getOsArchitecture()");
        System.out.println();
        System.out.println("  arch = '" + architecture + "'");
        System.out.println();

        // OS architecture is string with only alpha-numeric or '-'
        verify(validateName(architecture), "Invalid Host architecture '" + architecture + "', must contain only alpha-numeric or -");
    }

    /**
     * Verify IPlatformProvider::isOsInstallable()
     */
    public void testIsOsInstallable()
    {
        // isOsInstallable is called twice, once for printing and once for the decision below.
        System.out.println("IPlatformProvider::isOsInstallable()");
        System.out.println();
        System.out.println("  rc = " + platformProvider.isOsInstallable());
        System.out.println();

        // Only an installable OS must report a version; the explicit empty check is needed because
        // validateVersion alone would accept an empty string.
        if (platformProvider.isOsInstallable())
        {
            String version = platformProvider.getOsVersion();

            // Cannot be null if OS install-able
            verify(version != null, "OS version can not be null if OS installable == true");

            if (version == null)
            {
                return;
            }

            // Cannot be zero if OS install-able
            verify(!version.isEmpty(), "OS version can not be zero length if OS installable == true");

            // Should make sense
            verify(validateVersion(version), "Invalid OS version '" + version + "' if OS installable == true");
        }
    }

    /**
     * Verify nreVersion.xml
     */
    public void testNreVersion()
    {
        // The path comes from the niagara.home system property, e.g. "/opt/home" gives
        // "/opt/home/bin/nreVersion.xml" where the separator is '/'; if the property is unset,
        // concatenation starts the path with "null".
        String nreVersionPath = System.getProperty("niagara.home") + File.separator + "bin" + File.separator + "nreVersion.xml";

        File nreVersionFile = new File(nreVersionPath);

        // The missing-file message carries the full expected path so the location can be checked.
        if (!nreVersionFile.exists())
        {
            verify(false, "nreVersion.xml does not exist, expected path = '" + nreVersionPath + "'");
        }

        XElem nreVersionXml;

        try
        {
            // Any exception from reading or parsing the file, or thrown by the checks inside this
            // block, is reported once by the catch below with its message.
            nreVersionXml = XParser.make(new File(nreVersionPath)).parse();

            System.out.println();
            System.out.println("  Using nreVersion.xml: ");
            System.out.println();
            nreVersionXml.dump();
            System.out.println();

            // top level must be nre
            verify("nre".equals(nreVersionXml.name()), "nreVersion.xml has to use name 'nre' for element");

            // Attributes are read with a null default so missing ones are reported by the checks
            // below; desc falls back to a description attribute when desc is absent.
            String name = nreVersionXml.get("name", null);
            String desc = nreVersionXml.get("desc", nreVersionXml.get("description", null));
            String version = nreVersionXml.get("version", null);

            verify(name != null, "nreVersion.xml does not define a 'name' element, invalid file format");

            // The assert only runs with assertions enabled; the verify above is what reports a
            // missing name.
            assert name != null;

            // name only contains alpha-numeric chars or '-'
            verify(validateName(name), "nreVersion.xml does not define a valid 'name' element, name = '" + name + "', use only alpha-numeric or -");

            // The placeholder NRE name fails whatever the platform flags are, in any letter case.
            if ("nre-core-npsdk".equalsIgnoreCase(name))
            {
                System.out.println("**********************************************************************************");
                System.out.println("* WARNING: Using default nreVersion.xml name, must customize before production!! *");
                System.out.println("**********************************************************************************");

                verify(false, "Using default nreVersion.xml name '" + name + "'");
            }

            // The reserved NRE part names are refused only on an NPSDK platform with TRIDIUM_NPSDK
            // false, compared in any letter case.
            if (PlatformUtil.isNpsdkPlatform() && !PlatformProviderAPITestRunner.TRIDIUM_NPSDK)
            {
                // Name not part of Tridium product list
                if ("nre-core-win-x64".equalsIgnoreCase(name) ||
                        "nre-core-linux-x64".equalsIgnoreCase(name) ||
                        "nre-core-win-x86".equalsIgnoreCase(name) ||
                        "nre-core-qnx-ppc".equalsIgnoreCase(name) ||
                        "nre-core-qnx-armle-v7".equalsIgnoreCase(name) ||
                        "nre-core-qnx7-armle-v7".equalsIgnoreCase(name) ||
                        "nre-core-qnx71-armle-v7".equalsIgnoreCase(name) ||
                        "nre-core-ubuntu-core-arm64".equalsIgnoreCase(name))
                {
                    verify(false, "NRE part name can not be '" + name + "', only available for Tridium products");
                }
            }

            // The desc, taken from desc or description, must exist and must not be the placeholder
            // text in any letter case.
            verify(desc != null, "nreVersion.xml does not define a 'desc' element, invalid file format");

            assert desc != null;

            // must not be default desc
            if ("Niagara Core for NPSDK".equalsIgnoreCase(desc))
            {
                System.out.println("**********************************************************************************");
                System.out.println("* WARNING: Using default nreVersion.xml desc, must customize before production!! *");
                System.out.println("**********************************************************************************");

                verify(false, "Using default nreVersion.xml desc '" + desc + "'");
            }

            // The version attribute must exist and must be dot-separated non-negative integers,
            // e.g. "4.13.0".
            verify(version != null, "nreVersion.xml does not define a 'version' element, invalid file format");

            assert version != null;

            // must be a valid version
            verify(validateVersion(version), "nreVersion.xml does not define a valid 'version' element, version = '" + version + "'");

            System.out.println();
        }
        catch (Exception e)
        {
            // The exception message is added to the failure text and the stack trace is printed
            // for the full cause.
            verify(false, "Failed to parse " + nreVersionPath + " as an xml document, invalid format - " + e.getMessage());

            e.printStackTrace();
        }
    }

    /**
     * Verify jreVersion.xml
     */
    public void testJreVersion()
    {
        // When NIAGARA_JRE_HOME is set in the environment it names the JRE directory directly;
        // otherwise the file is looked for in the jre directory under niagara.home.
        String niagaraJreHome = System.getenv("NIAGARA_JRE_HOME");

        String jreVersionPath;

        if (niagaraJreHome == null)
        {
            jreVersionPath = System.getProperty("niagara.home") + File.separator + "jre" + File.separator + "jreVersion.xml";
        }
        else
        {
            // JRE location is given by the NIAGARA_JRE_HOME variable
            System.out.println("NOTICE: Using NIAGARA_JRE_HOME for JRE path");
            jreVersionPath = niagaraJreHome + File.separator + "jreVersion.xml";
        }

        // The missing-file message carries the full expected path, which depends on which of the
        // two sources was used above.
        File jreVersionFile = new File(jreVersionPath);

        if (!jreVersionFile.exists())
        {
            verify(false, "jreVersion.xml does not exist, expected path = '" + jreVersionPath + "'");
        }

        XElem jreVersionXml;

        try
        {
            // Any exception from reading or parsing the file, or thrown by the checks inside this
            // block, is reported once by the catch below.
            jreVersionXml = XParser.make(new File(jreVersionPath)).parse();

            System.out.println();
            System.out.println("  Using jreVersion.xml: ");
            System.out.println();
            jreVersionXml.dump();

            // top level must be vm
            verify("vm".equals(jreVersionXml.name()), "jreVersion.xml has to use name 'vm' for element");

            // Same attribute pattern as nreVersion.xml: null defaults, and desc falls back to a
            // description attribute.
            String name = jreVersionXml.get("name", null);
            String desc = jreVersionXml.get("desc", jreVersionXml.get("description", null));
            String version = jreVersionXml.get("version", null);

            verify(name != null, "jreVersion.xml does not define a 'name' element, invalid file format");

            assert name != null;

            // name only contains alpha-numeric chars or '-'
            verify(validateName(name), "jreVersion.xml does not define a valid 'name' element, name = '" + name + "', use only alpha-numeric or -");

            // Both placeholder JRE names fail whatever the platform flags are, in any letter case.
            if ("acme-jre-linux-arm".equalsIgnoreCase(name) || "jre-linux-arm".equalsIgnoreCase(name))
            {
                System.out.println("**********************************************************************************");
                System.out.println("* WARNING: Using default jreVersion.xml name, must customize before production!! *");
                System.out.println("**********************************************************************************");

                verify(false, "Using default jreVersion.xml name '" + name + "'");
            }

            // The reserved JRE part names are refused only on an NPSDK platform with TRIDIUM_NPSDK
            // false, compared in any letter case.
            if (PlatformUtil.isNpsdkPlatform() && !PlatformProviderAPITestRunner.TRIDIUM_NPSDK)
            {
                // Name not part of Tridium product list
                if ("azul-jre-win-x64".equalsIgnoreCase(name) ||
                        "azul-jre-linux-amd64".equalsIgnoreCase(name) ||
                        "oracle-jre-win-x64-es".equalsIgnoreCase(name) ||
                        "oracle-jre-linux-x64-es".equalsIgnoreCase(name) ||
                        "oracle-jre-win-x86-es".equalsIgnoreCase(name) ||
                        "azul-jre-linux-headless-arm64".equalsIgnoreCase(name) ||
                        "azul-zre-compact3-qnx7-arm".equalsIgnoreCase(name) ||
                        "azul-zre-qnx71-compact3-arm32hf".equalsIgnoreCase(name) ||
                        "oracle-jre-compact3-qnx-arm".equalsIgnoreCase(name) ||
                        "oracle-jre-compact3-qnx-ppc".equalsIgnoreCase(name))
                {
                    verify(false, "JRE part name can not be '" + name + "', only available for Tridium products");
                }
            }

            // Unlike nreVersion.xml, the JRE desc only has to exist; no placeholder desc is
            // checked.
            verify(desc != null, "jreVersion.xml does not define a 'desc' element, invalid file format");

            assert desc != null;

            // The version attribute must exist and, as for the NRE file, consist of dot-separated
            // non-negative integers.
            verify(version != null, "jreVersion.xml does not define a 'version' element, invalid file format");

            assert version != null;

            // must be a valid version
            verify(validateVersion(version), "jreVersion.xml does not define a valid 'version' element, version = '" + version + "'");

            System.out.println();
        }
        catch (Exception e)
        {
            // The exception message is added to the failure text and the stack trace is printed
            // for the full cause.
            verify(false, "Failed to parse " + jreVersionPath + " as an xml document, invalid format - " + e.getMessage());

            e.printStackTrace();
        }
    }
}
