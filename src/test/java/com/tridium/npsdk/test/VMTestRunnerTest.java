package com.tridium.npsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
 * Runs test_vm through its launcher in the assembled NIAGARA_HOME.
 */
public class VMTestRunnerTest
{
  /**
   * Choice 5 starts test_vm again as a child whose standard error is read back.
   */
  @Test
  public void standardErrorOfTheChildComesBackEchoed()
    throws Exception
  {
    File launcher = new File(System.getenv("NIAGARA_HOME"), "bin/test_vm");
    Process p = new ProcessBuilder(launcher.getPath(), "5").redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    assertTrue(out, out.contains("Read from stdout of child: \"This error was printed on standard error.\""));
    assertEquals(0, p.exitValue());
  }
}
