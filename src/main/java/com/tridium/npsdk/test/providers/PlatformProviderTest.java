/*
 * Base class for the provider tests. setup obtains the provider from PlatformUtil and stores it in
 * platformProvider, which every subclass test uses. Subclasses must supply a null-parameter test
 * and a too-large-parameter test, the latter fed by TOO_LARGE_STRING. exitTestWithMessage prints a
 * framed message to standard error and ends the process.
 */
package com.tridium.npsdk.test.providers;

import com.tridium.npsdk.test.NPSDKTest;
import com.tridium.npsdk.test.NPSDKTestRunner;
import com.tridium.nre.platform.IPlatformProvider;
import com.tridium.nre.platform.PlatformUtil;

import java.nio.charset.StandardCharsets;

/**
 * Common test methods and declarations used in testing the 
 * platform provider API.
 * 
 */
public abstract class PlatformProviderTest extends NPSDKTest
{
////////////////////////////////////////////////////////////////
// NPSDKTest method overrides
////////////////////////////////////////////////////////////////

  @Override
  public void setup()
    throws Exception
  {
    platformProvider = PlatformUtil.getPlatformProvider();
  }

////////////////////////////////////////////////////////////////
// Platform provider abstract method declarations
////////////////////////////////////////////////////////////////

  public abstract void testNullParameter();

  /**
   * Subclasses that call methods taking a string pass TOO_LARGE_STRING here and expect it to be
   * rejected.
   */
  public abstract void testTooLargeParameter();

////////////////////////////////////////////////////////////////
// Common methods for certain (but not necessarily all) Provider
// implementations
////////////////////////////////////////////////////////////////

  public static void exitTestWithMessage(String exitString)
  {
    System.err.println();
    System.err.println("##############################################################################################");
    System.err.println("#");
    System.err.println("# " + exitString);
    System.err.println("#");
    System.err.println("##############################################################################################");

    // System.exit stops the JVM, so no later test or teardown runs after this call.
    System.exit(NPSDKTestRunner._RC_TEST_FAILED);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected static final byte[] TOO_LARGE_BYTES = new byte[2048 * 8];
  /**
   * The 16384 zero bytes decode as UTF-8 to 16384 NUL characters, so the string's length equals
   * the array size.
   */
  protected static final String TOO_LARGE_STRING = new String(TOO_LARGE_BYTES, StandardCharsets.UTF_8);

  /**
   * Null until setup runs, so tests depend on the runner calling setup first.
   */
  protected IPlatformProvider platformProvider;
}
