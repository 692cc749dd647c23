/*
 * Exercises an HTTP configuration servlet at /nreconfig. setup sends a GET and stores the status
 * code and parsed XML in shared fields. test then runs verifySc, verifyXml and verifyFailure in
 * that order. verifyXml sets totalMemory, version and ramDiskPresent, and verifyFailure reads them
 * to choose which invalid update requests to send. Every later request overwrites rc and may
 * replace xmlResponse, so the checks on setup's reply must finish before verifyFailure starts.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.HttpConnection;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class NreConfigServletTest extends NPSDKServletTest
{
    /**
     * Total memory from the nreConfig root, set in verifyXml; each space element's default,
     * current and minimum must be strictly below it.
     */
    private int totalMemory;
    /**
     * Response format version, set in verifyXml with a fallback of 1; version 2 and above adds the
     * system element and systemSize parameter, and version 3 and above requires maximum
     * attributes.
     */
    private int version;
    /**
     * Decides whether invalid requests send a zero ramDiskSize as a test case or as a filler value
     * next to the field under test.
     */
    private boolean ramDiskPresent;
    /**
     * Reply parsed in setup and read by verifyXml; requests that go through readXmlOrSkip with a
     * non-empty body replace it.
     */
    private XElem xmlResponse;
    /**
     * Status of the most recent request, shared by setup, verifyFailure and verifyBadRequest.
     */
    private int rc;

    @Override
    public void setup() throws Exception
    {
        super.setup();

        session.setMethod("GET");
        session.setURI("/nreconfig");

        HttpConnection connection = session.connect();

        rc = connection.getStatusCode();
        // Unlike readXmlOrSkip, the body is parsed with no length check, so an empty or non-XML
        // reply throws out of setup.
        xmlResponse = XParser.make(connection.getInputStream()).parse();
    }

    public void verifySc()
    {
        // Checks setup's status only because verifySc runs first; after verifyFailure, rc holds
        // the last invalid request's status.
        verify(rc == 200);
    }

    public void verifyXml() throws NPSDKTestException
    {
        // Verify root nreConfig element
        verify("nreConfig".equalsIgnoreCase(xmlResponse.name()));

        // Verify totalMemory
        verify(xmlResponse.get("totalMemory", null) != null, "totalMemory attribute missing from nreConfig element");
        // If the attribute were absent, the fallback 0 would also fail the positive check below.
        totalMemory = xmlResponse.geti("totalMemory", 0);
        verify(totalMemory > 0, "Total memory specification \"" + totalMemory + "\" is invalid");

        // Discover the version number
        version = xmlResponse.geti("version", 1);
        verify(version > 0, "Invalid version \"" + version + "\" specified");

        // Now verify the space elements
        XElem heapSpaceElem = xmlResponse.elem("heapSpace");
        verify(heapSpaceElem != null, "Missing heapSpace element in nreConfig element");
        assert heapSpaceElem != null;
        // The range checks compare against totalMemory and version, so both must be assigned above
        // before any space element is checked.
        verifyNreConfigSpaceElement(heapSpaceElem);

        XElem metaSpaceElem = xmlResponse.elem("metaSpace");
        verify(metaSpaceElem != null, "Missing metaSpace element in nreConfig element");
        assert metaSpaceElem != null;
        verifyNreConfigSpaceElement(metaSpaceElem);

        XElem ramDiskElem = xmlResponse.elem("ramDisk");
        verify(ramDiskElem != null, "Missing ramDisk element in nreConfig element");
        assert ramDiskElem != null;
        verifyNreConfigSpaceElement(ramDiskElem);

        XElem codeCacheElem = xmlResponse.elem("codeCache");
        verify(codeCacheElem != null, "Missing codeCache element in nreConfig element");
        assert codeCacheElem != null;
        verifyNreConfigSpaceElement(codeCacheElem);

        // The system element is required only from version 2 on.
        if (version >= 2)
        {
            XElem systemReserveElem = xmlResponse.elem("system");
            verify(systemReserveElem != null, "Missing system element in nreConfig element");
            assert systemReserveElem != null;
            verifyNreConfigSpaceElement(systemReserveElem);

            // system reserve default value must always be zero
            verify(systemReserveElem.get("default", null) != null, "Missing default attribute for space element \"" + systemReserveElem.name());
            // Beyond the shared range checks, the system element's default must be exactly 0.
            int defaultValue = systemReserveElem.geti("default", 0);
            verify(defaultValue == 0, "NRE Configuration System Reserve default value should always be zero, found " + defaultValue);
        }

        // Any one positive value marks a RAM disk; for example minimum 0, default 0, maximum 64
        // gives true. Below version 3 the maximum may be absent and then reads as 0.
        ramDiskPresent = ramDiskElem.geti("minimum", 0) > 0 || ramDiskElem.geti("default", 0) > 0 || ramDiskElem.geti("maximum", 0) > 0;
    }

    public void verifyFailure() throws NPSDKTestException
    {
        // verify anonymous access
        session.setMethod("GET");
        // This request carries no CSRF token, unlike those sent by verifyBadRequest, and it must
        // be refused with 403 rather than 400.
        session.setURI("/nreconfig?update=true");

        HttpConnection connection = null;

        try
        {
            connection = session.connect();
            rc = connection.getStatusCode();
            // Consumes or closes the body before close; it can replace xmlResponse.
            readXmlOrSkip(connection);
            verify(rc == 403);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception, including a failed parse, becomes a failed verification instead of
            // propagating.
            verify(false);
        }
        finally
        {
            try
            {
                // connection stays null if connect threw; errors from close are ignored so they
                // cannot replace the verification result.
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
            }
        }

        // Attempt to enter bad values:
        verifyBadRequest("/nreconfig?update=true&heapSpaceSize=0");

        // Each of these requests zeroes one more size, starting from heap alone, and each must get
        // 400; the five-field variant is sent only for version 2 and above.
        verifyBadRequest("/nreconfig?update=true&heapSpaceSize=0&metaSpaceSize=0");

        verifyBadRequest("/nreconfig?update=true&heapSpaceSize=0&metaSpaceSize=0&ramDiskSize=0");

        verifyBadRequest("/nreconfig?update=true&heapSpaceSize=0&metaSpaceSize=0&ramDiskSize=0&codeCacheSize=0");
        if (version >= 2)
        {
            verifyBadRequest("/nreconfig?update=true&heapSpaceSize=0&metaSpaceSize=0&ramDiskSize=0&codeCacheSize=0&system=0");
        }
        // Version 2 and above requests add systemSize=6 to a baseline of heap 64, meta 34, ramDisk
        // 32 and code cache 16, and each request changes one field from it.
        if (version >= 2)
        {
            // heap, meta, ram and cache cannot be zero
            verifyBadRequest("/nreconfig?update=true&heapSpaceSize=0&metaSpaceSize=34&ramDiskSize=32&codeCacheSize=16&systemSize=6");
            verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=0&ramDiskSize=32&codeCacheSize=16&systemSize=6");
            // A zero ramDiskSize is sent as a case that must fail only when the reply showed a RAM
            // disk.
            if (ramDiskPresent)
            {
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=34&ramDiskSize=0&codeCacheSize=16&systemSize=6");
            }
            verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=34&ramDiskSize=32&codeCacheSize=0&systemSize=6");

            // Cannot allocate more than the maximum value
            if (ramDiskPresent)
            {
                // Each request raises one field to 100000 while the others keep the baseline.
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=100000&metaSpaceSize=34&ramDiskSize=32&codeCacheSize=16&systemSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=100000&ramDiskSize=32&codeCacheSize=16&systemSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=34&ramDiskSize=100000&codeCacheSize=16&systemSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=34&ramDiskSize=32&codeCacheSize=100000&systemSize=6");
            }
            else
            {
                // With no RAM disk, ramDiskSize stays 0 and no oversized ramDisk request is sent,
                // leaving three cases.
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=100000&metaSpaceSize=34&ramDiskSize=0&codeCacheSize=16&systemSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=100000&ramDiskSize=0&codeCacheSize=16&systemSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=34&ramDiskSize=0&codeCacheSize=100000&systemSize=6");
            }

            // Each request puts asdf in a single field, systemSize included, with every other
            // field at 6.
            if (ramDiskPresent)
            {
                // Cannot enter non-numeric values
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=asdf&metaSpaceSize=6&ramDiskSize=6&codeCacheSize=6" +
                                "&systemSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=asdf&ramDiskSize=6&codeCacheSize=6" +
                                "&systemSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=6&ramDiskSize=asdf&codeCacheSize=6" +
                                "&systemSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=6&ramDiskSize=6&codeCacheSize=asdf" +
                                "&systemSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=6&ramDiskSize=6&codeCacheSize=6" +
                                "&systemSize=asdf");
            }
            else
            {
                // The same non-numeric cases as above, except that ramDiskSize is 0 wherever it is
                // not the field set to asdf.
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=asdf&metaSpaceSize=6&ramDiskSize=0&codeCacheSize=6"
                                + "&systemSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=asdf&ramDiskSize=0&codeCacheSize=6"
                                + "&systemSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=6&ramDiskSize=asdf&codeCacheSize=6" +
                                "&systemSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=6&ramDiskSize=0&codeCacheSize=asdf" +
                                "&systemSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=6&ramDiskSize=0&codeCacheSize=6&systemSize=asdf");
            }
        }
        else
        {
            // heap, meta, ram and cache cannot be zero
            verifyBadRequest("/nreconfig?update=true&heapSpaceSize=0&metaSpaceSize=34&ramDiskSize=32&codeCacheSize=16");
            // Version 1 requests leave out systemSize but otherwise repeat the version 2 cases,
            // with the same ramDiskPresent choices.
            verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=0&ramDiskSize=32&codeCacheSize=16");
            if (ramDiskPresent)
            {
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=34&ramDiskSize=0&codeCacheSize=16");
            }
            verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=34&ramDiskSize=32&codeCacheSize=0");

            // Cannot allocate more than the maximum value
            if (ramDiskPresent)
            {
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=100000&metaSpaceSize=34&ramDiskSize=32&codeCacheSize=16");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=100000&ramDiskSize=32&codeCacheSize=16");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=34&ramDiskSize=100000&codeCacheSize=16");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=34&ramDiskSize=32&codeCacheSize=100000");
            }
            else
            {
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=100000&metaSpaceSize=34&ramDiskSize=0&codeCacheSize=16");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=100000&ramDiskSize=0&codeCacheSize=16");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=34&ramDiskSize=0&codeCacheSize=100000");
            }

            if (ramDiskPresent)
            {
                // Cannot enter non-numeric values
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=dsadf&metaSpaceSize=6&ramDiskSize=6&codeCacheSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=asdf&ramDiskSize=6&codeCacheSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=6&ramDiskSize=asdf&codeCacheSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=6&ramDiskSize=6&codeCacheSize=asdf");
            }
            else
            {
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=dsadf&metaSpaceSize=6&ramDiskSize=0&codeCacheSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=asdf&ramDiskSize=0&codeCacheSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=6&ramDiskSize=asdf&codeCacheSize=6");
                verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=6&ramDiskSize=0&codeCacheSize=asdf");
            }
        }

    }

    /**
     * The order matters: verifyXml must fill version and ramDiskPresent before verifyFailure reads
     * them. verifySc must see setup's rc before later requests overwrite it.
     */
    public void test() throws NPSDKTestException
    {
        verifySc();
        verifyXml();
        verifyFailure();
    }

    /**
     * Appends the session's CSRF token, sends the URI as a GET and expects 400. Any exception
     * counts as a failure. rc and possibly xmlResponse are overwritten.
     */
    private void verifyBadRequest(String uri)
    {
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);

        HttpConnection connection = null;
        try
        {
            connection = session.connect();
            rc = connection.getStatusCode();
            readXmlOrSkip(connection);
            verify(rc == 400);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            verify(false);
        }
        finally
        {
            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Requires default, current and minimum, each below totalMemory, with minimum no greater than
     * current or default. Version 3 and above also requires a maximum no smaller than current or
     * default. Example: totalMemory 1024, minimum 32, default 64, current 64, maximum 512 passes.
     * Changing current to 16 fails the minimum check, and changing maximum to 48 fails the version
     * 3 check.
     */
    private void verifyNreConfigSpaceElement(XElem spaceElem) throws NPSDKTestException
    {
        verify(spaceElem != null);
        assert spaceElem != null;

        // Verify presence of space elements default attribute and check its value
        verify(spaceElem.get("default", null) != null, "Missing default attribute for space element \"" + spaceElem.name());
        int defaultValue = spaceElem.geti("default", 0);
        verify(defaultValue < totalMemory, "Invalid default value \"" + defaultValue + "\" specified");

        // Verify presence of space elements current attribute and check its value
        verify(spaceElem.get("current", null) != null,
                "Missing current attribute for space element \"" + spaceElem.name());
        int currentValue = spaceElem.geti("current", 0);
        verify(currentValue < totalMemory, "Invalid default value \"" + currentValue + "\" specified");

        // Verify presence of space elements minimum attribute and check its value
        verify(spaceElem.get("minimum", null) != null,
                "Missing minimum attribute for space element \"" + spaceElem.name());
        int minimumValue = spaceElem.geti("minimum", 0);
        verify(minimumValue < totalMemory, "Invalid default value \"" + minimumValue + "\" specified");

        // Verify relationship - minimum <= current; minimum <= default
        verify(currentValue >= minimumValue && defaultValue >= minimumValue,
               "Invalid minimum/default/current range relationship in " + spaceElem.name());

        // Below version 3 the maximum attribute is not required here.
        if (version >= 3)
        {
            verify(spaceElem.get("maximum", null) != null,
                    "Missing maximum attribute for space element \"" + spaceElem.name());
            int maximumValue = spaceElem.geti("maximum", 0);

            verify(currentValue <= maximumValue && defaultValue <= maximumValue,
                    "Invalid maximum/default/current range relationship in " + spaceElem.name());
        }
    }

    /**
     * Parses the response body into xmlResponse. If the Content-Length header is not
     * positive, the response stream is closed without parsing.
     */
    private void readXmlOrSkip(HttpConnection conn) throws Exception
    {
        // An empty 400 or 403 body never reaches the parser, where the exception would be caught
        // by the caller and counted as a failed check.
        if (conn.getResponseHeaderInt("Content-Length") <= 0)
        {
            conn.getInputStream().close();
            // skipping parsing the XML response
            return;
        }

        // This overwrites the reply parsed in setup, so verifyXml has to run before any request
        // that passes through here.
        xmlResponse = XParser.make(conn.getInputStream()).parse();
    }
}
