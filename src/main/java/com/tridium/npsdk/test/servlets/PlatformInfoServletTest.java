/*
 * Exercises the daemon's /platformInfo endpoint: setup sends one GET, parses the XML body into
 * xmlResponse and keeps the HTTP status in rc, and test() then runs verifySc, verifyXml and, when
 * selected, verifyReset. verifyXml checks that the reply carries the expected attributes and child
 * elements. Along the way it copies host facts (the isTridium flag, read-only flags, HTTP and
 * HTTPS ports, the npsdk flag and the license mode) into static fields of
 * NiagaraDaemonServletTestRunner. The four name validators read isTridium, so they only give
 * meaningful answers after verifyXml has set it from hostId. verifyReset sends a second request
 * and replaces xmlResponse, so it runs last.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.nre.util.LicenseMode;

import java.util.Locale;
import java.util.StringTokenizer;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Holds the parsed reply and status code between setup and the verify methods. Any check of the
 * first reply has to run before verifyReset, because that method overwrites xmlResponse with the
 * reset reply.
 */
public class PlatformInfoServletTest extends NPSDKServletTest
{
  // members ----------------------------------------------------------

  private XElem xmlResponse;
  /**
   * HTTP status of the setup request, read only by verifySc.
   */
  private int rc;

  // test(s) ----------------------------------------------------------

  @Override
  public void setup() throws Exception
  {
    // Comes first so that whatever the parent prepares is in place before session is configured
    // and used below.
    super.setup();

    session.setMethod("GET");
    session.setURI("/platformInfo");

    HttpConnection c = session.connect();
    // The body is parsed before the status is read. If connect or parse throws, setup ends with
    // that exception (it declares throws Exception) and rc keeps its default of 0.
    xmlResponse = XParser.make(c.getInputStream()).parse();
    rc = c.getStatusCode();
  }

  /**
   * Verify parse status code.
   */
  public void verifySc()
  {
    // Only an exact 200 passes; for example 204 or 302 fails.
    verify(rc == 200);
  }

  /**
   * Verify XML.
   */
  public void verifyXml()
  {
    // The root element name must equal platformInfo exactly, with case counted.
    verify("platformInfo".equals(xmlResponse.name()));

    // These checks only test that each attribute is present; none of the values is parsed or
    // range-checked here.
    verify(xmlResponse.get("brandId", null) != null,                 "Brand ID missing from Platform Info");
    verify(xmlResponse.get("serialNumber", null) != null,            "Serial number missing from Platform Info");
    verify(xmlResponse.get("arch", null) != null,                    "Arch missing from Platform Info");
    verify(xmlResponse.get("daemonVersion", null) != null,           "Daemon Version missing from Platform Info");
    verify(xmlResponse.get("allowStationRestart", null) != null,     "Allow Station Restart missing from Platform Info");
    verify(xmlResponse.get("allowBrandChange", null) != null,        "Allow Brand Change missing from Platform Info");
    verify(xmlResponse.get("requireSubscription", null) != null,     "Require subscription missing from Platform Info");
    verify(xmlResponse.get("failureRebootLimit", null) != null,      "Failure Reboot Limit missing from Platform Info");
    verify(xmlResponse.get("failureRebootLimitPeriod", null) != null,"Failure Reboot Limit Period missing from Platform Info");
    verify(xmlResponse.get("configDistFileName", null) != null,      "Config Dist File Name missing from Platform Info");
    verify(xmlResponse.get("maxStations", null) != null,             "Max Stations missing from Platform Info");
    verify(xmlResponse.get("maxRunningStations", null) != null,      "Max Running Stations missing from Platform Info");

    // check hostId
    String id = xmlResponse.get("hostId", null);
    verify(id != null,      "Host ID missing from Platform Info");

    // determine if this is a tridium platform or otherwise
    assert id != null;
    id = id.toLowerCase(Locale.ENGLISH);
    // isTridium is static and is read by validateOsName, validateVmName, validateNreName and
    // validateModelName further down this same method, so this assignment must stay above the os,
    // vm, nre and model checks.
    NiagaraDaemonServletTestRunner.isTridium =
      id.startsWith("win-")  ||
      id.startsWith("qnx-")  ||
      id.startsWith("lnx-")  ||
      id.startsWith("atlas-");

    // retrieve other info from the remote platform
    String tmp = xmlResponse.get("isLicenseReadonly", null);
    verify(tmp != null, "Is License Read-only missing from Platform Info");
    // Boolean.parseBoolean yields true only for "true" in any letter case; every other string,
    // such as "yes" or "1", gives false.
    NiagaraDaemonServletTestRunner.isLicenseReadonly = Boolean.parseBoolean(tmp);
    
    tmp = xmlResponse.get("isSoftwareReadonly", null);
    verify(tmp != null, "Is Software Read-only missing from Platform Info");
    NiagaraDaemonServletTestRunner.isSoftwareReadonly = Boolean.parseBoolean(tmp);
    
    tmp = xmlResponse.get("isNiagaraHomeReadonly", null);
    verify(tmp != null, "Is Niagara Home Read-only missing from Platform Info");
    NiagaraDaemonServletTestRunner.isNiagaraHomeReadonly = Boolean.parseBoolean(tmp);

    tmp = xmlResponse.get("httpPort", null);
    verify(tmp != null, "Http port missing from Platform Info");
    assert tmp != null;
    // Integer.parseInt throws NumberFormatException for a value such as "80a". Nothing in this
    // method catches it, so verifyXml stops at that point.
    NiagaraDaemonServletTestRunner.daemonHttpPort = Integer.parseInt(tmp);

    tmp = xmlResponse.get("npsdk", null);
    verify(tmp != null, "NPSDK flag missing from Platform Info");
    assert tmp != null;
    NiagaraDaemonServletTestRunner.isNpsdk = Boolean.parseBoolean(tmp);

    // verify OS
    XElem os = xmlResponse.elem("os");
    verify(os != null, "OS Element is missing from Platform Info");
    assert os != null;
    verify(os.get("name", null) != null,                   "Name missing from OS Element");
    // validateName returns false for null, so an absent name is reported here again rather than
    // causing an exception.
    verify(validateName(os.get("name", null)), "Invalid OS name '" + os.get("name", null) + "', must contain only alpha-numeric or -");
    verify(validateOsName(os.get("name", null)), "Cannot use Tridium OS name");

    // The value of description is passed as the default for desc, so either attribute satisfies
    // the check, and desc takes precedence when both are present.
    verify(os.get("desc", os.get("description", null)) != null,     "Description missing from OS Element");
    verify(os.get("version", null) != null,                "Version missing from OS Element");
    // For example "4.10.1" passes and "4.10-rc" fails, because "10-rc" cannot be parsed as an int.
    verify(validateVersion(os.get("version", null)), "Invalid OS version '" + os.get("version", null) + "', must contain only numeric or .");
    
    // verify VM
    XElem vm = xmlResponse.elem("vm");
    verify(vm != null, "VM Element is missing from Platform Info");
    assert vm != null;
    verify(vm.get("name", null) != null,                  "Name missing from VM Element");
    verify(validateName(vm.get("name", null)), "Invalid VM name '" + vm.get("name", null) + "', must contain only alpha-numeric or -");
    verify(validateVmName(vm.get("name", null)), "Cannot use Tridium VM name");

    verify(vm.get("desc", vm.get("description", null)) != null,    "Description missing from VM Element");
    verify(vm.get("version", null) != null,               "Version missing from VM Element");
    verify(validateVersion(vm.get("version", null)), "Invalid VM version '" + vm.get("version", null) + "', must contain only numeric or .");

    // verify NRE
    XElem nre = xmlResponse.elem("nre");
    verify(nre != null, "NRE Element is missing from Platform Info");
    assert nre != null;
    verify(nre.get("name", null) != null,                  "Name missing from NRE Element");
    verify(validateName(nre.get("name", null)), "Invalid NRE name '" + nre.get("name", null) + "', must contain only alpha-numeric or -");
    verify(validateNreName(nre.get("name", null)), "Cannot use Tridium NRE name");

    verify(nre.get("desc", nre.get("description", null)) != null,     "Description missing from NRE Element");
    verify(nre.get("version", null) != null,                "Version missing from NRE Element");
    verify(validateVersion(nre.get("version", null)), "Invalid NRE version '" + nre.get("version", null) + "', must contain only numeric or .");

    // verify Model
    XElem model = xmlResponse.elem("model");
    verify(model != null, "Model Element is missing from Platform Info");
    assert model != null;
    verify(model.get("name", null) != null,                  "Name missing from Model Element");
    verify(validateName(model.get("name", null)), "Invalid Model name '" + model.get("name", null) + "', must contain only alpha-numeric or -");
    verify(validateModelName(model.get("name", null)), "Cannot use Tridium model name");

    verify(model.get("desc", model.get("description", null)) != null,     "Description missing from Model Element");
    // The model description is run through the same model-name list as the name, so a description
    // equal to any entry in that list (ignoring case) fails unless isTridium is set.
    verify(validateModelName(model.get("desc", model.get("description", null))), "Cannot use Tridium product name");

    verify(model.get("version", null) != null,                "Version missing from Model Element");
    // An empty version skips the format check. "".equalsIgnoreCase(null) is false, so an absent
    // version still reaches validateVersion, which returns false for null.
    if (!"".equalsIgnoreCase(model.get("version", null)))
    {
      verify(validateVersion(model.get("version", null)), "Invalid Model version '" + model.get("version", null) + "', must contain only numeric or .");
    }

    // verify parts
    XElem[] parts = xmlResponse.elems("part");

    // for each part
    for(XElem part : parts)
    {
      verify("part".equals(part.name()),"Sub-elements of getHostParts 'parts' must be 'part', " + "actual name was '" + part.name() + "'");
      verify(part.get("name", null) != null,       "Part element is missing name");
      verify(validateName(part.get("name", null)), "Invalid part name '" + part.get("name", null) + "', must contain only alpha-numeric or -");

      String partName = part.get("name");
      assert partName != null;

      verify(part.get("version", null) != null,   "Part \"" + partName + "\" is missing 'version'");
      verify(validateVersion(part.get("version", null)), "Invalid part version '" + part.get("version", null) + "' for \"" + partName + "\", must contain only numeric or .");

      part.get("desc", part.get("description", null));

      part.get("vendor", null);

      // installable is optional; it is checked only when present.
      String installable = part.get("installable", null);
      if(installable != null)
      {
        // Unlike Boolean.parseBoolean, validateBoolean is case-sensitive, so "TRUE" fails here
        // while "true" passes.
        verify(validateBoolean(installable), "Invalid part installable field '" + part.get("installable", null) + "' for \"" + partName + "\", must be \"true\" or \"false\"");
      }
    }

    // verify runtimeProfiles
    XElem profiles = xmlResponse.elem("runtimeProfileSupport");
    verify(profiles != null, "Runtime Profile Element is missing from Platform Info");
    assert profiles != null;
    // An empty profile list passes; only the profiles that are present are checked.
    XElem[] runtimeInfos = profiles.elems("profile");
    for (XElem runtimeInfo : runtimeInfos)
    {
      String runtimeProfileName = runtimeInfo.get("name", null);
      verify(runtimeProfileName != null, "Runtime Profile name missing from Runtime Profile Element");

      assert runtimeProfileName != null;
      // Profile names are compared ignoring case, so "RT" or "Doc" is accepted.
      verify("rt".equalsIgnoreCase(runtimeProfileName)
          || "ux".equalsIgnoreCase(runtimeProfileName)
          || "wb".equalsIgnoreCase(runtimeProfileName)
          || "se".equalsIgnoreCase(runtimeProfileName)
          || "doc".equalsIgnoreCase(runtimeProfileName),
            "Unrecognized runtime profile \""
                + runtimeProfileName + "\"");

      String supportLevel = runtimeInfo.get("supportLevel", null);
      verify(supportLevel != null, "Runtime Profile supportLevel missing from Runtime Profile Element");

      assert supportLevel != null;
      verify("required".equalsIgnoreCase(supportLevel)
          || "optional".equalsIgnoreCase(supportLevel)
          || "unsupported".equalsIgnoreCase(supportLevel),
            "Unknown support level \""+supportLevel+"\" for profile \""+runtimeProfileName);

      // if profile is optional, verify enabled attribute is present to determine enabled state
      if ("optional".equalsIgnoreCase(supportLevel))
      {
        verify(runtimeInfo.get("enabled", null) != null,
            "Missing enabled attribute for 'optional' runtime profile \"" + runtimeProfileName);
      }
    }

    // verify cpu
    XElem cpu = xmlResponse.elem("cpu");
    verify(cpu != null, "CPU Element is missing from Platform Info");
    assert cpu != null;

    String nCpus = cpu.get("nCpus", null);
    verify(nCpus != null,                                   "Missing CPU count from CPU Element");
    assert nCpus != null;
    // The check requires more than zero, so "0" fails and "4" passes. A non-numeric count makes
    // parseInt throw, which is not caught here.
    verify(Integer.parseInt(nCpus) > 0,                     "Invalid CPU count (X < 0) in CPU Element");

    verify(cpu.get("currentUtilization", null) != null,     "Current Utilization missing from CPU Element");
    verify(cpu.get("overallUtilization", null) != null,     "Overall Utilization missing from CPU Element");

    // verify physicalMemory
    XElem physMemory = xmlResponse.elem("physicalMemory");
    verify(physMemory != null, "Physical Memory Element is missing from Platform Info");
    assert physMemory != null;
    verify(physMemory.get("freeBytes", null) != null,  "Free Bytes is missing from Physical Memory Element");
    verify(physMemory.get("totalBytes", null) != null, "Total Bytes is missing from Physical Memory Element");

    // verify Filesystems
    XElem fs = xmlResponse.elem("filesystems");
    verify(fs != null, "Filesystems Element is missing from Platform Info");
    assert fs != null;

    XElem[] fsInfo = fs.elems("filesystem");
    for(XElem aFsInfo : fsInfo)
    {
      verify(aFsInfo.get("name", null) != null,             "Filesystem name missing from Filesystem Element");
      verify(aFsInfo.get("displayName", null) != null,      "Filesystem displayName missing from Filesystem Element");
      verify(aFsInfo.get("totalBytes", null) != null,       "Total Bytes missing from Filesystem Element");
      verify(aFsInfo.get("freeBytes", null) != null,        "Free Bytes missing from Filesystem Element");
      verify(aFsInfo.get("maxFileCount", null) != null,     "Max File Count missing from Filesystem Element");
      verify(aFsInfo.get("currentFileCount", null) != null, "Current File Count missing from Filesystem Element");
    }

    // Only the presence of tzSupport is checked; none of its attributes are.
    XElem tzSupport = xmlResponse.elem("tzSupport");
    verify(tzSupport != null, "TZ Support is missing from Platform Info");
    assert tzSupport != null;

    // SSL info
    XElem sslSupported = xmlResponse.elem("sslSupported");
    verify(sslSupported != null, "SSL Support is missing from Platform Info");
    assert sslSupported != null;
    verify(sslSupported.get("sslEnabled", null) != null,
           "sslEnabled missing from SSL Element");
    // if SSL enabled, inspect the optional attributes
    if(sslSupported.getb("sslEnabled", false))
    {
      verify(sslSupported.get("sslOnly", null) != null,
             "sslOnly missing from SSL Element");
      verify(sslSupported.get("sslEnabledStateReadonly", null) != null,
             "sslEnabledStateReadonly missing from SSL Element");
      verify(sslSupported.get("keyAlias", null) != null,
             "keyAlias missing from SSL Element");
      verify(sslSupported.get("sslAlgType", null) != null,
             "sslAlgType missing from SSL Element");

      // cache the SSL port
      String tmpPort = sslSupported.get("sslPort", null);
      verify(tmpPort != null, "sslPort missing from SSL Element");
      assert tmpPort != null;
      // daemonHttpsPort is only assigned when SSL is enabled; otherwise the runner's field keeps
      // whatever value it already had.
      NiagaraDaemonServletTestRunner.daemonHttpsPort = Integer.parseInt(tmpPort);
    }

    // HostId Info
    XElem hostIdSupport = xmlResponse.elem("hostIdSupport");
    verify(hostIdSupport != null, "HostId Support Element is missing from Platform Info");
    assert hostIdSupport != null;

    String mode = hostIdSupport.get("licenseMode", null);
    // The try covers both the null check and LicenseMode.valueOf. Any exception from them, such as
    // one raised for an unrecognised mode string, is printed and handed to exitTestWithMessage
    // instead of carrying on with an unknown license mode.
    try // to parse the license mode if possible, otherwise print an error and exit
    {
      verify(mode != null, "HostId License Mode is missing from HostId Support Element");
      NiagaraDaemonServletTestRunner.licenseMode = LicenseMode.valueOf(mode);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      exitTestWithMessage("ERROR: Failed to determine license mode of the remote platform, tests cannot continue!");
    }

    verify(hostIdSupport.get("hostIdStatus", null) != null, "HostId Status is missing from HostId Support Element");
    verify(hostIdSupport.get("perpetualHostId", null) != null, "Perpetual HostId is missing from HostId Support Element");

    // Syslog Info
    XElem syslogSupport = xmlResponse.elem("syslogSupported");
    // Syslog support is optional: its attributes are only required when the syslogSupported
    // element is present.
    if (syslogSupport != null)
    {
      verify(syslogSupport.get("enabled", null) != null, "enabled missing from Syslog Support Element");
      verify(syslogSupport.get("isReadonly", null) != null, "isReadonly missing from Syslog Support Element");
      verify(syslogSupport.get("serverHost", null) != null, "serverHost missing from Syslog Support Element");
      verify(syslogSupport.get("serverPort", null) != null, "serverPort missing from Syslog Support Element");
      verify(syslogSupport.get("messageType", null) != null, "messageType missing from Syslog Support Element");
      verify(syslogSupport.get("transportProtocol", null) != null,
             "transportProtocol missing from Syslog Support Element");
      verify(syslogSupport.get("clientAlias", null) != null, "clientAlias missing from Syslog Support Element");
      verify(syslogSupport.get("platformLogEnabled", null) != null,
             "platformLogEnabled missing from Syslog Support Element");
      verify(syslogSupport.get("stationLogEnabled", null) != null,
             "stationLogEnabled missing from Syslog Support Element");
      verify(syslogSupport.get("logLevelFilter", null) != null,
             "logLevelFilter missing from Syslog Support Element");
      verify(syslogSupport.get("stationAuditEnabled", null) != null,
             "stationAuditEnabled missing from Syslog Support Element");
      verify(syslogSupport.get("securityAuditEnabled", null) != null,
             "securityAuditEnabled missing from Syslog Support Element");
      verify(syslogSupport.get("facility", null) != null, "facility missing from Syslog Support Element");
      verify(syslogSupport.get("queueSize", null) != null, "queueSize missing from Syslog Support Element");
    }
  }

  /**
   * Verify reset.
   */
  public void verifyReset()
  {
    session.setMethod("GET");
    // Same endpoint with reset=true added as a query parameter.
    session.setURI("/platformInfo?reset=true");

    try
    {
      // The steps run in order (connect, parse, checkOk), and an exception from any of them lands
      // in the catch and records a failure. A non-OK reply whose body is not XML therefore fails
      // at parse, before checkOk runs.
      HttpConnection c = session.connect();
      // Overwrites the reply kept from setup, so this method must run after verifyXml.
      xmlResponse = XParser.make(c.getInputStream()).parse();
      c.checkOk();
      // Records a pass only when all three steps completed without throwing.
      verify(true);
    }
    catch(Exception he)
    {
      verify(false);
    }
  }

  public void test() throws NPSDKTestException
  {
    // Both checks always run, and verifyXml must run before anything that reads the runner fields
    // it fills in.
    verifySc();
    verifyXml();

    // An empty testList means every test runs in full. When the list is non-empty, the reset step
    // runs only if it contains "PlatformInfoServletTest", the simple name of this class; otherwise
    // test() returns after verifyXml.
    if(!NiagaraDaemonServletTestRunner.testList.isEmpty()
        && !NiagaraDaemonServletTestRunner.testList.contains(this.getClass().getSimpleName()))
    {
      return;
    }

    verifyReset();
  }

  /**
   * Returns true whenever isTridium is set. Otherwise it rejects any name that starts with one of
   * the two listed prefixes, so "tridium-x" fails and "custom-os" passes.
   */
  static boolean validateOsName(String name)
  {
    if (NiagaraDaemonServletTestRunner.isTridium)
      return true;
    else
    {
      if (name.startsWith("qnx-jace-") ||
          name.startsWith("tridium-"))
        return false;
      return true;
    }
  }

  static boolean validateVmName(String name)
  {
    if (NiagaraDaemonServletTestRunner.isTridium)
      return true;
    else
    {
      // These are exact, case-insensitive matches, not prefix checks, so a name that adds a suffix
      // to a listed entry (for example "-custom") is accepted.
      if ("azul-jre-win-x64".equalsIgnoreCase(name)         ||
          "azul-jre-linux-amd64".equalsIgnoreCase(name)     ||
          "oracle-jre-win-x64-es".equalsIgnoreCase(name)    ||
          "oracle-jre-linux-x64-es".equalsIgnoreCase(name)  ||
          "oracle-jre-win-x86-es".equalsIgnoreCase(name)    ||
          "azul-jre-linux-headless-arm64".equalsIgnoreCase(name) ||
          "azul-zre-compact3-qnx7-arm".equalsIgnoreCase(name)    ||
          "azul-zre-qnx71-compact3-arm32hf".equalsIgnoreCase(name)    ||
          "oracle-jre-compact3-qnx-arm".equalsIgnoreCase(name)    ||
          "oracle-jre-compact3-qnx-ppc".equalsIgnoreCase(name))
        return false;
      return true;
    }
  }

  /**
   * Like validateVmName, it accepts everything when isTridium is set and otherwise rejects only
   * exact, case-insensitive matches with the listed names.
   */
  static boolean validateNreName(String name)
  {
    if (NiagaraDaemonServletTestRunner.isTridium)
      return true;
    else
    {
      if ("nre-core-win-x64".equalsIgnoreCase(name)      ||
          "nre-core-linux-x64".equalsIgnoreCase(name)    ||
          "nre-core-win-x86".equalsIgnoreCase(name)      ||
          "nre-core-qnx-ppc".equalsIgnoreCase(name)      ||
          "nre-core-qnx-armle-v7".equalsIgnoreCase(name) ||
          "nre-core-qnx7-armle-v7".equalsIgnoreCase(name)  ||
          "nre-core-qnx71-armle-v7".equalsIgnoreCase(name) ||
          "nre-core-ubuntu-core-arm64".equalsIgnoreCase(name))
        return false;
      return true;
    }
  }

  /**
   * Used for both the model name and the model description. A null argument matches no entry and
   * returns true.
   */
  static boolean validateModelName(String name)
  {
    if (NiagaraDaemonServletTestRunner.isTridium)
      return true;
    else
    {
      if ("Workstation".equalsIgnoreCase(name) ||
          "NPM2".equalsIgnoreCase(name) ||
          "NPM3".equalsIgnoreCase(name) ||
          "NPM3E".equalsIgnoreCase(name) ||
          "NPM6".equalsIgnoreCase(name) ||
          "NPM6E".equalsIgnoreCase(name) ||
          "JVLN".equalsIgnoreCase(name) ||
          "TITAN".equalsIgnoreCase(name) ||
          "JACE-8000".equalsIgnoreCase(name) ||
          "EDGE10".equalsIgnoreCase(name) ||
          "ATLAS".equalsIgnoreCase(name) ||
          "ATLAS-SD".equalsIgnoreCase(name) ||
          "JACE-9000".equalsIgnoreCase(name))
        return false;
      return true;
    }
  }

  // --------------------------------------------------------------------------
  // Helper Methods
  // --------------------------------------------------------------------------

  /**
   * Check whether the provided string contains only alphanumeric characters or '-'.
   */
  static boolean validateName(String nameString)
  {
    // Null and empty strings are both rejected before the character scan.
    if  (nameString == null)
      return false;

    // check for actual string
    if(nameString.isEmpty())
    {
      return false;
    }

    // check for only alpha-numeric names
    for(int i = 0; i < nameString.length(); i++)
    {
      char c = nameString.charAt(i);
      // Character.isLetterOrDigit accepts any Unicode letter or digit, so "café-1" passes, while
      // "nre_core" and "x.y" fail on the underscore and the dot.
      boolean validChar = Character.isLetterOrDigit(c) || c == '-';
      if(!validChar)
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Accepts a dot-separated list of non-negative integers and returns false for null, for a space,
   * or for any token that fails to parse.
   */
  static boolean validateVersion(String versionString)
  {
    if  (versionString == null)
      return false;

    // if there are any spaces, automatic fail
    if (versionString.contains(" "))
      return false;

    // try splitting on . and check all are ints
    try
    {
      // StringTokenizer skips empty tokens, so "4..1" and ".4." pass, and an empty string yields
      // no tokens and passes. Tracing "4.10.1" gives 4, 10 and 1, all accepted; "4.x" makes
      // parseInt throw and returns false.
      StringTokenizer st = new StringTokenizer(versionString, ".");
      while (st.hasMoreTokens())
      {
        int x = Integer.parseInt(st.nextToken());
        // parseInt accepts a sign, so a token such as "-1" parses and is rejected here, while "+2"
        // parses to 2 and passes. A token too large for an int, such as "99999999999", throws and
        // is rejected by the catch.
        if (x < 0)
         return false;
      }
    }
    catch (Exception e)
    {
      return false;
    }

    return true;
  }

  /**
   * Accepts only the exact lowercase strings "true" and "false".
   */
  static boolean validateBoolean(String booleanString)
  {
    if (booleanString == null)
      return false;

    return "true".equals(booleanString) || "false".equals(booleanString);
  }

}
