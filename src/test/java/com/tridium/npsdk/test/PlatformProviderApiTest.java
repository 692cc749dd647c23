package com.tridium.npsdk.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;

/**
 * Runs test_provider_api through its launcher in the assembled NIAGARA_HOME,
 * against the stand-in platform provider.
 */
public class PlatformProviderApiTest
{
  /**
   * Every provider test runs and passes; exit 0.
   */
  @Test
  public void allProviderTestsPass()
    throws Exception
  {
    String out = Launch.run(0, Map.of(), "test_provider_api");
    // Twenty tests run, and none of their methods fail.
    assertTrue(out, out.contains("totalTests:         20"));
    assertTrue(out, out.contains("totalMethodsFailed: 0"));
    assertTrue(out, out.contains("*** All tests passed!!!"));
  }

  /**
   * A test list runs the named tests and the always-run one, and skips the rest.
   */
  @Test
  public void testListRunsOnlyTheNamedTests()
    throws Exception
  {
    // SystemPasswordProviderTest runs too although it is not named, so the total is 3: two named
    // tests plus that one.
    String out = Launch.run(0, Map.of(), "test_provider_api", "CounterProviderTest,SystemLogProviderTest");
    assertTrue(out, out.contains("#### com.tridium.npsdk.test.providers.SystemPasswordProviderTest ####"));
    assertTrue(out, out.contains("#### com.tridium.npsdk.test.providers.CounterProviderTest ####"));
    assertTrue(out, out.contains("#### com.tridium.npsdk.test.providers.SystemLogProviderTest ####"));
    assertTrue(out, out.contains("INFO: Skipping SystemInfoProviderTest"));
    assertFalse(out, out.contains("#### com.tridium.npsdk.test.providers.SystemInfoProviderTest ####"));
    assertTrue(out, out.contains("totalTests:         3"));
    assertTrue(out, out.contains("*** All tests passed!!!"));
  }
}
