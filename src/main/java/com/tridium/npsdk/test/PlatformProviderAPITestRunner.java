/*
 * Sets up the process and runs the Platform Provider API test suite, then exits with a status that
 * reflects the result. Main checks that _NIAGARA_HOME is set, fills testList from the single
 * command-line argument, prints the version, installs NiagaraPolicy, and has the instantiator
 * build the ISecurityInitializer before any test object is created. run then calls start(), runs
 * SystemPasswordProviderTest with no filter, and hands every other provider test to filteredRun
 * together with testList, in a fixed order. The exit code depends on totalMethodsFailed, which run
 * also raises when an exception cuts the sequence short.
 */
package com.tridium.npsdk.test;

import com.tridium.npsdk.test.providers.AlarmHistoryProviderTest;
import com.tridium.npsdk.test.providers.AuthenticationProviderTest;
import com.tridium.npsdk.test.providers.CounterProviderTest;
import com.tridium.npsdk.test.providers.DaemonUtilsProviderTest;
import com.tridium.npsdk.test.providers.DhcpdProviderTest;
import com.tridium.npsdk.test.providers.DiagnosticsProviderTest;
import com.tridium.npsdk.test.providers.EngineWatchdogProviderTest;
import com.tridium.npsdk.test.providers.FileSystemInfoProviderTest;
import com.tridium.npsdk.test.providers.IEEE8021XProviderTest;
import com.tridium.npsdk.test.providers.KeyMaterialProviderTest;
import com.tridium.npsdk.test.providers.LinkConfigurationProviderTest;
import com.tridium.npsdk.test.providers.NreConfigurationProviderTest;
import com.tridium.npsdk.test.providers.PerfUtilProviderTest;
import com.tridium.npsdk.test.providers.PlatformUtilProviderTest;
import com.tridium.npsdk.test.providers.SystemInfoProviderTest;
import com.tridium.npsdk.test.providers.SystemLogProviderTest;
import com.tridium.npsdk.test.providers.SystemPasswordProviderTest;
import com.tridium.npsdk.test.providers.TcpIpProviderTest;
import com.tridium.npsdk.test.providers.TimeUtilProviderTest;
import com.tridium.npsdk.test.providers.WiFiProviderTest;
import com.tridium.nre.di.NreInstantiationException;
import com.tridium.nre.di.NreInstantiator;
import com.tridium.nre.di.SingletonSupplier;
import com.tridium.nre.di.TypeSupplier;
import com.tridium.nre.security.DefaultSecurityInitializerConfig;
import com.tridium.nre.security.ISecurityInitializer;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.nre.security.policy.NiagaraPolicy;

import java.security.Policy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  Test Runner for the Platform Provider API.  This class contains the Main() 
 *  method for running the tests.
 */
public class PlatformProviderAPITestRunner extends NPSDKTestRunner
{
  /**
   * Prints the usage to stdout.
   */
  public static void usage()
  {
      System.out.println();
      System.out.println("usage:");
      System.out.println("  test_provider_api [tests]");
      System.out.println();
      System.out.println("  tests");
      System.out.println("    Comma separated list of tests to run.");
      System.out.println("    Note that some tests validate and setup environment.  These tests will always be executed.");
      System.out.println();
      System.out.println("Examples:");
      System.out.println("  Run all tests");
      System.out.println("    test_provider_api");
      System.out.println("  Run TimeUtilProviderTest and AlarmHistoryProviderTest");
      System.out.println("    test_provider_api TimeUtilProviderTest,AlarmHistoryProviderTest");
      System.out.println();
      System.out.println();
  }

  /**
   * Instantiator instance, constructed with a supplier for ISecurityInitializer.
   */
  private static final NreInstantiator instantiator;
  
  /**
   * Runs once when the class loads, so the supplier is registered before Main asks the
   * instantiator for ISecurityInitializer.
   */
  static
  {
    // create instantiator... it doesn't do anything other than create the context for singleton suppliers below
    instantiator = new NreInstantiator();

    // create our ISecurityInitializer supplier and tell the instantiator to use it
    TypeSupplier<ISecurityInitializer> secIntSupplier = new SingletonSupplier<ISecurityInitializer>(
        ISecurityInitializer.class, SecurityInitializer.class, new DefaultSecurityInitializerConfig());
    instantiator.addSupplier(secIntSupplier);
  }


  
  /**
   * Set by parseArguments when the TRIDIUM_NPSDK environment variable exists at all; its value is
   * never read.
   */
  public static boolean TRIDIUM_NPSDK;

  /**
   * Stays an empty list unless exactly one argument is given; it is then replaced by a fixed-size
   * list from Arrays.asList.
   */
  public static List<String> testList = new ArrayList<>();
  
  public static void Main(String[] args)
  {
    // _NIAGARA_HOME is inherited; nothing else is attempted without it.
    if (_NIAGARA_HOME == null)
    {
      System.err.println("NIAGARA_HOME is not defined in the environment, can not continue.");
      System.exit(_RC_FATAL_ERROR);
    }  

    // Must run before run(), which reads the static testList that this call fills.
    parseArguments(args);
    
    /* Print the version we are testing with. */
    parseVersion();
    System.out.println();
    System.out.println("Testing with: ");
    System.out.println();
    System.out.println("\tTest Version: " + _VERSION);
    System.out.println();
    

    // set the Niagara Security Policy
    Policy.setPolicy(new NiagaraPolicy());


    // create instance of our security initializer
    try
    {
      // Called only for its side effect of building the security initializer after the policy
      // above is installed; the returned instance is not kept. A failure ends the process with
      // _RC_FATAL_ERROR before any test runs.
      instantiator.instance(ISecurityInitializer.class);
    }
    catch(NreInstantiationException nie)
    {
      System.err.println("SEVERE: Failed to create NRE security instance: " + nie);
      System.err.println("        Please confirm read access to key material, key ring, and that there are no");
      System.err.println("        symbolic links present under the NIAGARA_HOME/bin directory.");
      System.err.println("        Consult NPSDK documentation FAQ for further debugging assistance.");
      System.err.println();
      nie.printStackTrace();
      System.exit(_RC_FATAL_ERROR);
    }
    
    
    PlatformProviderAPITestRunner runner = new PlatformProviderAPITestRunner();
    // Blocks until every test has run or an exception stops the sequence; totalMethodsFailed is
    // read only after this returns.
    runner.run();

    // Exit with status 7 if any test method failed, otherwise 0
    System.exit(runner.totalMethodsFailed != 0 ? _RC_TEST_FAILED : _RC_OK);
  }
  
  /**
   * Run all the tests.
   */
  public void run()
  {
    // start() and end() bracket the whole sequence; the catch below does not rethrow, so end() is
    // reached on both paths.
    start();

    try
    {
      // Passed to run directly rather than filteredRun, so testList does not affect it; the usage
      // text says such setup tests always execute.
      run(new SystemPasswordProviderTest());

      // The order of these calls is the order the tests run, and each one gets the same shared
      // testList.
      filteredRun(testList, new AuthenticationProviderTest());
      filteredRun(testList, new CounterProviderTest());
      filteredRun(testList, new DaemonUtilsProviderTest());
      filteredRun(testList, new DiagnosticsProviderTest());
      filteredRun(testList, new EngineWatchdogProviderTest());
      filteredRun(testList, new FileSystemInfoProviderTest());
      filteredRun(testList, new PerfUtilProviderTest());
      filteredRun(testList, new PlatformUtilProviderTest());
      filteredRun(testList, new SystemInfoProviderTest());
      filteredRun(testList, new SystemLogProviderTest());
      filteredRun(testList, new KeyMaterialProviderTest());
      filteredRun(testList, new TcpIpProviderTest());
      filteredRun(testList, new TimeUtilProviderTest());
      filteredRun(testList, new AlarmHistoryProviderTest());
      filteredRun(testList, new NreConfigurationProviderTest());
      filteredRun(testList, new DhcpdProviderTest());
      filteredRun(testList, new IEEE8021XProviderTest());
      filteredRun(testList, new LinkConfigurationProviderTest());
      filteredRun(testList, new WiFiProviderTest());
    }
    catch (Exception e)
    {
      // One exception here skips every test after the one that threw.
      System.err.println("Unexpected Exception occurred while running test:");
      e.printStackTrace();
      // the remaining tests did not run: the run must not report success
      ++totalMethodsFailed;
    }

    end();
  }
  
  /**
   * Parse the arguments from Main().
   */
  public static void parseArguments(String[] args)
  {
    // The JVM never passes null to a real main method, so this only guards direct callers.
    if (args == null)
    {
      System.err.println("Missing argument(s)");
      usage();
      System.exit(_RC_IMPROPER_USAGE);
    }

    try
    {
      TRIDIUM_NPSDK = (System.getenv("TRIDIUM_NPSDK") != null);
      if (TRIDIUM_NPSDK)
      {
        System.out.println();
        System.out.println("NOTICE: Running in Tridium NPSDK environment");
        System.out.println();
      }

      // A single argument is split on commas with limit -1, which keeps empty pieces: "A,,B,"
      // gives ["A", "", "B", ""]. Two or more arguments fall through to the empty list below.
      if (args.length == 1)
      {
        testList = Arrays.asList(args[0].split(",", -1));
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
        // No argument, or more than one argument, leaves an empty list for filteredRun.
        testList = new ArrayList<>();
      }
    }
    catch (Exception e)
    {
    }
  }
}
