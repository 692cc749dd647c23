/*
 * Command-line test driver for two native ACE control calls. Main reads the ACE home directory and
 * an optional verbose flag into static fields, installs a NiagaraPolicy as the JVM-wide security
 * policy, then builds an instance and calls runTests. runTests loads the acenpsdk native library
 * and checks that startAce0 rejects null, oversized and nonexistent locations, that stopAce0
 * links, and that starting at the given home and then stopping both return 0. Each check reports
 * through pass or fail, and fail sets a shared static flag that Main turns into exit code 7,
 * otherwise 0.
 */
package com.tridium.platAceIpc;

import com.tridium.nre.security.policy.NiagaraPolicy;

import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.Policy;
import java.security.PrivilegedAction;

public class BAceIpcPlatformServiceNpsdk
{
  public BAceIpcPlatformServiceNpsdk()
  {
  }

  /**
   * Exits with status 1 before doing anything else unless given exactly one or two arguments.
   */
  public static void Main(String[] args)
  {
    if (args.length < 1 || args.length > 2)
    {
      usage();
      System.exit(1);
    }

    System.out.println("class=" + BAceIpcPlatformServiceNpsdk.class.getName());
    NiagaraPolicy niagaraPolicy = new NiagaraPolicy();
    // The policy is installed before runTests, so it is in force for the library load and every
    // native call that follows.
    Policy.setPolicy(niagaraPolicy);

    aceHome = args[0];

    // With a single argument, args[1] throws ArrayIndexOutOfBoundsException, a subclass of
    // IndexOutOfBoundsException, so verbose stays false; only the exact lowercase word verbose
    // turns it on.
    try
    {
      verbose = "verbose".equals(args[1]);
    }
    catch (IndexOutOfBoundsException e)
    {
    } // ignore

    System.out.println( "Running ACE API test with following parameters: \n" +
      " aceHome            = " + aceHome +"\n" +
      " verbose            = " + verbose +"\n\n" +
      "NOTE: This test requires the aceHome directory to exist and ace executable to be in place\n");

    BAceIpcPlatformServiceNpsdk aceApiTester =
      new BAceIpcPlatformServiceNpsdk();
    aceApiTester.runTests();

    // failureOccurred is true if any fail call ran during runTests; a failed library load has
    // already exited with 7 inside runTests.
    System.exit(failureOccurred ? 7 : 0);
  }

  public static void usage()
  {
    System.out.println();
    System.out.println("usage:\n");
    System.out.println("  test_ace <aceHome> [verbose]\n");
    System.out.println("    <aceHome>: Location of the ACE directory where the ACE executable should normally start\n");
    System.out.println();
  }

  /////////////////////////////////////////////////////////////////
  // Output routines
  /////////////////////////////////////////////////////////////////

  /**
   * Display a message that indicates the named method failed with
   * the specified explanatory text.
   */
  private static void fail(String nativeMethod, String err)
  {
    // Besides printing, records the failure in the static flag that decides Main's exit code.
    System.out.println("ACE API Test Failed: method=" + nativeMethod + " error=" + err);

    failureOccurred = true;
  }

  /**
   * Display a message that indicates the named method succeeded with
   * the specified explanatory text.
   */
  private static void pass(String nativeMethod, String results)
  {
    // The method name is always printed; the result text is added only in verbose mode.
    StringBuilder sb = new StringBuilder();
    sb.append("ACE API Test Passed:");
    sb.append(" method=").append(nativeMethod);
    if (verbose)
      sb.append(" result=").append(results);
    System.out.println(sb);
  }

  private static boolean failureOccurred = false;
  private static boolean verbose = false;

  /**
   * Set once from args[0] in Main and used by runTests as the location that must start
   * successfully.
   */
  private static String aceHome;

  /////////////////////////////////////////////////////////////////
  // Testing of load library routines
  /////////////////////////////////////////////////////////////////

  /**
   * This method is only used for testing purposes.
   */
  protected boolean loadLibraries()
  {
    // The instance flag makes repeat calls return at once without another System.loadLibrary.
    if (nativesLoaded)
      return true;

    if (verbose)
      System.out.println("java.library.path=" + System.getProperty("java.library.path"));

    // Any Throwable from the load, including UnsatisfiedLinkError, is caught and printed, leaving
    // nativesLoaded false so the method returns false instead of throwing.
    return AccessController.doPrivileged((PrivilegedAction<Boolean>) () ->
    {
      try
      {
        System.out.println("Loading acenpsdk native library");
        System.loadLibrary("acenpsdk");
        nativesLoaded = true;
      }
      catch (Throwable e)
      {
        System.out.println("Cannot load acenpsdk native library");
        e.printStackTrace();
      }
      return nativesLoaded;
    });
  }
  /**
   * Per instance; becomes true only after System.loadLibrary returns normally.
   */
  private boolean nativesLoaded;

  /**
   * Run the tests against all of the native methods.
   */
  public void runTests()
  {
    ///////////////////////////
    // load the native library
    ///////////////////////////
    if (!loadLibraries())
    {
      fail("loadLibrary()", "Could not load ace natives");
      // Exits with 7 at once because every later step calls into the native library.
      System.exit(7);
    }
    loadLibraries();  // repeat to verify method does not throw exception
    pass("loadLibraries", "Libraries loaded");

    /////////////////////////////
    // Test NULL string handling
    /////////////////////////////
    if (verbose)
      System.out.println("Testing null parameters...");
    // Passes if startAce0 either returns -1 or throws; any other return value counts as a failure.
    try
    {
      if (startAce0(null) == -1)
        pass("startAce0(null)", "Null parameter correctly rejected");
      else
        fail("startAce0(null)", "Null parameter not rejected");
    }
    catch (Exception e)
    {
      pass("startAce0(null)", "Null parameter correctly rejected");
    }

    ////////////////////////////
    // Test TOO LARGE handling
    ////////////////////////////
    if (verbose)
      System.out.println("Testing too large parameters...");
    try
    {
      // Same rule as the null case: -1 or an exception passes, anything else fails.
      if (startAce0(TOO_LARGE_STRING) == -1)
        pass("startAce0(TOO_LARGE_STRING)", "Too large parameter correctly rejected");
      else
        fail("startAce0(TOO_LARGE_STRING)", "Too large parameter not rejected");
    }
    catch (Exception e)
    {
      pass("startAce0(TOO_LARGE_STRING)", "Too large correctly rejected");
    }

    //////////////////////
    // Test stopAce0
    //////////////////////
    if (verbose)
      System.out.println("Testing functions present...");
    try
    {
      // The return value is ignored; this only proves the native symbol resolves, and a missing
      // one raises UnsatisfiedLinkError, an Error, which is why it is caught beside Exception.
      stopAce0();
      pass("stopAce0()", "Link resolved as expected");
    }
    catch (Exception | UnsatisfiedLinkError ignored)
    {
      fail("stopAce0()", "Unexpected link failure when stopping ace");
    }

    ////////////////////////////////////////////////////////////////////
    // Test INVALID ACE_HOME location. System should reject
    ////////////////////////////////////////////////////////////////////
    if (verbose)
    {
      System.out.println("Testing invalid parameters");
    }

    // Unlike the checks above, this call has no try block, so an exception here propagates out of
    // runTests.
    if (startAce0("NOT A REAL LOCATION") == -1)
      pass("startAce0(NOT A REAL LOCATION)", "Invalid parameter correctly rejected");
    else
      fail("startAce0(NOT A REAL LOCATION)", "Invalid parameter not rejected");

    ///////////////////////////////////////////////////////////////////
    // Test VALID ACE_HOME location. System should accept
    ///////////////////////////////////////////////////////////////////
    if (verbose)
    {
      System.out.println("Testing valid startAce0(" + aceHome + ")...");
    }
    boolean started = false;
    // Only a return of exactly 0 counts as a start, and only then is the stop path checked.
    int rc = startAce0(aceHome);
    if (rc == 0)
    {
      pass("startAce0(" + aceHome + ")", "Valid ACE_HOME parameter accepted");
      started = true;
    }
    else
    {
      fail("startAce0(" + aceHome + ")", "Valid ACE_HOME parameter rejected unexpectedly, rc = " + rc);
    }

    // The stop check runs three seconds after a successful start; an interrupted sleep is ignored.
    if (started)
    {
      ///////////////////////////////////////////////////////////////
      // Test stopping ACE
      ///////////////////////////////////////////////////////////////
      try { Thread.sleep(3000); } catch (Exception e) {}

      if (verbose)
      {
        System.out.println("Testing valid stopAce0()...");
      }
      if (stopAce0() == 0)
      {
        pass("stopAce0", "Valid ACE_HOME parameter stopped as expected");
      }
      else
      {
        fail("stopAce0", "Valid ACE_HOME parameter not stopped as expected");
      }
    }
    if (verbose)
      System.out.println("Test complete");
  }

  /////////////////////////////////////////////////////////////////
  // Native method declarations
  /////////////////////////////////////////////////////////////////

  private native int startAce0(String location);
  private native int stopAce0();

  /////////////////////////////////////////////////////////////////
  // State data
  /////////////////////////////////////////////////////////////////
  protected static final byte[] TOO_LARGE_BYTES = new byte[16384];
  /**
   * Each zero byte is a one-byte UTF-8 sequence, so the 16384 bytes decode to a 16384-character
   * string for the oversize check.
   */
  protected static final String TOO_LARGE_STRING = new String(TOO_LARGE_BYTES, StandardCharsets.UTF_8);

}
