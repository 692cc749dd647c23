package com.tridium.npsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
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
    String out = run();
    assertTrue(out, out.contains("totalTests:         20"));
    assertTrue(out, out.contains("totalMethodsFailed: 0"));
    assertTrue(out, out.contains("*** All tests passed!!!"));
    assertEquals(out, 0, exitCode);
  }

  /**
   * A test list runs the named tests and the always-run one, and skips the rest.
   */
  @Test
  public void testListRunsOnlyTheNamedTests()
    throws Exception
  {
    String out = run("CounterProviderTest,SystemLogProviderTest");
    assertTrue(out, out.contains("#### com.tridium.npsdk.test.providers.SystemPasswordProviderTest ####"));
    assertTrue(out, out.contains("#### com.tridium.npsdk.test.providers.CounterProviderTest ####"));
    assertTrue(out, out.contains("#### com.tridium.npsdk.test.providers.SystemLogProviderTest ####"));
    assertTrue(out, out.contains("INFO: Skipping SystemInfoProviderTest"));
    assertFalse(out, out.contains("#### com.tridium.npsdk.test.providers.SystemInfoProviderTest ####"));
    assertTrue(out, out.contains("totalTests:         3"));
    assertTrue(out, out.contains("*** All tests passed!!!"));
    assertEquals(out, 0, exitCode);
  }

  private String run(String... args)
    throws Exception
  {
    List<String> command = new ArrayList<>();
    command.add(new File(System.getenv("NIAGARA_HOME"), "bin/test_provider_api").getPath());
    command.addAll(List.of(args));
    File cwd = new File(System.getenv("NIAGARA_USER_HOME"));
    cwd.mkdirs();
    Process p = new ProcessBuilder(command).directory(cwd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    exitCode = p.waitFor();
    return out;
  }

  private int exitCode;
}
