package com.tridium.npsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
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
    String out = run(0, "5");
    assertTrue(out, out.contains("Read from stdout of child: \"This error was printed on standard error.\""));
  }

  /**
   * More than one argument gets the usage text and exit 1.
   */
  @Test
  public void tooManyArgumentsGetUsage()
    throws Exception
  {
    String out = run(1, "1", "2");
    assertTrue(out, out.contains("Incorrect argument(s)") && out.contains("test_niagarad_vm [test (arg)]"));
  }

  private static String run(int exit, String... args)
    throws Exception
  {
    List<String> cmd = new ArrayList<>(List.of(new File(System.getenv("NIAGARA_HOME"), "bin/test_vm").getPath()));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(out, exit, p.exitValue());
    return out;
  }
}
