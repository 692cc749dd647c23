/*
 * Drives a conformance run of daemon web-servlet tests against one remote host, using connection
 * settings parsed from the command line into public static fields that getSession turns into a new
 * client session for each request. Main parses arguments, installs a NiagaraPolicy, resolves the
 * security initializer registered in the static block, then calls run. Run executes a fixed set of
 * setup tests, then the host checks and platform queries that depend on the supported-servlet
 * list, then the optional tests. Servlet-specific tests are added only when that list names their
 * servlet. The process exit code depends on the inherited totalMethodsFailed counter.
 */
package com.tridium.npsdk.test;

import com.tridium.niagarad.app.App;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;
import com.tridium.npsdk.test.servlets.AccountManagementServletTest;
import com.tridium.npsdk.test.servlets.AppListServletTest;
import com.tridium.npsdk.test.servlets.AppServletTest;
import com.tridium.npsdk.test.servlets.AuthServletTest;
import com.tridium.npsdk.test.servlets.BackupDistributionTest;
import com.tridium.npsdk.test.servlets.BatchServletTest;
import com.tridium.npsdk.test.servlets.CheckServletTest;
import com.tridium.npsdk.test.servlets.ClearDaemonOutputServletTest;
import com.tridium.npsdk.test.servlets.CryptoServletTest;
import com.tridium.npsdk.test.servlets.DaemonOutputServletTest;
import com.tridium.npsdk.test.servlets.DaemonServletTest;
import com.tridium.npsdk.test.servlets.DebugServletTest;
import com.tridium.npsdk.test.servlets.DefaultServletTest;
import com.tridium.npsdk.test.servlets.DhcpdServletTest;
import com.tridium.npsdk.test.servlets.DiagnosticServletTest;
import com.tridium.npsdk.test.servlets.ExtendedServletTest;
import com.tridium.npsdk.test.servlets.FileServletTest;
import com.tridium.npsdk.test.servlets.FilteredLogServletTest;
import com.tridium.npsdk.test.servlets.GenericServletTest;
import com.tridium.npsdk.test.servlets.IEEE8021XServletTest;
import com.tridium.npsdk.test.servlets.JarServletTest;
import com.tridium.npsdk.test.servlets.LinkServletTest;
import com.tridium.npsdk.test.servlets.ModuleInfoServletTest;
import com.tridium.npsdk.test.servlets.NPSDKServletTest;
import com.tridium.npsdk.test.servlets.NreConfigServletTest;
import com.tridium.npsdk.test.servlets.PlatformInfoServletTest;
import com.tridium.npsdk.test.servlets.QnxOsUpdateServletTest;
import com.tridium.npsdk.test.servlets.QnxServletTest;
import com.tridium.npsdk.test.servlets.QnxUsbBackupServletTest;
import com.tridium.npsdk.test.servlets.ReportServletTest;
import com.tridium.npsdk.test.servlets.RequestStateServletTest;
import com.tridium.npsdk.test.servlets.ServletServletTest;
import com.tridium.npsdk.test.servlets.SharedKeyServletTest;
import com.tridium.npsdk.test.servlets.SshdServletTest;
import com.tridium.npsdk.test.servlets.StopServletTest;
import com.tridium.npsdk.test.servlets.SyslogServletTest;
import com.tridium.npsdk.test.servlets.SystemLogServletTest;
import com.tridium.npsdk.test.servlets.SystemPasswordServletTest;
import com.tridium.npsdk.test.servlets.TcpIpServletTest;
import com.tridium.npsdk.test.servlets.TimeServletTest;
import com.tridium.npsdk.test.servlets.UpdateDaemonServletTest;
import com.tridium.npsdk.test.servlets.UserLoginHistoryServletTest;
import com.tridium.npsdk.test.servlets.WiFiServletTest;
import com.tridium.nre.di.NreInstantiationException;
import com.tridium.nre.di.NreInstantiator;
import com.tridium.nre.di.SingletonSupplier;
import com.tridium.nre.di.TypeSupplier;
import com.tridium.nre.security.DefaultSecurityInitializerConfig;
import com.tridium.nre.security.ISecurityInitializer;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.nre.security.policy.NiagaraPolicy;
import com.tridium.nre.util.LicenseMode;
import com.tridium.nre.util.Version;

import java.security.Policy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Runs the Niagara Daemon servlet tests against a remote host.
 *
 * usage:
 * test_niagarad_web host port user password system_passphrase [secure] [tests]
 */
public class NiagaraDaemonServletTestRunner extends NPSDKTestRunner
{
  /**
   * Filled by parseArguments from args[0] to args[5], and read by getSession each time a session
   * is built, so parseArguments must run before any request.
   */
  public static int _PORT = 0;                // init by main
  public static String _HOST = null;          // init by main
  public static String _USER = null;          // init by main
  public static String _PASSWORD = null;      // init by main
  public static String _SYSTEM_PASSPHRASE = null; // init by main
  /**
   * Stays false when args[5] is missing, because the resulting exception is swallowed in
   * parseArguments.
   */
  public static boolean _SECURE = false;      // init by main

  /**
   * Prints help only; parseArguments calls it just before exiting with _RC_IMPROPER_USAGE.
   */
  public static void usage()
  {
    System.out.println();
    System.out.println("usage:");
    System.out.println("  test_niagarad_web host port user password system_passphrase [secure] [tests]");
    System.out.println();
    System.out.println("  host");
    System.out.println("    A host on which a Niagara Daemon implementation is running");
    System.out.println("  port");
    System.out.println("    The port on which Niagara Daemon is listening for connections");
    System.out.println("  user");
    System.out.println("    User name for Niagara Daemon authentication");
    System.out.println("  password");
    System.out.println("    Password for Niagara Daemon authentication");
    System.out.println("  system_passphrase");
    System.out.println("    System Passphrase for Niagara Daemon");
    System.out.println("  secure");
    System.out.println("    Use a secure session [true | false]");
    System.out.println("  tests");
    System.out.println("    Comma separated list of tests to run.  Secure must be specified (true/false)");
    System.out.println("    Note that some tests validate and setup environment.  These tests will always be executed.");
    System.out.println();
    System.out.println("Examples:");
    System.out.println("  Run all tests with secure mode");
    System.out.println("    test_niagarad_web localhost 5011 operator1 Password10 Password10 true");
    System.out.println("  Run FileServletTest and AppListServletTest");
    System.out.println("    test_niagarad_web localhost 5011 operator1 Password10 Password10 true FileServletTest,AppListServletTest");
    System.out.println();
    System.out.println();
  }

  // We are a main class and therefore must configure the secIntSupplier
  private static final NreInstantiator instantiator = new NreInstantiator();
  /**
   * Runs once when the class loads, before Main, so the supplier is already registered when Main
   * asks the instantiator for ISecurityInitializer.
   */
  static
  {
    // Binds the ISecurityInitializer interface to the SecurityInitializer implementation, built
    // with the default config and supplied as a singleton.
    TypeSupplier<ISecurityInitializer> secIntSupplier = new SingletonSupplier<>(ISecurityInitializer.class,
      SecurityInitializer.class, new DefaultSecurityInitializerConfig());
    instantiator.addSupplier(secIntSupplier);
  }

  /**
   * Defaults describing the remote platform, printed by run before the filtered tests; within this
   * class only tlsOnly and cpuCount are reassigned, both in run, and the rest are printed with
   * whatever value they hold at that point.
   */
  public static boolean tlsOnly = true;
  public static boolean isNpsdk = true;
  public static boolean isTridium = false;
  public static int daemonHttpPort = 3011;
  public static int daemonHttpsPort = 5011;
  public static boolean isAuthenticationReadonly = false;
  public static boolean isSystemPassphraseReadonly = false;
  public static boolean isLicenseReadonly = false;
  public static boolean isSoftwareReadonly = false;
  public static boolean isNiagaraHomeReadonly = false;
  /**
   * Version "0" is the starting value, and this class never replaces it.
   */
  public static Version remoteDaemonVersion = new Version("0");
  public static int cpuCount = 1;
  public static LicenseMode licenseMode = LicenseMode.PERPETUAL;

  /**
   * Test names from args[6], replaced as a whole by parseArguments and passed to every filteredRun
   * call; the setup tests started with plain run never receive it.
   */
  public static List<String> testList = new ArrayList<String>();
  /**
   * Starts as an empty array, so supportsServlet returns false for every name until run copies in
   * the list reported by ServletServletTest.
   */
  private static String[] servletsSupported = new String[0];

  /**
   * Capital-M entry routine; the order matters: arguments first so the host banner and sessions
   * have values, then policy, then security, then the tests.
   */
  public static void Main(String[] args)
  {
    // Exits the process on fewer than five arguments, so the lines below can rely on the five
    // connection fields being set.
    parseArguments(args);
    parseVersion();
    parseLog();

    System.out.println();
    System.out.println("Testing with: ");
    System.out.println();
    System.out.println("\tTest Version: " + _VERSION);
    System.out.println("\tHost: " + _HOST);
    System.out.println("\tPort: " + _PORT);
    System.out.println("\tUser: " + _USER);
    System.out.println("\tPassword: ********");
    System.out.println("\tSystem Passphrase: ********");
    System.out.println("\tSecure: " + _SECURE);
    System.out.println();

    // set a policy like the daemon does
    Policy.setPolicy(new NiagaraPolicy());

    // make sure the environment works
    try
    {
      // Only checks that the instance can be built; the result is discarded, and failure ends the
      // process with _RC_FATAL_ERROR before any request is sent.
      instantiator.instance(ISecurityInitializer.class);
    }
    catch (NreInstantiationException nie)
    {
      System.err.println("SEVERE: Failed to create NRE security instance: " + nie);
      System.err.println("        Please confirm read access to key material, key ring, and that there are no");
      System.err.println("        symbolic links present under the NIAGARA_HOME/bin directory.");
      System.err.println("        Consult NPSDK documentation FAQ for further debugging assistance.");
      System.err.println();

      nie.printStackTrace();
      System.exit(_RC_FATAL_ERROR);
    }

    // The exit code below reads this runner's totalMethodsFailed after run returns, so a nonzero
    // count from any test or from the catch in run yields _RC_TEST_FAILED.
    NiagaraDaemonServletTestRunner runner = new NiagaraDaemonServletTestRunner();
    runner.run();

    // exit(7) - tests ran, but at least one method failed
    // exit(0) - all is well
    System.exit(runner.totalMethodsFailed != 0 ? _RC_TEST_FAILED : _RC_OK);
  }

  /**
   * Setup tests run unfiltered and in a fixed order, because later steps depend on them: the host
   * must answer, the supported-servlet list must be known, and platform values must be read before
   * the filtered tests use the static flags.
   */
  public void run()
  {
    // Paired with end at the bottom, which runs even when the try block catches a throwable.
    start();

    try
    {

      // Run the site check test.   Makes sure host & port are good.
      run(new CheckServletTest());
      // Run the default servlet test -- makes sure unknown servlet names return the default servlet home page
      run(new DefaultServletTest());

      // Kept in a variable so its supported-servlet list can be read after it has run.
      ServletServletTest test;
      run(test = new ServletServletTest());
      // Every supportsServlet call below, including those inside checkNoStation,
      // checkDaemonDebugEnabled, getTlsOnly and getCpuCount, sees this list, so this assignment
      // must come before them.
      servletsSupported = test.getSupportedServlets();

      // Both checks end the run through exitTestWithMessage when the host is unfit, so no servlet
      // test below runs against a host that has an active station or is in daemon debug mode.
      checkNoStation();
      checkDaemonDebugEnabled();

      // Now run the rest
      run(new GenericServletTest());
      // Run before the TLS and CPU queries, which read the same platformInfo servlet.
      run(new PlatformInfoServletTest());
      run(new AuthServletTest());
      // Run after auth test
      run(new SystemPasswordServletTest());

      // Both helpers require "platformInfo" in the supported list and end the run when it is
      // absent or unreadable.
      tlsOnly = getTlsOnly();
      cpuCount = getCpuCount();
      System.out.println();
      System.out.println("Testing servlets with PlatformInfo values: ");
      System.out.println();
      System.out.println("\ttlsOnly: " + tlsOnly);
      System.out.println("\tisNpsdk: " + isNpsdk);
      System.out.println("\tisTridium: " + isTridium);
      System.out.println("\tdaemonHttpPort: " + daemonHttpPort);
      System.out.println("\tdaemonHttpsPort: " + daemonHttpsPort);
      System.out.println("\tisAuthenticationReadonly: " + isAuthenticationReadonly);
      System.out.println("\tisSystemPassphraseReadonly: " + isSystemPassphraseReadonly);
      System.out.println("\tisSoftwareReadonly: " + isSoftwareReadonly);
      System.out.println("\tisLicenseReadonly: " + isLicenseReadonly);
      System.out.println("\tisNiagaraHomeReadonly: " + isNiagaraHomeReadonly);
      System.out.println("\tremoteDaemonVersion: " + remoteDaemonVersion);
      System.out.println("\tcpuCount: " + cpuCount);
      System.out.println("\tlicenseMode: " + licenseMode);
      System.out.println();

      //  Now run the other tests
      filteredRun(testList, new ExtendedServletTest());
      filteredRun(testList, new DaemonServletTest("platformInfo"));
      filteredRun(testList, new FileServletTest());
      filteredRun(testList, new RequestStateServletTest());
      filteredRun(testList, new FilteredLogServletTest());
      filteredRun(testList, new DaemonOutputServletTest());
      filteredRun(testList, new ClearDaemonOutputServletTest());
      filteredRun(testList, new AppListServletTest());
      filteredRun(testList, new ReportServletTest());
      filteredRun(testList, new ModuleInfoServletTest());
      filteredRun(testList, new JarServletTest());
      filteredRun(testList, new TimeServletTest());
      filteredRun(testList, new AppServletTest());
      filteredRun(testList, new TcpIpServletTest());
      filteredRun(testList, new BatchServletTest());
      filteredRun(testList, new SharedKeyServletTest());
      filteredRun(testList, new CryptoServletTest());
      filteredRun(testList, new SyslogServletTest());
      filteredRun(testList, new UserLoginHistoryServletTest());
      // Each optional test is built and run only when the remote list names its servlet, compared
      // without regard to case; a host lacking that servlet simply skips it.
      if (supportsServlet("osupdate")) filteredRun(testList, new QnxOsUpdateServletTest());
      if (supportsServlet("qnx")) filteredRun(testList, new QnxServletTest());
      // Runs when either servlet is present; the constructor flag is true only when "qnxsshd" is
      // listed, so a host with just "sshd" passes false.
      if (supportsServlet("qnxsshd") || supportsServlet("sshd")) filteredRun(testList, new SshdServletTest(supportsServlet("qnxsshd")));
      if (supportsServlet("dhcpd")) filteredRun(testList, new DhcpdServletTest());
      if (supportsServlet("wifi")) filteredRun(testList, new WiFiServletTest());
      if (supportsServlet("debug")) filteredRun(testList, new DebugServletTest());
      if (supportsServlet("acctmgt")) filteredRun(testList, new AccountManagementServletTest());
      if (supportsServlet("usbbackup")) filteredRun(testList, new QnxUsbBackupServletTest());
      if (supportsServlet("nreconfig")) filteredRun(testList, new NreConfigServletTest());
      if (supportsServlet("ieee8021x")) filteredRun(testList, new IEEE8021XServletTest());
      if (supportsServlet("linkcfg")) filteredRun(testList, new LinkServletTest());
      if (supportsServlet("systemlog")) filteredRun(testList, new SystemLogServletTest());
      if (supportsServlet("diagnostic")) filteredRun(testList, new DiagnosticServletTest());
      // Run these tests last
      filteredRun(testList, new BackupDistributionTest());
      filteredRun(testList, new UpdateDaemonServletTest());
      filteredRun(testList, new StopServletTest());

    }
    catch (Throwable t)
    {
      // catch a final exception and report on it
      System.err.println("ERROR: Encountered throwable during test, can not continue");
      // Any throwable from a test stops every test after it, since they all share this single try
      // block.
      t.printStackTrace();
      // the remaining tests did not run: the run must not report success
      ++totalMethodsFailed;
    }

    // Reached on both normal completion and a caught throwable.
    end();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Utility Methods
  ///////////////////////////////////////////////////////////////////////////


  public static NiagaraDaemonClientSession getSession()
  {
    // Builds a new session on every call from the current static fields; nothing is cached, so
    // each helper request opens its own connection.
    return new NiagaraDaemonClientSession(_HOST, _PORT, _USER, _PASSWORD, _SYSTEM_PASSPHRASE, _SECURE);
  }

  /**
   * Trims each argument; with exactly seven arguments the seventh is taken as the test list, and
   * any other count gives an empty list, so an eighth argument discards the test list.
   */
  public static void parseArguments(String[] args)
  {
    // A null array and a short one are handled alike: print the reason and usage, then exit.
    if (args == null || args.length < 5)
    {
      System.err.println("Missing argument(s)");

      usage();

      System.exit(_RC_IMPROPER_USAGE);
    }

    // trim all incoming args
    _HOST = args[0].trim();
    // A non-numeric port throws NumberFormatException out of this method, since only the secure
    // flag is guarded.
    _PORT = Integer.parseInt(args[1].trim());
    _USER = args[2].trim();
    _PASSWORD = args[3].trim();
    _SYSTEM_PASSPHRASE = args[4].trim();

    // if not parseable then the default will do
    try { _SECURE = Boolean.parseBoolean(args[5].trim()); } catch (Exception e) { }

    // Boolean.parseBoolean never throws and yields true only for "true" in any case, so the try
    // above only guards a missing args[5]; "yes" gives false.
    if (args.length == 7)
    {
      // The limit of -1 keeps empty entries, so "FileServletTest,," yields three names, the last
      // two empty; the list from Arrays.asList is fixed-size.
      testList = Arrays.asList(args[6].split(",", -1));
      if (!testList.isEmpty())
      {
        System.out.println("Running the following tests");
        for (String test : testList)
        {
          System.out.println("   " + test);
        }
      }
    }
    else
    {
      // A fresh empty list, so no filter names are supplied when the test list is omitted.
      testList = new ArrayList<String>();
    }

  }

  /**
   * Linear, case-insensitive scan: "PLATFORMINFO" matches a reported "platformInfo"; null input
   * never matches, and a null list returns false.
   */
  public static boolean supportsServlet(String servlet)
  {
    if (servletsSupported == null) return false;
    for (String supportedServlet: servletsSupported)
    {
      // Returns on the first match, so duplicate entries in the list make no difference.
      if (supportedServlet.equalsIgnoreCase(servlet)) return true;
    }
    return false;
  }

  /**
   * Makes sure no applications are running on the test server
   */
  private static void checkNoStation()
  {
    // Request echo is turned off for this internal query and turned back on in the finally block
    // on normal return or exception.
    HttpConnection.echoRequest = false;
    try
    {
      if (servletsSupported == null) throw new Exception ("Servlets not initialized");

      NiagaraDaemonClientSession session = getSession();
      session.setMethod("GET");
      session.setURI("/station?action=list");
      // Unlike the other helpers, there is no checkOk here: 404 means the host has no station
      // listing to check, and any other status goes straight to XML parsing.
      HttpConnection connection = session.connect();
      // Not found, nothing to check
      if (connection.getStatusCode() == 404) return;

      // Got a response, assume list
      XElem xmlResponse = XParser.make(connection.getInputStream()).parse();
      // The root must be named "stations"; each "station" child must carry a name attribute and a
      // status element with a value attribute, or the whole check fails through the catch.
      if (!"stations".equals(xmlResponse.name()))
      {
        throw new Exception("XML root is not stations");
      }
      // An empty array, meaning no stations, lets the loop do nothing and the check pass.
      XElem[] children = xmlResponse.elems("station");
      for (XElem child : children)
      {
        String stationName = child.get("name", null);
        if (stationName == null)
        {
          throw new Exception("Did not find station name in XML response");
        }
        XElem statusElem = child.elem("status");
        if (statusElem == null)
        {
           throw new Exception("Did not find station status in XML response");
        }
        String status = statusElem.get("value", null);
        if (status == null)
        {
          throw new Exception("Did not find station status value in XML response");
        }
        // A non-numeric value throws NumberFormatException, which the catch turns into a fatal
        // exit message.
        int statusEnum = Integer.parseInt(status);
        // status values that count as an active station
        switch (statusEnum)
        {
          // Status values 1, 2 and 3 stop the run, with the name from App.statusValueToString; any
          // other value passes for that station.
          case 1:
          case 2:
          case 3:
            NPSDKServletTest.exitTestWithMessage("Station '" + stationName + "' has active status '" + App.statusValueToString(statusEnum) + "', please stop all stations prior to running the test");
        }

      }
    }
    catch (Exception exception)
    {
      // Every failure, parse errors included, is reported and then ends the run, so the test never
      // proceeds without knowing the station state.
      exception.printStackTrace();
      System.out.println();
      NPSDKServletTest.exitTestWithMessage("ERROR: Failed to determine the status of remote stations on host (" + exception.getMessage() + "), can not continue");
    }
    finally
    {
      HttpConnection.echoRequest = true;
    }
  }

  /**
   * Makes sure the remote daemon is not in debug mode
   */
  private static void checkDaemonDebugEnabled()
  {
    // Echo is suppressed the same way as in checkNoStation.
    HttpConnection.echoRequest = false;
    try
    {
      if (servletsSupported == null) throw new Exception ("Servlets not initialized");
      // Without a debug servlet there is nothing to query, so the check passes silently.
      if (!supportsServlet("debug")) return;
      NiagaraDaemonClientSession session = getSession();
      session.setMethod("GET");
      session.setURI("/debug");
      HttpConnection connection = session.connect();
      // Unlike the station check, any non-OK status is treated as failure here.
      connection.checkOk();
      // check the xml, expecting we are not in debug mode so all tests can run
      XElem xmlResponse = XParser.make(connection.getInputStream()).parse();
      // A missing daemonDebug attribute defaults to false, so only an explicit true stops the run.
      if (xmlResponse.getb("daemonDebug", false))
      {
        NPSDKServletTest.exitTestWithMessage("Remote server is presently in daemon debug mode, please disable daemon debug prior to running the test");
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      System.out.println();
      NPSDKServletTest.exitTestWithMessage("ERROR: Failed to determine remote server debug status (" + exception.getMessage() + "), can not continue");
    }
    finally
    {
      HttpConnection.echoRequest = true;
    }
  }

  /**
   * Determines if the remote product has tls enabled
   */
  private static boolean getTlsOnly()
  {
    // Reads sslSupported/@sslOnly from /platformInfo; a missing element or attribute ends the run
    // rather than guessing.
    HttpConnection.echoRequest = false;
    try
    {
      if (servletsSupported == null) throw new Exception ("Servlets not initialized");
      // Uses the list set by run; called before ServletServletTest, this would fail since the list
      // starts empty.
      if (!supportsServlet("platformInfo"))
      {
        throw new Exception("Platform Info servlet not supported");
      }
      NiagaraDaemonClientSession session = getSession();
      session.setMethod("GET");
      session.setURI("/platformInfo");
      HttpConnection connection = session.connect();
      connection.checkOk();
      XElem xmlResponse = XParser.make(connection.getInputStream()).parse();
      // Example: for <platformInfo><sslSupported sslOnly="true"/></platformInfo>, elem finds the
      // child and get returns "true".
      XElem elem = xmlResponse.elem("sslSupported");
      if (elem == null)
      {
        throw new Exception("Did not find sslSupported in the platformInfo response");
      }
      String sslOnly = elem.get("sslOnly", null);
      if (sslOnly == null)
      {
        throw new Exception("Did not find sslOnly in the platformInfo response");
      }
      // Any text other than "true" (ignoring case) gives false, so a malformed value reads as
      // non-TLS-only.
      return Boolean.parseBoolean(sslOnly);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      System.out.println();
      NPSDKServletTest.exitTestWithMessage("ERROR: Failed to determine remote server TLS status (" + exception.getMessage() + "), can not continue");
    }
    finally
    {
      HttpConnection.echoRequest = true;
    }
    // Reached only if exitTestWithMessage returns instead of ending the process; false is then the
    // fallback.
    return false;
  }

  /**
   * Gets the CPU Count....
   */
  private static int getCpuCount()
  {
    // Same request pattern as getTlsOnly, but it reads cpu/@nCpus from the same /platformInfo
    // document.
    HttpConnection.echoRequest = false;
    try
    {
      if (servletsSupported == null) throw new Exception ("Servlets not initialized");
      if (!supportsServlet("platformInfo"))
      {
        throw new Exception("Platform Info servlet not supported");
      }
      NiagaraDaemonClientSession session = getSession();
      session.setMethod("GET");
      session.setURI("/platformInfo");
      HttpConnection connection = session.connect();
      connection.checkOk();
      XElem xmlResponse = XParser.make(connection.getInputStream()).parse();
      XElem cpuElem = xmlResponse.elem("cpu");
      if (cpuElem == null)
      {
        throw new Exception("Did not find cpu in the platformInfo response");
      }
      // The attribute is parsed as a whole number, so a value of "4" becomes cpuCount 4.
      String nCpus = cpuElem.get("nCpus", null);
      if (nCpus == null)
      {
        throw new Exception("Did not find nCpus in the platformInfo response");
      }
      // A non-numeric nCpus throws NumberFormatException, which the catch reports as a fatal
      // CPU-count failure.
      return Integer.parseInt(nCpus);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      System.out.println();
      NPSDKServletTest.exitTestWithMessage("ERROR: Failed to determine remote server CPU count (" + exception.getMessage() + "), can not continue");
    }
    finally
    {
      HttpConnection.echoRequest = true;
    }
    // The -1 fallback, like the false in getTlsOnly, is reached only if exitTestWithMessage
    // returns.
    return -1;
  }
}
