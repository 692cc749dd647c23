/*
 * Drives the /wifi servlet through one HTTP session. It checks each reply against the XML shape,
 * status code and value range the servlet is expected to return. The query methods run first and
 * store values such as the adapter names, the read-only flag, the switch mode, the SAP address and
 * the configuration file paths in instance fields. The write, file and adapter checks that follow
 * build their requests and restore targets from those fields, so test() has to keep that order.
 * Each write test first proves that a request without a CSRF token gets 403. It then either
 * confirms read-only rejection or changes a value, reads it back and puts it back.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.nre.security.PBEDecryptingInputStream;
import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.nre.security.PBEEncodingKey;
import com.tridium.nre.security.SecretChars;
import com.tridium.nre.util.IPAddressUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.baja.nre.util.ByteBuffer;
import javax.baja.nre.util.FileUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * The session used for every request and the verify methods are inherited, not declared here. The
 * instance fields below carry state from one verify method to the next within a single test() run.
 */
public class WiFiServletTest extends NPSDKServletTest
{
    /**
     * Root element of the most recently parsed XML reply. Nearly every request method replaces it
     * before checking it. The toggling write tests also reparse into it for their read-back
     * checks, so a value taken from it is only current until the next request in the same method.
     */
    private XElem _xmlResponse;
    /**
     * Status of the parameterless request made in setup(). verifySendScanResults() overwrites it
     * with the status of its own first request, so verifySc() must run before that method to
     * compare the value from setup().
     */
    private int _rc;
    
    // Servlet response values
    /** @see #verifySendMonitorData() */
    private int _wifiSwitch;               // BWifiSwitchEnum
    /** @see #VALID_WIFI_MONITOR_STATES */
    private String _wifimonState;
    /** @see #verifySendSettings() */
    private String _staAdapter;
    /** @see #verifySendSettings() */
    private String _staIpAddress;
    /** @see #verifySendSettings() */
    private String _sapAdapter;
    /** @see #verifySendSettings() */
    private String _sapIpAddress;           // Includes slash/mask
    /** @see #verifySendSettings() */
    private boolean _wifiEnabled;
    /** @see #verifySendSettings() */
    private boolean _wifiReadonly;
    /** @see #verifySendSettings() */
    private boolean _wifiRequiresReboot;
    /** @see #verifySendSettings() */
    private int _wifiSwitchType;            // BWifiSwitchTypeEnum
    /** @see #verifySendSettings() */
    private boolean _gwswitch;
    /** @see #verifySendSettings() */
    private int _sapTimeout;
    /** @see #verifySendCountryCode() */
    private String _countryCode;
    /** @see #verifySendWifiSku() */
    private String _sku;
    /** @see #verifySendSettings() */
    private String _staConfigurationFile;
    /** @see #verifySendSettings() */
    private String _sapConfigurationFile;
    /** @see #verifySendSettings() */
    private String _sapAllowListFile;
    
    @Override
    public void setup() throws Exception
    {
        super.setup();
        
        // Request param validation (null)
        session.setMethod("GET");
        // A bare /wifi with no query parameter names no known request. verifySc() and verifyXml()
        // expect it to be answered with 400 and an error document. Connect or parse failures here
        // are not caught, so they propagate out of setup() as exceptions rather than going through
        // verify().
        session.setURI("/wifi");
        HttpConnection connection = session.connect();
        _rc = connection.getStatusCode();
        // The body is parsed even though the status is 400, so the error reply must be well-formed
        // XML for setup() to complete at all.
        _xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    
    /**
     * @see #setup()
     */
    public void verifySc()
    {
        // Makes no request of its own. It only compares the status that setup() stored, so it must
        // run before anything else that writes _rc.
        verify(_rc == 400);
    }
    
    /**
     * @see #setup()
     */
    public void verifyXml()
    {
        // The expected shape is an error root, then a message child, then a nonlocalized child
        // whose text attribute holds a fixed message. Each assert that follows a verify rechecks
        // the same non-null condition and runs only when the JVM has assertions enabled.
        verify("error".equals(_xmlResponse.name()), "XML returned root name is not correct (error)");
        XElem messageElem = _xmlResponse.elem("message");
        verify(messageElem != null, "Missing message sub-element in error response xml");
        assert messageElem != null;
        XElem nonlocalizedElem = messageElem.elem("nonlocalized");
        verify(nonlocalizedElem != null, "Missing nonlocalizedElem sub-element in error response xml");
        assert nonlocalizedElem != null;
        String text = nonlocalizedElem.get("text", null);
        verify(text != null, "Missing text field in nonlocalized xml element");
        assert text != null;
        verify("Unknown WiFiServlet Request".equals(text), "Failed to get expected nonlocalized error text, got: " + text);
    }
    
    /**
     * @see #setup()
     */
    public void verifySendMonitorData() throws NPSDKTestException
    {
        HttpConnection connection = null;
        // sendMonitorData
        session.setMethod("GET");
        // sendMonitorData is a read-only query, so no CSRF token is appended. checkOk() runs
        // inside the try, so whatever it raises on a bad status is reported through verify(false),
        // the same as a connect or parse failure.
        session.setURI("/wifi?sendMonitorData=true");
        try
        {
            connection = session.connect();
            connection.checkOk();
            _xmlResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                // Close errors are swallowed so that they cannot replace the outcome of the
                // request itself. The same close pattern ends every request block in this class.
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        // geti returns -1 when wifiSwitch is absent, and -1 lies outside 0..3, so a missing
        // attribute fails the range check without a separate presence test. verifySendSettings()
        // later reassigns _wifiSwitch, _wifimonState and _wifiEnabled from its own reply, so the
        // write tests start from whichever of the two ran last.
        verify("wifiMonitor".equals(_xmlResponse.name()), "XML returned root name is not correct (wifiMonitor)");

        // Check wifiSwitch field
        _wifiSwitch = _xmlResponse.geti("wifiSwitch", -1);
        // WifiSwitchEnum has values 0, 1, 2, 3
        verify(_wifiSwitch >= 0 && _wifiSwitch <= 3, "XML wifiSwitch value does not correspond to known BWifiSwitchEnum ordinal, got: " + _wifiSwitch);

        // Check wifimonState field
        _wifimonState = _xmlResponse.get("wifimonState", null);
        verify(_wifimonState != null, "Missing wifimonState field in wifiMonitor xml element");
        assert _wifimonState != null;
        // Membership is an exact, case-sensitive HashSet lookup against the sixteen strings in
        // VALID_WIFI_MONITOR_STATES. For example, sta_running passes while STA_RUNNING or a value
        // with a trailing space fails.
        verify(VALID_WIFI_MONITOR_STATES.contains(_wifimonState), "XML wifimonState value does not correspond to known state string, got: " + _wifimonState);

        // Check wifiEnabled field
        verifyBoolean(_xmlResponse, "wifiEnabled");
        // verifyBoolean has already required the literal text true or false. The false default
        // given to getb only comes into play if that check did not stop the test.
        _wifiEnabled = _xmlResponse.getb("wifiEnabled", false);
    }
    
    /**
     * @see #setup()
     */
    public void verifySendSettings() throws NPSDKTestException
    {
        HttpConnection connection = null;
        // sendSettings
        session.setMethod("GET");
        session.setURI("/wifi?sendSettings=true");
        try
        {
            connection = session.connect();
            connection.checkOk();
            _xmlResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
        
        // The root of sendSettings repeats the global switch, monitor state and flags from
        // sendMonitorData. The per-adapter values live in the stationSettings and
        // accessPointSettings children checked further down.
        verify("wifiSettings".equals(_xmlResponse.name()), "XML returned root name is not correct (wifiSettings)");
        
        // Check wifiSwitch field
        _wifiSwitch = _xmlResponse.geti("wifiSwitch", -1);
        // WifiSwitchEnum has values 0, 1, 2, 3
        verify(_wifiSwitch >= 0 && _wifiSwitch <= 3, "XML wifiSwitch value does not correspond to known BWifiSwitchEnum ordinal, got: " + _wifiSwitch);
        
        // Check wifimonState field
        _wifimonState = _xmlResponse.get("wifimonState", null);
        verify(_wifimonState != null, "Missing wifimonState field in wifiMonitor xml element");
        assert _wifimonState != null;
        verify(VALID_WIFI_MONITOR_STATES.contains(_wifimonState), "XML wifimonState value does not correspond to known state string, got: " + _wifimonState);
        
        // Check wifiEnabled field
        verifyBoolean(_xmlResponse, "wifiEnabled");
        _wifiEnabled = _xmlResponse.getb("wifiEnabled", false);
        
        // Check wifiReadonly field
        verifyBoolean(_xmlResponse, "wifiReadonly");
        // _wifiReadonly decides how the write tests behave. When it is true, each verifyHandle
        // method only confirms that one tokenised write is refused with 400 and then returns.
        // verifyFileWrite() skips its checks without sending any request.
        _wifiReadonly = _xmlResponse.getb("wifiReadonly", false);
        
        // Check wifiRequiresReboot field
        verifyBoolean(_xmlResponse, "wifiRequiresReboot");
        _wifiRequiresReboot = _xmlResponse.getb("wifiRequiresReboot", false);
        
        // Check wifiSwitchType field
        _wifiSwitchType = _xmlResponse.geti("wifiSwitchType", -1);
        // WifiSwitchTypeEnum has values 0, 1
        verify(_wifiSwitchType == 0 || _wifiSwitchType == 1, "XML wifiSwitchType value does not correspond to known BWifiSwitchTypeEnum ordinal, got: " + _wifiSwitchType);
        
        // Check stationSettings sub element
        XElem stationSettingsElem = _xmlResponse.elem("stationSettings");
        // stationSettings describes the client-mode adapter. Its staAdapter name is sent later as
        // the adapter parameter of the scan, disconnect and read-only probes. It is also compared
        // against the TCP/IP adapter list.
        verify(stationSettingsElem != null, "Missing stationSettings sub-element in settings response xml");
        assert stationSettingsElem != null;
        
        // Check staAdapter field
        _staAdapter = stationSettingsElem.get("staAdapter", null);
        // Only presence is required, so an empty name passes here and would later be sent as an
        // empty adapter parameter.
        verify(_staAdapter != null, "Missing staAdapter field in stationSettings xml element");
        
        // Check staConfigurationFile field
        _staConfigurationFile = stationSettingsElem.get("staConfigurationFile", null);
        verify(_staConfigurationFile != null, "Missing staConfigurationFile field in stationSettings xml element");
        assert _staConfigurationFile != null;
        // Both accepted prefixes begin with a slash. This guarantees that lastIndexOf('/') returns
        // at least 0 when verifyFileRead() and verifyFileWrite() cut the file name off this path
        // to get its directory.
        verify(_staConfigurationFile.startsWith("/niagara") || _staConfigurationFile.startsWith("/niagara_user"), "staConfigurationFile path must be relative to /niagara or /niagara_user");
        
        // Check wpa_state field
        int wpa_state = stationSettingsElem.geti("wpa_state", -1);
        // WifiSupplicantStateEnum has values 0 through 12
        verify(wpa_state >= 0 && wpa_state <= 12, "XML wpa_state value does not correspond to known BWifiSupplicantStateEnum ordinal, got: " + wpa_state);
        
        // Check ssid field
        verify(stationSettingsElem.get("ssid", null) != null, "Missing ssid field in stationSettings xml element");
        
        // Check address field
        verify(stationSettingsElem.get("address", null) != null, "Missing address field in stationSettings xml element");
        
        // Check ip_address field
        _staIpAddress = stationSettingsElem.get("ip_address", null);
        // The address may be blank, or the word Unknown in any case after trimming; either one
        // skips the format check. Any other value must pass IPAddressUtil.isIpv4Address as a plain
        // address. The access point address below, by contrast, must carry a /mask suffix.
        verify(_staIpAddress != null, "Missing ip_address field in stationSettings xml element");
        assert _staIpAddress != null;
        if (!_staIpAddress.trim().isEmpty() && !"Unknown".equalsIgnoreCase(_staIpAddress.trim()))
            verify(IPAddressUtil.isIpv4Address(_staIpAddress), "Client ip_address " + _staIpAddress + " in settings xml is invalid");

        // Check gwswitch field
        verifyBoolean(stationSettingsElem, "gwswitch");
        // This starting value is what verifyHandleEnabledGwSwitchChange() first writes back and
        // then toggles away from and back to.
        _gwswitch = stationSettingsElem.getb("gwswitch", false);
        
        // Check accessPointSettings sub element
        XElem accessPointSettingsElem = _xmlResponse.elem("accessPointSettings");
        // accessPointSettings describes the access point adapter. Its sapAdapter name must later
        // appear in the dhcpd adapter list and must not appear in the TCP/IP adapter list.
        verify(accessPointSettingsElem != null, "Missing accessPointSettings sub-element in settings response xml");
        assert accessPointSettingsElem != null;
        
        // Check sapAdapter field
        _sapAdapter = accessPointSettingsElem.get("sapAdapter", null);
        verify(_sapAdapter != null, "Missing sapAdapter field in accessPointSettings xml element");
        
        // Check sapConfigurationFile field
        _sapConfigurationFile = accessPointSettingsElem.get("sapConfigurationFile", null);
        verify(_sapConfigurationFile != null, "Missing sapConfigurationFile field in accessPointSettings xml element");
        assert _sapConfigurationFile != null;
        verify(_sapConfigurationFile.startsWith("/niagara") || _sapConfigurationFile.startsWith("/niagara_user"), "sapConfigurationFile path must be relative to /niagara or /niagara_user");

        // Check sapAllowListFile field
        _sapAllowListFile = accessPointSettingsElem.get("sapAllowListFile", null);
        // The parent directory of this path is one of the three directories probed by the file
        // read and write tests. Parents shared with the other two files are requested only once by
        // verifyFileRead().
        verify(_sapAllowListFile != null, "Missing sapAllowListFile field in accessPointSettings xml element");
        assert _sapAllowListFile != null;
        verify(_sapAllowListFile.startsWith("/niagara") || _sapAllowListFile.startsWith("/niagara_user"), "sapAllowListFile path must be relative to /niagara or /niagara_user");

        // Check sap_to field
        verify(accessPointSettingsElem.geti("sap_to", -1) != -1, "Missing sap_to field in accessPointSettings xml element");
        // The attribute is read twice with -1 as the absent marker, so a reported value of -1 is
        // treated as absent. The stored timeout is the base for verifyHandleSetSapTimeout(), which
        // writes it, then 0, then the value plus 10, and finally the original again.
        _sapTimeout = accessPointSettingsElem.geti("sap_to", -1);
        
        // Check ip_address field
        _sapIpAddress = accessPointSettingsElem.get("ip_address", null);
        verify(_sapIpAddress != null, "Missing ip_address field in accessPointSettings xml element");
        assert _sapIpAddress != null;
        if (!_sapIpAddress.trim().isEmpty() && !"Unknown".equalsIgnoreCase(_sapIpAddress))
        {
            verify(_sapIpAddress.indexOf('/') != -1, "Access point ip_address " + _sapIpAddress + " in settings xml is invalid");
            String[] cidr = TextUtil.split(_sapIpAddress, '/');
            verify(cidr.length == 2, "Access point ip_address " + _sapIpAddress + " in settings xml is invalid");
            verify(IPAddressUtil.isIpv4Address(cidr[0]), "Access point ip_address " + _sapIpAddress + " in settings xml is invalid");
            try
            {
                int mask = Integer.parseInt(cidr[1]);
                verify((0 <= mask && mask <= 32), "Access point ip_address " + _sapIpAddress + " in settings xml is invalid");
            }
            catch(NumberFormatException e) { verify(false, "Access point ip_address " + _sapIpAddress + " in settings xml is invalid"); }
        }
    }
    
    /**
     * @see #setup()
     */
    public void verifySendScanResults() throws NPSDKTestException
    {
        HttpConnection connection = null;
        // scanResults
        session.setMethod("GET");
        session.setURI("/wifi?scanResults=true");
        try
        {
            connection = session.connect();
            // This first request carries no adapter, so the status is read directly and compared
            // to 400 instead of using checkOk(). The body is still parsed, so the 400 reply must
            // be XML. This also overwrites _rc, which is why verifySc() has to run earlier.
            _rc = connection.getStatusCode();
            _xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(_rc == 400);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
        
        // scanResults (bad adapter)
        session.setMethod("GET");
        // An unknown adapter is not an error for this query. The servlet must answer 200 with a
        // wifiDiscovery document whose wifiNetworks count is 0 and which has no wifiNetwork
        // children. The action request verifyHandleScan() sends for the same adapter must instead
        // get 500.
        session.setURI("/wifi?scanResults=true&adapter=foo");
        try
        {
            connection = session.connect();
            connection.checkOk();
            _xmlResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
        
        verify("wifiDiscovery".equals(_xmlResponse.name()), "XML returned root name is not correct (wifiDiscovery)");
        // geti returns -1 when the count attribute is absent, so an absent count fails the
        // comparison with 0 just as a non-zero count does.
        verify(_xmlResponse.geti("wifiNetworks", -1) == 0, "scanResults request should always return empty result for invalid adapter");
        verify(_xmlResponse.elems("wifiNetwork").length == 0, "scanResults request should always return empty result for invalid adapter");
        
        // scanResults (normal operation)
        session.setMethod("GET");
        // _staAdapter comes from verifySendSettings(). If that method has not run, the field is
        // null and string concatenation sends the literal text null as the adapter.
        session.setURI("/wifi?scanResults=true&adapter=" + _staAdapter);
        try
        {
            connection = session.connect();
            connection.checkOk();
            _xmlResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        verify("wifiDiscovery".equals(_xmlResponse.name()), "XML returned root name is not correct (wifiDiscovery)");
        int wifiNetworksCount = _xmlResponse.geti("wifiNetworks", -1);
        verify(wifiNetworksCount >= 0, "Invalid wifiNetworks count in wifiDiscovery result, got: " + wifiNetworksCount);
        XElem[] wifiNetworkElems = _xmlResponse.elems("wifiNetwork");
        // The declared count and the number of child elements must agree. For example,
        // wifiNetworks=3 with only two wifiNetwork children fails, while an empty scan reporting 0
        // with no children passes.
        verify(wifiNetworkElems.length == wifiNetworksCount, "Failed to find matching number of wifiNetwork elements in discovery response, got " + wifiNetworkElems.length + " when expected " + wifiNetworksCount);
        for (XElem wifiNetworkElem : wifiNetworkElems)
        {
            String description = wifiNetworkElem.get("description", null);
            verify(description != null, "Missing description field in wifiNetwork xml element");
            assert description != null;
            // Tab separated wpa_cli scan_results columns, five expected
            String[] stationElements = TextUtil.split(description, '\t');
            // Only the column count is enforced. A description that splits into four or six
            // tab-separated parts fails, and the content of each column is not inspected.
            verify(stationElements.length == 5, "Description field '" + description + "' does not appear to be a wpa_cli scan_results value");
        }
    }
    
    /**
     * @see #setup()
     */
    public void verifySendClientList() throws NPSDKTestException
    {
        HttpConnection connection = null;
        // sendClientList
        session.setMethod("GET");
        session.setURI("/wifi?sendClientList=true");
        try
        {
            connection = session.connect();
            connection.checkOk();
            _xmlResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        verify("clientList".equals(_xmlResponse.name()), "XML returned root name is not correct (clientList)");

        // An empty list is a valid answer. The checks in the loop run once per client element, and
        // the set below spans the whole list, so duplicates are caught across all entries.
        XElem[] clientElems = _xmlResponse.elems("client");
        // Filter the client entries, should not have duplicates
        Set<String> clients = new HashSet<String>();
        for (XElem clientElem : clientElems)
        {
            String mac = clientElem.get("mac", null);
            verify(mac != null, "Missing mac field in client xml element");
            assert mac != null;
            // Only the total length of 17 characters and a six-way split on ':' are checked. The
            // characters inside each group are not validated as hexadecimal.
            verify(mac.length() == "00:11:22:33:44:55".length(), "XML returned for clientList does not appear to contain valid mac (incorrect length): " + mac);
            verify(TextUtil.split(mac, ':').length == 6, "XML returned for clientList does not appear to contain valid mac (not enough ':'): " + mac);
            
            int time = clientElem.geti("time", -1);
            verify(time != -1, "Missing time field in client xml element");
            // -1 doubles as the absent marker. An absent time fails the first check, while a
            // reported value such as -5 passes the first check and fails this one.
            verify(time >= 0, "XML returned for clientList does not appear to contain valid time (time negative): " + time);
            
            // No duplicates
            if (!clients.add(mac))
                verify(false, "Found duplicate client " + mac + " in client list");
        }
    }
    
    /**
     * @see #setup()
     */
    public void verifySendChannelList() throws NPSDKTestException
    {
        HttpConnection connection = null;
        // This flag remains false if the connect or the status check fails. In that case the
        // method takes the warning path below and skips the body checks, even after verify(false)
        // has recorded the failure.
        boolean channelsFound = false;
        // sendChannelList
        session.setMethod("GET");
        session.setURI("/wifi?sendChannelList=true");
        try
        {
            connection = session.connect();
            int statusCode = connection.getStatusCode();
            // Both 200 and 500 are accepted. 500 is treated as the device having no channel data,
            // in which case only a warning is printed.
            verify(statusCode == 200 || statusCode == 500, "Failed to get expected status code for sendChannelList, got: " + connection.getStatusCode());
            channelsFound = (statusCode == 200);
            // The body is parsed for a 500 reply as well, so an error reply that is not XML ends
            // in the catch block rather than on the skip path.
            _xmlResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        if (!channelsFound)
        {
            System.out.println("WARNING: Skipping the channel tests for Wi-Fi servlet, sendChannelList request failed (no channel file?)");
            return;
        }

        verify("channelConfig".equals(_xmlResponse.name()), "XML returned root name is not correct (channelConfig)");
        
        // Check countryCode field
        String countryCode = _xmlResponse.get("countryCode", null);
        verify(countryCode != null, "Missing countryCode field in channelConfig xml element");
        assert countryCode != null;
        // A country code must be exactly two characters; case and content are not checked.
        verify(countryCode.length() == 2, "XML countryCode field '" + countryCode + "' does not appear to be a country code, wrong length");
        
        // Check each entry sub element
        XElem[] entryElems = _xmlResponse.elems("entry");
        for (XElem entryElem : entryElems)
        {
            String bandConfig = entryElem.get("bandConfig", null);
            verify(bandConfig != null, "Missing bandConfig field in entry xml element");
            StringTokenizer bandConfigTokenizer = new StringTokenizer(bandConfig, " ");
            // Each entry must hold exactly 20 space-separated tokens. StringTokenizer skips runs
            // of delimiters, so doubled spaces do not produce empty tokens and do not change the
            // count.
            verify(bandConfigTokenizer.countTokens() == 20, "XML bandConfig field '" + bandConfig + "' does not appear to be a channel definition, wrong token count");
            
            // Check that all token values are numeric
            while (bandConfigTokenizer.hasMoreTokens())
            {
                try
                {
                    // A negative token fails this verify, and a non-numeric one makes parseInt
                    // throw into the catch. This pass consumes the tokenizer, so the positional
                    // reads below need a fresh tokenizer over the same string.
                    verify(Integer.parseInt(bandConfigTokenizer.nextToken()) >= 0, "XML bandConfig field '" + bandConfig + "' does not appear to be a channel definition, invalid token number value");
                }
                catch(NumberFormatException numberFormatException) { verify(false, "XML bandConfig field '" + bandConfig + "' does not appear to be a channel definition, invalid token number format: " + numberFormatException); }
            }
            
            // Create a new tokenizer to process again
            // Pull only the tokens we want to verify
            bandConfigTokenizer = new StringTokenizer(bandConfig, " ");
            // The set is created per entry, so band and channel uniqueness is only enforced within
            // one bandConfig line. The same channel may appear again in a different entry.
            Set<String> slotNames = new HashSet<String>();
            String token = bandConfigTokenizer.nextToken(); // Region
            // Region ordinals 1, 2 and 3 are accepted silently. Any other value only prints a
            // warning and does not fail the test.
            int region = Integer.parseInt(token);
            switch(region)
            {
                case 1:
                case 2:
                case 3:
                    break;
                // Unknown region
                default: System.out.println("WARNING: Band configuration line '" + bandConfig + "' has unrecognized region definition ordinal '" + token + "'");
            }
            token = bandConfigTokenizer.nextToken(); // Band
            // Band ordinals 0, 1 and 2 are accepted silently. Any other value only prints a
            // warning, and the band number is still used in the duplicate key below.
            int band = Integer.parseInt(token);
            switch(band)
            {
                case 0:
                case 1:
                case 2:
                    break;
                // Unknown band
                default: System.out.println("WARNING: Band configuration line '" + bandConfig + "' has unrecognized band definition ordinal '" + token + "'");
            }
            
            // Skip the next three tokens
            token = bandConfigTokenizer.nextToken();
            token = bandConfigTokenizer.nextToken();
            token = bandConfigTokenizer.nextToken();
            
            // Check channel count is a positive value of at most 15
            token = bandConfigTokenizer.nextToken(); // num channels
            int numChannels = Integer.parseInt(token);
            // The sixth token is the channel count, which must be 1..15. Six of the 20 tokens are
            // already consumed, so at most 14 channel tokens remain. The hasMoreTokens guard in
            // the loop stops at the end of the line, so a count of 15 reads 14 channels instead of
            // throwing NoSuchElementException.
            verify(numChannels > 0 && numChannels <= 15, "XML bandConfig field '" + bandConfig + "' does not appear to be a channel definition, invalid number of channels: " + numChannels);
            
            // Check there are no duplicate channels in a channel line
            for (int currentChannel = 0; (currentChannel < numChannels) && bandConfigTokenizer.hasMoreTokens(); currentChannel++)
            {
                token = bandConfigTokenizer.nextToken(); // Channel
                int channel = Integer.parseInt(token);
                
                // Band+Channel must be unique
                String slotName = String.format("b_%s_c_%c", band, channel);
                // Set.add returns false when the key is already present, which is how a repeat is
                // detected. For example, channels 1 6 11 6 under one band fail on the second 6.
                if (!slotNames.add(slotName))
                    verify(false, "XML bandConfig field '" + bandConfig + "' duplicates a previously encountered definition for '" + slotName + "'");
            }
        }
    }
    
    /**
     * @see #setup()
     */
    public void verifySendCountryList() throws NPSDKTestException
    {
        HttpConnection connection = null;
        boolean channelsFound = false;
        // sendCountryList
        session.setMethod("GET");
        session.setURI("/wifi?sendCountryList=true");
        try
        {
            connection = session.connect();
            int statusCode = connection.getStatusCode();
            verify(statusCode == 200 || statusCode == 500, "Failed to get expected status code for sendCountryList, got: " + connection.getStatusCode());
            // The name is shared with the channel list test. Here it marks whether sendCountryList
            // returned 200; a 500 prints a warning and skips the checks below.
            channelsFound = (statusCode == 200);
            _xmlResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        if (!channelsFound)
        {
            System.out.println("WARNING: Skipping the country tests for Wi-Fi servlet, sendCountryList request failed (no channel file?)");
            return;
        }

        verify("countries".equals(_xmlResponse.name()), "XML returned root name is not correct (countries)");
        
        // Check each country sub element
        XElem[] countryElems = _xmlResponse.elems("country");
        // Name codes must be unique
        Map<String, String> codeToCountry = new HashMap<String, String>();
        for (XElem countryElem : countryElems)
        {
            // Check code field
            String code = countryElem.get("code", null);
            verify(code != null, "Missing code field in country xml element");
            assert code != null;
            verify(code.length() == 2, "XML countryCode field '" + code + "' does not appear to be a country code, wrong length");
            
            // Check country field
            String name = countryElem.get("name", null);
            verify(name != null, "Missing name field in country xml element");
            assert name != null;
            // Names must be longer than two characters, which distinguishes them from the
            // two-character codes checked just above.
            verify(name.length() > 2, "XML countryCode field '" + code + "' does not appear to be a country name, wrong length");
            
            // Map.put returns the name previously stored under the code, so a second entry with an
            // existing code fails even if both names are equal. The same name under two different
            // codes is allowed.
            String previous = codeToCountry.put(code, name);
            if (previous != null)
                verify(false, "Duplicate code/country, found " + code + " -> " + previous + " AND " + code + " -> " + name);
        }
    }
    
    /**
     * @see #setup()
     */
    public void verifySendCountryCode() throws NPSDKTestException
    {
        HttpConnection connection = null;
        // sendCountryCode
        session.setMethod("GET");
        session.setURI("/wifi?sendCountryCode=true");
        try
        {
            connection = session.connect();
            connection.checkOk();
            _xmlResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        verify("country".equals(_xmlResponse.name()), "XML returned root name is not correct (country)");
        
        // Check cc field
        _countryCode = _xmlResponse.get("cc", null);
        verify(_countryCode != null, "Missing cc field in country xml element");
        assert _countryCode != null;
        // The stored code is used by verifyHandleSetCountryCode(). That method skips its set
        // request when the code is WW, and otherwise writes this same code back.
        verify(_countryCode.length() == 2, "XML cc field '" + _countryCode + "' does not appear to be a country code, wrong length");
    }
    
    /**
     * @see #setup()
     */
    public void verifySendWifiSku() throws NPSDKTestException
    {
        HttpConnection connection = null;
        // sendWifiSku
        session.setMethod("GET");
        session.setURI("/wifi?sendWifiSku=true");
        try
        {
            connection = session.connect();
            connection.checkOk();
            _xmlResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        verify("code".equals(_xmlResponse.name()), "XML returned root name is not correct (code)");
        
        // Check sku field
        _sku = _xmlResponse.get("sku", null);
        verify(_sku != null, "Missing sku field in code xml element");
        assert _sku != null;
        // The stored sku decides the expected outcome in verifyHandleSetCountryCode(): US expects
        // the set to be refused with 400, and any other value expects 200.
        verify(_sku.length() == 2, "XML sku field '" + _sku + "' does not appear to be a sku, wrong length");
    }
    
    /**
     * @see #setup()
     */
    public void verifyHandleWifiEnabledStateChange() throws NPSDKTestException
    {
        HttpConnection connection = null;
        // Check CSRF token and calls without a value do nothing
        String uri = "/wifi?wifiEnabled";
        // The URI carries neither a value nor a token, and verifyCsrf requires 403. So the servlet
        // has to reject the missing token before it would answer 400 for the missing value.
        verifyCsrf(uri);
        
        // We *must* be able to write settings for this validation to work (enable -> disable -> ... -> enable)
        if (_wifiReadonly)
        {
            // Read-only mode: one tokenised write must be refused with 400. Nothing changes on the
            // device, so nothing needs restoring before returning.
            verifyReadonly("/wifi?wifiEnabled=false");
            System.out.println("NOTE: Skipping verifyHandleWifiEnabledStateChange tests for Wi-Fi, settings declared read-only");
            return;
        }

        // wifiEnabled (uri+token, bad null value)
        uri = "/wifi?wifiEnabled";
        // With a token but no value, the answer must be 400. This shows that the CSRF gate passed
        // and that parameter validation then rejected the request.
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(400);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        // wifiEnabled=original value
        uri = "/wifi?wifiEnabled=" + _wifiEnabled;
        // Writing back the value the device already reports must succeed with 200 before any real
        // state change is attempted.
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(200);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        // Change the enabled state back and forth
        boolean originalValue = _wifiEnabled;
        // The do/while toggles until the value is back where it started, so exactly two writes
        // happen. For an original value of true it sends false, then true. Each write is followed
        // by a sendMonitorData read-back, so the device ends in its starting state when every
        // request succeeds.
        boolean currentValue = originalValue;
        do
        {
            currentValue = !currentValue;
            // wifiEnabled=currentValue
            uri = "/wifi?wifiEnabled=" + currentValue;
            uri = session.appendSessionCSRFToken(uri);

            session.setMethod("GET");
            session.setURI(uri);
            try
            {
                connection = session.connect();
                connection.checkStatus(200);
            }
            catch(Exception e) { e.printStackTrace(); verify(false); }
            finally
            {
                if(connection!=null)
                {
                    try { connection.close(); } catch(Exception e) { /* quiet */ }
                }
            }

            // Verify settings updated as expected
            // Check with a sendMonitorData request
            // sendMonitorData
            session.setMethod("GET");
            session.setURI("/wifi?sendMonitorData=true");
            try
            {
                connection = session.connect();
                connection.checkOk();
                _xmlResponse = XParser.make(connection.getInputStream()).parse();
            }
            catch(Exception e) { e.printStackTrace(); verify(false); }
            finally
            {
                if(connection!=null)
                {
                    try { connection.close(); } catch(Exception e) { /* quiet */ }
                }
            }
            // getb is called without a default here. The parsed wifiEnabled must equal the value
            // written in this same iteration.
            verify(_xmlResponse.getb("wifiEnabled") == currentValue, "Assigned wifiEnabled value was not applied to sendMonitorData results");
        }
        while (currentValue != originalValue);
    }
    
    /**
     * @see #setup()
     */
    public void verifyHandleSwitchModeChange() throws NPSDKTestException
    {
        HttpConnection connection = null;
        // Check CSRF token and calls without a value do nothing
        String uri = "/wifi?switchMode";
        verifyCsrf(uri);

        // We *must* be able to write settings for this validation to work (mode 0 -> 1 -> 2 -> 0)
        if (_wifiReadonly)
        {
            verifyReadonly("/wifi?switchMode=0");
            System.out.println("NOTE: Skipping verifyHandleSwitchModeChange tests for Wi-Fi, settings declared read-only");
            return;
        }

        // switchMode (uri+token, bad null value)
        uri = "/wifi?switchMode";
        // With a token but no mode value, the answer must be 400, as with the other setters.
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(400);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        // Switch type 0 rejects the current mode
        if (_wifiSwitchType == 0)
        {
            // switchMode=original value (uri+token)
            uri = "/wifi?switchMode=" + _wifiSwitch;
            uri = session.appendSessionCSRFToken(uri);

            session.setMethod("GET");
            session.setURI(uri);
            try
            {
                connection = session.connect();
                connection.checkStatus(400);
            }
            catch(Exception e) { e.printStackTrace(); verify(false); }
            finally
            {
                if(connection!=null)
                {
                    try { connection.close(); } catch(Exception e) { /* quiet */ }
                }
            }

        }
        else
        {
            // _wifiSwitch=original value
            uri = "/wifi?switchMode=" + _wifiSwitch;
            // Switch types other than 0 must accept a rewrite of the current mode with 200.
            uri = session.appendSessionCSRFToken(uri);

            session.setMethod("GET");
            session.setURI(uri);
            try
            {
                connection = session.connect();
                connection.checkStatus(200);
            }
            catch(Exception e) { e.printStackTrace(); verify(false); }
            finally
            {
                if(connection!=null)
                {
                    try { connection.close(); } catch(Exception e) { /* quiet */ }
                }
            }
        }

        // Change the switch mode through all of its values (cyclic)
        int originalValue = _wifiSwitch;
        // Worked cycles: starting at 1, the loop sends 2, 0, then 1 and stops; starting at 0 it
        // sends 1, 2, 0. Mode 3 is only sent when the device started at 3, where the modulus is 4.
        // The last write in each cycle targets the original mode, which is no longer current by
        // then, so even a type 0 switch is expected to accept it with 200.
        int currentValue = originalValue;
        do
        {
            currentValue++;
            // 0 -> 1 -> 2 -> 0 ..., through 3 (0 -> 1 -> 2 -> 3 -> 0 ...) when the device started at 3
            currentValue %= originalValue == 3 ? 4 : 3;
            // switchMode=currentValue
            uri = "/wifi?switchMode=" + currentValue;
            uri = session.appendSessionCSRFToken(uri);

            session.setMethod("GET");
            session.setURI(uri);
            try
            {
                connection = session.connect();
                connection.checkStatus(200);
            }
            catch(Exception e) { e.printStackTrace(); verify(false); }
            finally
            {
                if(connection!=null)
                {
                    try { connection.close(); } catch(Exception e) { /* quiet */ }
                }
            }

            // Verify settings updated as expected
            // Check with a sendMonitorData request

            // sendMonitorData
            session.setMethod("GET");
            session.setURI("/wifi?sendMonitorData=true");
            try
            {
                connection = session.connect();
                connection.checkOk();
                _xmlResponse = XParser.make(connection.getInputStream()).parse();
            }
            catch(Exception e) { e.printStackTrace(); verify(false); }
            finally
            {
                if(connection!=null)
                {
                    try { connection.close(); } catch(Exception e) { /* quiet */ }
                }
            }

            // Each write is confirmed through sendMonitorData. The wifiSwitch it reports must
            // equal the mode just sent before the loop moves on.
            verify(_xmlResponse.geti("wifiSwitch") == currentValue, "Assigned wifiSwitch value was not applied to sendMonitorData results");
        }
        while (currentValue != originalValue);
    }
    
    /**
     * @see #setup()
     */
    public void verifyHandleEnabledGwSwitchChange() throws NPSDKTestException
    {
        HttpConnection connection = null;
        // Check CSRF token and calls without a value do nothing
        String uri = "/wifi?gwswitch";
        verifyCsrf(uri);

        // We *must* be able to write settings for this validation to work
        if (_wifiReadonly)
        {
            verifyReadonly("/wifi?gwswitch=false");
            System.out.println("NOTE: Skipping verifyHandleEnabledGwSwitchChange tests for Wi-Fi, settings declared read-only");
            return;
        }

        // gwswitch (uri+token, bad null value)
        uri = "/wifi?gwswitch";
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(400);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        // gwswitch=original value
        uri = "/wifi?gwswitch=" + _gwswitch;
        // Rewriting the gwswitch value read in verifySendSettings() must succeed with 200 before
        // the toggling starts.
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(200);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        // Change the enabled state back and forth (cyclic)
        boolean originalValue = _gwswitch;
        boolean currentValue = originalValue;
        // Two iterations again, first to the opposite value and then back. The read-back goes
        // through sendSettings rather than sendMonitorData, because gwswitch is reported under
        // stationSettings.
        do
        {
            currentValue = !currentValue;
            // gwswitch=currentValue
            uri = "/wifi?gwswitch=" + currentValue;
            uri = session.appendSessionCSRFToken(uri);

            session.setMethod("GET");
            session.setURI(uri);
            try
            {
                connection = session.connect();
                connection.checkStatus(200);
            }
            catch(Exception e) { e.printStackTrace(); verify(false); }
            finally
            {
                if(connection!=null)
                {
                    try { connection.close(); } catch(Exception e) { /* quiet */ }
                }
            }

            // Verify settings updated as expected
            // Check with a sendSettings request
            // sendSettings
            session.setMethod("GET");
            session.setURI("/wifi?sendSettings=true");
            try
            {
                connection = session.connect();
                connection.checkOk();
                _xmlResponse = XParser.make(connection.getInputStream()).parse();
            }
            catch(Exception e) { e.printStackTrace(); verify(false); }
            finally
            {
                if(connection!=null)
                {
                    try { connection.close(); } catch(Exception e) { /* quiet */ }
                }
            }

            XElem stationSettingsElem = _xmlResponse.elem("stationSettings");
            // The parsed gwswitch must equal the value just written. After the second iteration,
            // the device is back at the value found in verifySendSettings().
            verify(stationSettingsElem.getb("gwswitch") == currentValue, "Assigned gwswitch value was not applied to sendSettings results");
        }
        while (currentValue != originalValue);
    }
    
    /**
     * @see #setup()
     */
    public void verifyHandleScan() throws NPSDKTestException
    {
        HttpConnection connection = null;
        // Check CSRF token and calls without a value do nothing
        String uri = "/wifi?scan=true";
        verifyCsrf(uri);

        // We *must* be able to write settings for this validation to work
        if (_wifiReadonly)
        {
            // The read-only probe names the real station adapter, so the 400 it must receive
            // cannot be explained by a bad adapter.
            verifyReadonly("/wifi?scan=true&adapter=" + _staAdapter);
            System.out.println("NOTE: Skipping verifyHandleScan tests for Wi-Fi, settings declared read-only");
            return;
        }

        // scan=true (uri+token, invalid null adapter)
        uri = "/wifi?scan=true";
        // With a token but no adapter, the answer must be 400.
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(400);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        // Not a valid adapter
        uri = "/wifi?scan=true&adapter=foo";
        // Once the adapter parameter is present, an unknown name must produce 500. This shows that
        // the servlet passed validation and failed while carrying out the scan, unlike the
        // read-only scanResults query, which returns an empty 200 for the same name.
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(500); // Bad adapter
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        // Valid adapter
        uri = "/wifi?scan=true&adapter=" + _staAdapter;
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            int statusCode = connection.getStatusCode();
            // With the real station adapter, both 200 and 500 are tolerated, so the test does not
            // require the scan to succeed on the device. No body is read.
            verify(statusCode == 200 || statusCode == 500, "Failed to get expected status code for scan with valid adapter, got: " + connection.getStatusCode());
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
    }
    
    /**
     * @see #setup()
     */
    public void verifyHandleConnect() throws NPSDKTestException
    {
        HttpConnection connection = null;
        // Check CSRF token and calls without a value do nothing
        String uri = "/wifi?connectToNetwork=true";
        verifyCsrf(uri);

        // We *must* be able to write settings for this validation to work
        if (_wifiReadonly)
        {
            verifyReadonly("/wifi?connectToNetwork=true&adapter= " + _staAdapter + "&network_id=" + "npsdk");
            System.out.println("NOTE: Skipping verifyHandleConnect tests for Wi-Fi, settings declared read-only");
            return;
        }

        // connectToNetwork=true (uri+token, missing network_id and adapter)
        uri = "/wifi?connectToNetwork=true";
        // The four tokenised requests separate validation from execution. Lacking either
        // network_id or adapter, or both, must give 400. Only when both are present does the
        // servlet attempt the connection, and an adapter and network the host does not have must
        // then give 500.
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(400);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        // connectToNetwork=true (uri+token, missing adapter)
        uri = "/wifi?connectToNetwork=true&network_id=foo";
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(400);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        // connectToNetwork=true (uri+token, missing network_id)
        uri = "/wifi?connectToNetwork=true&adapter=foo";
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(400);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        // connectToNetwork=true (uri+token, network_id+adapter not configured on host)
        uri = "/wifi?connectToNetwork=true&adapter=foo&network_id=foo";
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(500);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
    }
    
    /**
     * @see #setup()
     */
    public void verifyHandleDisconnect() throws NPSDKTestException
    {
        HttpConnection connection = null;
        //  Check CSRF token
        String uri = "/wifi?disconnectFromNetwork=true";
        verifyCsrf(uri);

        // We *must* be able to write settings for this validation to work
        if (_wifiReadonly)
        {
            verifyReadonly("/wifi?disconnectFromNetwork=true&adapter=" + _staAdapter);
            System.out.println("NOTE: Skipping verifyHandleDisconnect tests for Wi-Fi, settings declared read-only");
            return;
        }

        // disconnectFromNetwork=true (uri+token, missing adapter)
        uri = "/wifi?disconnectFromNetwork=true";
        // As with connect, an absent adapter gives 400 at validation, while the unknown adapter
        // below reaches execution and must give 500.
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(400);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        // disconnectFromNetwork=true (uri+token, adapter is not configured on host)
        uri = "/wifi?disconnectFromNetwork=true&adapter=foo";
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(500);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
    }
    
    /**
     * @see #setup()
     */
    public void verifyHandleReconfigure() throws NPSDKTestException
    {
        HttpConnection connection = null;
        // Check CSRF token and calls without a value do nothing
        String uri = "/wifi?reconfigureNetworks=true";
        verifyCsrf(uri);

        // We *must* be able to write settings for this validation to work
        if (_wifiReadonly)
        {
            verifyReadonly("/wifi?reconfigureNetworks=true" + _staAdapter);
            System.out.println("NOTE: Skipping verifyHandleReconfigure tests for Wi-Fi, settings declared read-only");
            return;
        }

        // reconfigureNetworks=true (uri+token, missing adapter)
        uri = "/wifi?reconfigureNetworks=true";
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            // This tokenised request names no adapter, yet only 200 or 500 are accepted. Unlike
            // connect and disconnect, reconfigureNetworks is therefore not expected to refuse an
            // absent adapter with 400.
            int statusCode = connection.getStatusCode();
            verify(statusCode == 200 || statusCode == 500, "Failed to get expected status code for reconfigureNetworks with valid adapter, got: " + connection.getStatusCode());
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
    }
    
    /**
     * @see #setup()
     */
    public void verifyHandleSetSapTimeout() throws NPSDKTestException
    {
        HttpConnection connection = null;
        // Check CSRF token and calls without a value do nothing
        String uri = "/wifi?setSapTimeout=true";
        verifyCsrf(uri);
        
        // We *must* be able to write settings for this validation to work
        if (_wifiReadonly)
        {
            verifyReadonly("/wifi?setSapTimeout=1");
            System.out.println("NOTE: Skipping verifyHandleSetSapTimeout tests for Wi-Fi, settings declared read-only");
            return;
        }

        // setSapTimeout=true (uri+token, bad null value)
        uri = "/wifi?setSapTimeout=true";
        uri = session.appendSessionCSRFToken(uri);
        
        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(400);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
        
        // setSapTimeout=true (uri+token, bad non-digit value)
        uri = "/wifi?setSapTimeout=foobar";
        uri = session.appendSessionCSRFToken(uri);
        
        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(400);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
        
        // setSapTimeout=true (uri+token, bad negative value)
        uri = "/wifi?setSapTimeout=-1";
        // -1 must be refused, so the accepted range starts at 0. The list below shows that 0
        // itself is accepted.
        uri = session.appendSessionCSRFToken(uri);
        
        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(400);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
        
        // setSapTimeout=true (uri+token, good positive value tests)
        // Test original, 0, and a non-zero value
        ArrayList<Integer> okTestValues = new ArrayList<Integer>();
        // For a reported timeout of 30, the list is 30, 0, 40, 30: rewrite the current value,
        // accept zero, accept a larger value, then restore. Only the 200 status of each write is
        // checked; no read-back is done.
        okTestValues.add(_sapTimeout);
        okTestValues.add(0);
        okTestValues.add(_sapTimeout + 10);
        okTestValues.add(_sapTimeout); // Leave at original value
        for (Integer okTestValue : okTestValues)
        {
            uri = "/wifi?setSapTimeout=" + okTestValue;
            uri = session.appendSessionCSRFToken(uri);
            
            session.setMethod("GET");
            session.setURI(uri);
            try
            {
                connection = session.connect();
                connection.checkStatus(200);
            }
            catch(Exception e) { e.printStackTrace(); verify(false); }
            finally
            {
                if(connection!=null)
                {
                    try { connection.close(); } catch(Exception e) { /* quiet */ }
                }
            }
        }
    }
    
    /**
     * @see #setup()
     */
    public void verifyHandleSetCountryCode() throws NPSDKTestException
    {
        HttpConnection connection = null;
        // Check CSRF token and calls without a value do nothing
        String uri = "/wifi?setCountryCode";
        verifyCsrf(uri);

        // We *must* be able to write settings for this validation to work
        if (_wifiReadonly)
        {
            verifyReadonly("/wifi?setCountryCode=US");
            System.out.println("NOTE: Skipping verifyHandleSetCountryCode tests for Wi-Fi, settings declared read-only");
            return;
        }

        // setCountryCode (uri+token, bad null value)
        uri = "/wifi?setCountryCode";
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(400);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        // Skip set if the current country code is WW
        if ("WW".equals(_countryCode))
            return;

        // setCountryCode (uri+token, good non-null value)
        uri = "/wifi?setCountryCode=" + _countryCode;
        // The code written is the one just read from sendCountryCode, so a successful write leaves
        // the device setting as it was.
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            // US SKU rejects a country change with 400
            if ("US".equals(_sku))
                connection.checkStatus(400);
            else
                connection.checkOk();
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
    }
    
    /**
     * @see #setup()
     */
    public void verifyHandleSetIpAddress() throws NPSDKTestException
    {
        HttpConnection connection = null;
        // Check CSRF token and calls without a value do nothing
        String uri = "/wifi?setIpAddress";
        verifyCsrf(uri);
        
        // We *must* be able to write settings for this validation to work
        if (_wifiReadonly)
        {
            verifyReadonly("/wifi?setIpAddress=192.0.2.1/24");
            System.out.println("NOTE: Skipping verifyHandleSetIpAddress tests for Wi-Fi, settings declared read-only");
            return;
        }

        // setIpAddress (uri+token, bad null value)
        uri = "/wifi?setIpAddress";
        uri = session.appendSessionCSRFToken(uri);
        
        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(400);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
        
        // setIpAddress (uri+token, bad ip address)
        String[] invalidIpAddresses = new String[] { "foo", "192.", "192.0.", "192.0.2.", "192.0.2.0", "192.0.2.0/", "192.0.2.0/a", "192.0.2.0/33", "192.0.2.0/-1", "2001:DB8::/32" };
        // Each of these must be refused with 400: a non-address word, truncated addresses, an
        // address with no mask, an empty or non-numeric mask, the masks 33 and -1, and an IPv6
        // prefix. Together they require a dotted IPv4 address followed by a numeric mask.
        for (String invalidIpAddress : invalidIpAddresses)
        {
            uri = "/wifi?setIpAddress=" + invalidIpAddress;
            uri = session.appendSessionCSRFToken(uri);
            
            session.setMethod("GET");
            session.setURI(uri);
            try
            {
                connection = session.connect();
                connection.checkStatus(400);
            }
            catch(Exception e) { e.printStackTrace(); verify(false); }
            finally
            {
                if(connection!=null)
                {
                    try { connection.close(); } catch(Exception e) { /* quiet */ }
                }
            }
        }
        
        // Skip the rest when no address is set
        if ("Unknown".equalsIgnoreCase(_sapIpAddress))
            return;
        
        
        // setIpAddress (uri+token, good ip address)
        uri = "/wifi?setIpAddress=" + _sapIpAddress;
        // Rewriting the address reported by sendSettings must succeed. Only the word Unknown skips
        // this step, so a blank address would be sent here as an empty value.
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(200);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
        
        // wifi?setIpAddress=XXX.XXX.XXX.XXX/SM
        String originalValue = _sapIpAddress;
        String currentValue = "192.0.2.1/24".equals(_sapIpAddress) ? "192.0.2.2/24" : "192.0.2.1/24";
        
        uri = "/wifi?setIpAddress=" + currentValue;
        uri = session.appendSessionCSRFToken(uri);
        
        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(200);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
        
        // Verify assignment
        // Check with a sendSettings request
        session.setMethod("GET");
        session.setURI("/wifi?sendSettings=true");
        try
        {
            connection = session.connect();
            connection.checkOk();
            _xmlResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
        XElem accessPointSettingsElem = _xmlResponse.elem("accessPointSettings");
        _sapIpAddress = accessPointSettingsElem.get("ip_address", null);
        verify(_sapIpAddress != null, "Missing ip_address field in accessPointSettings xml element");
        assert _sapIpAddress != null;
        // The reported string must match the written one exactly. Because the read-back replaces
        // _sapIpAddress, the field holds the temporary address until the restore below reads it
        // back again.
        verify(_sapIpAddress.equals(currentValue), "Failed to assign client ip_address");
        
        // wifi?setIpAddress=XXX.XXX.XXX.XXX/SM
        uri = "/wifi?setIpAddress=" + originalValue;
        uri = session.appendSessionCSRFToken(uri);
        
        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(200);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
        
        // Verify assignment
        // Check with a sendSettings request
        session.setMethod("GET");
        session.setURI("/wifi?sendSettings=true");
        try
        {
            connection = session.connect();
            connection.checkOk();
            _xmlResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
        accessPointSettingsElem = _xmlResponse.elem("accessPointSettings");
        _sapIpAddress = accessPointSettingsElem.get("ip_address", null);
        verify(_sapIpAddress != null, "Missing ip_address field in accessPointSettings xml element");
        assert _sapIpAddress != null;
        // After this restore and read-back, _sapIpAddress again holds the original address and the
        // device is back in the state verifySendSettings() found.
        verify(_sapIpAddress.equals(originalValue), "Failed to assign access point ip_address");
    }
    

    /**
     * @see #setup()
     */
    public void verifyFileRead()
    {
        HttpConnection connection = null;
        
        // Each entry is the parent directory of a configuration file, cut at the last slash; for
        // example, /x/wifi/sta.conf becomes /x/wifi. The three fields are set by
        // verifySendSettings(). If it has not run they are null, and this initializer throws
        // NullPointerException.
        String[] readableFilePaths = new String[]
        {
            _staConfigurationFile.substring(0, _staConfigurationFile.lastIndexOf('/')),
            _sapConfigurationFile.substring(0, _sapConfigurationFile.lastIndexOf('/')),
            _sapAllowListFile.substring(0, _sapAllowListFile.lastIndexOf('/')),
        };

        // Examine each unique directory path for read access
        Set<String> parentAlreadyFound = new HashSet<String>();
        for (String readableFilePath : readableFilePaths)
        {
            // Set.add returns false for a directory that has already been probed. If all three
            // files share one folder, only one HEAD and one GET are sent.
            if (!parentAlreadyFound.add(readableFilePath))
                continue;

            // Test target read access via HEAD request
            session.setMethod("HEAD");
            // The directory path itself is the request URI. HEAD and then GET must both return
            // success; neither carries a CSRF token.
            session.setURI(readableFilePath);
            try
            {
                connection = session.connect();
                connection.checkOk();
                verify(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                verify(false, "Failed to HEAD the file path '" + readableFilePath + "', verify that Niagara Daemon has correct read/ownership access to path");
            }
            finally { if(connection!=null) connection.close(); }

            // Test target read access via GET request
            session.setMethod("GET");
            session.setURI(readableFilePath);
            try
            {
                connection = session.connect();
                connection.checkOk();
                verify(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                verify(false, "Failed to GET the file path '" + readableFilePath + "', verify that Niagara Daemon has correct read/ownership access to path");
            }
            finally { if(connection!=null) connection.close(); }
        }
    }


    /**
     * @see #setup()
     */
    public void verifyFileWrite()
    {
        HttpConnection connection = null;
        // We *must* be able to write settings for write file operations
        if (_wifiReadonly)
        {
            System.out.println("NOTE: Skipping the write tests for Wi-Fi, settings declared read-only");
            // This method skips all file tests in read-only mode; unlike the verifyHandle methods,
            // it does not first check that a write is refused.
            return; // Can't test
        }
        
        // Test each of the Wi-Fi file items: STA, SAP, Allow list
        // Place files in their parent directories
        String[] writeableFilePaths = new String[]
        {
            _staConfigurationFile.substring(0, _staConfigurationFile.lastIndexOf('/')) + "/wpa_supplicant_test.conf",
            _sapConfigurationFile.substring(0, _sapConfigurationFile.lastIndexOf('/')) + "/hostapd_test.conf",
            _sapAllowListFile.substring(0, _sapAllowListFile.lastIndexOf('/')) + "/hostapd_test.accept",
        };

        // testString
        final String testString = "This is a test!";
        // Test each of the file access permissions
        for (String writeableFilePath : writeableFilePaths)
        {
            // Creates a file with CSRF check (should create encrypted file)
            String uri = session.appendSessionCSRFToken(writeableFilePath);
            session.setMethod("POST");
            // Each file is created by POSTing to its path with the session token. The test file
            // names are placed beside the real configuration files, so the real files themselves
            // are never written.
            session.setURI(uri);
            
            FileInputStream fin = null;
            OutputStreamWriter fout = null;
            // Write a file to the path using a POST request
            try
            {
                // Create a file
                File temp = File.createTempFile("niagaraDaemonTestPost", "");
                fout = new OutputStreamWriter(Files.newOutputStream(temp.toPath()), StandardCharsets.UTF_8);
                fout.write(testString);
                fout.flush();
                // The writer is closed before the file is reopened, so all 15 UTF-8 bytes of the
                // test string are on disk when temp.length() is read for the POST. The second
                // close in the finally block has no effect on a writer that is already closed.
                fout.close();
                
                // POST the file and check NiagaraDaemon response
                fin = new FileInputStream(temp);
                connection = session.connect(temp.length(), fin);
                // The upload must be answered with 201. Any other status, including a plain 200,
                // fails the test.
                connection.checkStatus(201); // All new files
                fin.close();
                // The local temporary copy is removed only after the upload has been accepted and
                // the input stream closed.
                temp.delete();
                
                verify(true);
            }
            catch(Exception e) { e.printStackTrace(); verify(false, "Failed to create a test file in the Wi-Fi configuration directory at file path '" + writeableFilePath + "'"); }
            finally
            {
                try
                {
                    if(fout!=null)
                        fout.close();
                }
                catch(Exception e) { /* quiet */ }
                try
                {
                    if(fin!=null)
                        fin.close();
                }
                catch(Exception e) { /* quiet */ }
                try
                {
                    if(connection!=null)
                        connection.close();
                }
                catch(Exception e) { /* quiet */ }
            }

            // Confirm the file was created via HEAD
            session.setMethod("HEAD");
            // This HEAD carries no token and confirms that the uploaded file exists at the
            // requested path.
            session.setURI(writeableFilePath);
            // HEAD the target file
            try
            {
                connection = session.connect();
                connection.checkOk();
                verify(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                verify(false, "Failed to confirm creation of a test file in the Wi-Fi configuration directory at file path '" + writeableFilePath + "'");
            }
            finally { if(connection!=null) { try { connection.close(); }catch(Exception e) { /* quiet */ } } }

            // Confirm the encryption of the file via GET
            session.setMethod("GET");
            session.setURI(writeableFilePath);
            // GET the target file
            try
            {
                connection = session.connect();
                connection.checkOk();
                // Verify content/modified header
                verify(connection.getResponseHeader("Content-Type") != null, "Response header list is missing Content-Type");
                verify(connection.getResponseHeader("Last-Modified") != null, "Response header list is missing Last-Modified");
                // Encrypted transfer has no content length
                verify(connection.getResponseHeader("Content-Length") == null, "Response header list should not contain Content-Length on encrypted transfer, path not passphrase encrypted?");

                ByteBuffer encryptedContents = new ByteBuffer();
                // Capture the GET result
                try(InputStream inputStream = connection.getInputStream())
                {
                    // The whole body is copied into memory first. Decryption then runs over the
                    // buffered bytes rather than over the live connection stream.
                    FileUtil.pipe(inputStream, encryptedContents.getOutputStream());
                }
                // Ensure decoding of the stream produces the clear text source
                StringBuilder wifiDirectoryFileContentBuilder= new StringBuilder();
                // This first decryption passes the system passphrase directly to the decrypting
                // stream, with no server-supplied parameters. Try-with-resources closes the
                // reader, the decrypting stream and the SecretChars in reverse order of creation.
                try
                (
                    SecretChars secretChars = SecretChars.fromString(NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE);
                    PBEDecryptingInputStream pbeDecryptingInputStream = new PBEDecryptingInputStream(new ByteArrayInputStream(encryptedContents.toByteArray()), secretChars);
                    InputStreamReader inputStreamReader = new InputStreamReader(pbeDecryptingInputStream, StandardCharsets.UTF_8);
                )
                {
                    // Parse the stream
                    char[] buf = new char[1024];
                    int read;
                    // read returns -1 at end of stream, which ends the loop. Every chunk that is
                    // read is appended in order.
                    while ((read = inputStreamReader.read(buf)) > 0)
                        wifiDirectoryFileContentBuilder.append(buf, 0, read);
                }
                // contentEquals compares the exact characters, so an extra trailing newline or a
                // lost character after decryption fails.
                verify(testString.contentEquals(wifiDirectoryFileContentBuilder), "Failed to obtain expected clear text for encrypted Wi-Fi file transfer");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                verify(false, "Failed to confirm encrypted transfer of a test file in the Wi-Fi configuration directory at path '" + writeableFilePath + "', path not encrypted?");
            }
            finally { if(connection!=null) { try { connection.close(); } catch(Exception e){ /* quiet */ } } }
            
            
            // Request a new PBE transaction for this path
            uri = writeableFilePath + "?transactioninfo=true&transaction=new&initializePBE=true" ;
            session.setMethod("GET");
            session.setURI(uri);
            // Don't add CSRF token, should fail with 403
            try
            {
                connection = session.connect();
                // The plain HEAD and GET above needed no token, but opening a PBE transaction
                // without one must be refused with 403.
                connection.checkStatus(403);
                verify(true);
            }
            catch(Exception e) { e.printStackTrace(); verify(false, "Exception occurred while preparing PBE transfer: " + e); }
            finally
            {
                if(connection!=null)
                {
                    try { connection.close(); } catch(Exception e) { /* quiet */ }
                }
            }
            
            // Capture required transaction values from response (use for subsequent request)
            uri = writeableFilePath + "?transactioninfo=true&transaction=new&initializePBE=true" ;
            uri = session.appendSessionCSRFToken(uri);
            session.setMethod("GET");
            session.setURI(uri);
            String transactionId = null;
            String encodingValidator = null;
            String encodingSalt = null;
            int encodingIterationCount = -1;
            // The tokenised request opens a transaction and returns the id plus the validator,
            // salt and iteration count used below to build the decryption key. The null and -1
            // initial values double as the absent markers verified inside the try.
            try
            {
                connection = session.connect();
                // Check the response transaction for contents
                connection.checkOk();
                // Get the XML response from the GET request
                _xmlResponse = XParser.make(connection.getInputStream()).parse();
                
                // Get the values of a transaction from the response
                transactionId = _xmlResponse.get("transactionId", null);
                encodingValidator = _xmlResponse.get("encodingValidator", null);
                encodingIterationCount = _xmlResponse.geti("encodingIterationCount", -1);
                encodingSalt = _xmlResponse.get("encodingSalt", null);
                // Verify the fields are present
                verify(transactionId != null, "Failed to obtain transactionId in initializePBE response");
                verify(encodingValidator != null, "Failed to obtain encodingValidator in initializePBE response");
                verify(encodingIterationCount != -1, "Failed to obtain encodingIterationCount in initializePBE response");
                verify(encodingSalt != null, "Failed to obtain encodingSalt in initializePBE response");
                
                verify(true);
            }
            catch(Exception e) { e.printStackTrace(); verify(false, "Exception occurred while preparing PBE transfer: " + e); }
            finally
            {
                if(connection!=null)
                {
                    try { connection.close(); } catch(Exception e) { /* quiet */ }
                }
            }
            
            
            // GET the file within the current transaction and decrypt it with the
            // encodingValidator, encodingSalt and encodingIterationCount values from above
            uri = writeableFilePath
                  + "?transaction=current"
                  + "&transactionId=" + transactionId;

            // The file is fetched inside the transaction using only the transaction id, with no
            // CSRF token. If the previous step failed, transactionId is still null, and the URI
            // carries the literal text null.
            session.setMethod("GET");
            session.setURI(uri);
            
            try
            {
                connection = session.connect();
                // Check the response transaction for contents
                connection.checkOk();
                // Verify content/modified header
                verify(connection.getResponseHeader("Content-Type") != null, "Response header list is missing Content-Type");
                verify(connection.getResponseHeader("Last-Modified") != null, "Response header list is missing Last-Modified");
                // Encrypted transfer has no content length
                verify(connection.getResponseHeader("Content-Length") == null, "Response header list should not contain Content-Length on encrypted transfer, path not passphrase encrypted?");
                
                ByteBuffer encryptedContents = new ByteBuffer();
                // Capture the GET result
                try(InputStream inputStream = connection.getInputStream())
                {
                    FileUtil.pipe(inputStream, encryptedContents.getOutputStream());
                }
                // Ensure decoding of the stream produces the clear text source
                StringBuilder wifiDirectoryFileContentBuilder = new StringBuilder();
                // Here the key comes from makePBEKey, which combines the passphrase with the
                // server-supplied validator, salt and iteration count. The decrypting stream
                // receives that key instead of the raw passphrase used in the first GET.
                PBEEncodingInfo pbeEncodingInfo = new PBEEncodingInfo(encodingValidator, encodingSalt, encodingIterationCount);
                try
                (
                    SecretChars secretChars = SecretChars.fromString(NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE);
                    PBEEncodingKey keyInfo = pbeEncodingInfo.makePBEKey(secretChars);
                    PBEDecryptingInputStream pbeDecryptingInputStream = new PBEDecryptingInputStream(new ByteArrayInputStream(encryptedContents.toByteArray()), keyInfo);
                    InputStreamReader inputStreamReader = new InputStreamReader(pbeDecryptingInputStream, StandardCharsets.UTF_8);
                )
                {
                    // Parse the stream
                    char[] buf = new char[1024];
                    int read;
                    while ((read = inputStreamReader.read(buf)) > 0)
                        wifiDirectoryFileContentBuilder.append(buf, 0, read);
                }
                verify(testString.contentEquals(wifiDirectoryFileContentBuilder), "Failed to obtain expected clear text for encrypted Wi-Fi file transfer");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                verify(false, "Failed to confirm encrypted transfer of a test file in the Wi-Fi configuration directory at path '" + writeableFilePath + "', path not encrypted?");
            }
            finally { if(connection!=null) { try { connection.close(); } catch(Exception e){ /* quiet */ } } }
            
            
            // Cleanup the PBE transfer fields by aborting the transaction
            // ?transaction=abort&transactionId=foo
            uri = writeableFilePath
                  + "?transaction=abort"
                  + "&transactionId=" + transactionId;
            // Aborting the transaction requires the session token and must return 200.
            uri = session.appendSessionCSRFToken(uri);
            // Ensure the transaction aborts correctly
            session.setMethod("GET");
            session.setURI(uri);
            
            try
            {
                connection = session.connect();
                connection.checkOk();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                verify(false, "Exception occurred while verifying transaction abort: " + e);
            }
            finally { if(connection!=null) { try { connection.close(); } catch(Exception e){ /* quiet */ } } }
            
            
            // Delete the created file
            uri = session.appendSessionCSRFToken(writeableFilePath);
            session.setMethod("DELETE");
            // DELETE with the token must succeed, removing the test file before the next path is
            // processed.
            session.setURI(uri);
            
            // DELETE the target file
            try
            {
                connection = session.connect();
                connection.checkOk();
                verify(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                verify(false, "Failed to delete a test file in the Wi-Fi configuration directory at path '" + writeableFilePath + "'");
            }
            finally { if(connection!=null) { try { connection.close(); } catch(Exception e){ /* quiet */ } } }
        }
    }

    /**
     * The Wi-Fi adapters must not appear in the TCP/IP servlet adapter list.
     *
     * @see #setup()
     */
    public void verifyTcpIpServletAdapters()
    {
        HttpConnection connection = null;

        XElem tcpIpResponse = null;
        // Get the servlet response
        session.setMethod("GET");
        session.setURI("/tcpip");
        try
        {
            connection = session.connect();
            connection.checkOk();
            tcpIpResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        // Check the response
        verify("tcpIpSettings".equals(tcpIpResponse.name()), "XML returned root name is not correct (tcpIpSettings)");
        XElem tcpIpAdaptersElem = tcpIpResponse.elem("adapters");
        verify(tcpIpAdaptersElem != null, "Missing adapters sub element in tcpIpSettings xml");
        assert tcpIpAdaptersElem != null;
        // The adapter ids are collected into a set first. The loop below then requires that
        // neither the station nor the access point adapter name equals any of them.
        XElem[] tcpIpAdapterElems = tcpIpAdaptersElem.elems("adapter");
        Set<String> tcpIpAdapterIds = new HashSet<String>();
        for (XElem tcpIpAdapterElem : tcpIpAdapterElems)
        {
            // Get the servlet adapter id
            String adapterId = tcpIpAdapterElem.get("id", null);
            verify(adapterId != null, "Missing id field in adapter TCP/IP xml");
            tcpIpAdapterIds.add(adapterId);
        }

        // Examine supported adapters
        String[] supportedAdaptersArray = new String[] { _staAdapter, _sapAdapter };
        for (String supportedAdapterOsName : supportedAdaptersArray)
        {
            // Check for the presence of every adapter in the servlet response
            boolean foundTcpAdapter = false;
            for (String tcpIpServletAdapterId : tcpIpAdapterIds)
            {
                if (supportedAdapterOsName.equals(tcpIpServletAdapterId))
                {
                    foundTcpAdapter = true;
                    break;
                }
            }
            // Finding either Wi-Fi adapter fails the test. An empty TCP/IP adapter list therefore
            // always passes this check.
            verify(!foundTcpAdapter, "Found the Wi-Fi adapter '" + supportedAdapterOsName + "' in TCP/IP settings adapter list " + tcpIpAdapterIds + ", adapter *must not* be in list returned by getNetworkSettingsXML");
        }
    }
    
    /**
     * The Wi-Fi access point adapter must appear in the dhcpd servlet adapter list.
     *
     * @see #setup()
     */
    public void verifyDhcpdServletAdapters()
    {
        // The dhcpd servlet is required
        if (!NiagaraDaemonServletTestRunner.supportsServlet("dhcpd"))
            verify(false, "Server must support 'dhcpd' servlet for managing DHCP server access point for adapter '" + _sapAdapter + "'");

        HttpConnection connection = null;

        XElem dhcpdResponse = null;
        // Get the servlet response
        session.setMethod("GET");
        session.setURI("/dhcpd");
        try
        {
            connection = session.connect();
            connection.checkOk();
            dhcpdResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }

        // Check the response
        verify("dhcpd".equals(dhcpdResponse.name()), "XML returned root name is not correct (dhcpd)");
        XElem adaptersElem = dhcpdResponse.elem("adapters");
        verify(adaptersElem != null, "Missing adapters sub element in dhcpd xml");
        assert adaptersElem != null;
        // dhcpd adapters are identified by a name attribute, while TCP/IP adapters use id. Here
        // the access point adapter must be present, the opposite of the TCP/IP check.
        XElem[] adapterElems = adaptersElem.elems("adapter");
        Set<String> dhcpdAdapterNames = new HashSet<String>();
        for (XElem adapterElem : adapterElems)
        {
            // All adapter elements have a name
            String adapterName = adapterElem.get("name", null);
            verify(adapterName != null, "Missing name field in adapter dhcpd xml");
            dhcpdAdapterNames.add(adapterName);
        }

        // Check for host access point
        verify(dhcpdAdapterNames.contains(_sapAdapter), "Failed to find the Wi-Fi host access point adapter '" + _sapAdapter + "' in DHCPD settings adapter list " + dhcpdAdapterNames + ", adapter *must* be a DHCPD adapter");
    }


    /**
     * Accepts only the exact lowercase strings true and false. TRUE, 1 or an empty value fail, and
     * callers then read the value with getb.
     */
    private void verifyBoolean(XElem element, String field)
    {
        String holder = element.get(field, null);
        verify(holder != null, "Missing " + field + " field in " + element.name() + " XML");
        verify("true".equals(holder) || "false".equals(holder), "Invalid " + field + " field in " + element.name() + " XML");
    }
    
    /**
     * Called only from inside a check of _wifiReadonly. The appended token gets the request past
     * the CSRF gate, so the required 400 comes from the read-only state rather than from a missing
     * token.
     */
    private void verifyReadonly(String uri)
    {
        HttpConnection connection = null;
        // Read-only settings must reject the request even with a CSRF token
        uri = session.appendSessionCSRFToken(uri);

        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(400);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
    }
    
    /**
     * Sends the URI exactly as given, with no token appended, and requires 403. Several callers
     * pass a parameter with no value, so the token check must answer before any parameter check
     * that would otherwise return 400.
     */
    private void verifyCsrf(String uri)
    {
        HttpConnection connection = null;
        session.setMethod("GET");
        session.setURI(uri);
        try
        {
            connection = session.connect();
            connection.checkStatus(403);
        }
        catch(Exception e) { e.printStackTrace(); verify(false); }
        finally
        {
            if(connection!=null)
            {
                try { connection.close(); } catch(Exception e) { /* quiet */ }
            }
        }
    }

    /**
     * Order matters here. verifySc() must precede verifySendScanResults(), which overwrites _rc.
     * The query methods fill the fields that the write, file and adapter checks read. The toggling
     * write tests put back the original value, so later tests see the device's starting settings.
     */
    public void test() throws NPSDKTestException
    {
        // Run servlet test suite
        verifySc();
        verifyXml();
        verifySendMonitorData();
        verifySendSettings();
        verifySendScanResults();
        verifySendClientList();
        verifySendChannelList();
        verifySendCountryList();
        verifySendCountryCode();
        verifySendWifiSku();

        // Set value methods
        verifyHandleWifiEnabledStateChange();
        verifyHandleSwitchModeChange();
        verifyHandleEnabledGwSwitchChange();
        verifyHandleScan();
        verifyHandleConnect();
        verifyHandleDisconnect();
        verifyHandleReconfigure();
        verifyHandleSetSapTimeout();
        verifyHandleSetCountryCode();
        verifyHandleSetIpAddress();
        
        // Ensure the remote host is agreeable with our filesystem state
        verifyFileRead();
        // Ensure the remote host is agreeable with our filesystem state
        verifyFileWrite();
        
        // Make sure the Wi-Fi interfaces don't show up in the TCP/IP settings
        verifyTcpIpServletAdapters();
        verifyDhcpdServletAdapters();
    }
    
    /** @see #verifySendMonitorData() */
    public static final Set<String> VALID_WIFI_MONITOR_STATES;
    static
    {
        // An anonymous HashSet subclass fills itself from an instance initializer. The result is a
        // set of sixteen state strings that the monitor and settings checks accept for
        // wifimonState.
        VALID_WIFI_MONITOR_STATES = new HashSet<String>()
        {
            {
                add("unknown");
                add("stopped");
                add("stopping");
                add("failed");
                add("sap_starting");
                add("sap_running");
                add("sap_inactivity");
                add("sta_starting");
                add("sta_supplicant_running");
                add("sta_disconnected");
                add("sta_associating");
                add("sta_associated");
                add("sta_4way_handshake");
                add("sta_scanning");
                add("sta_running");
                add("sta_notRunnable");
            }
        };
    }
}
