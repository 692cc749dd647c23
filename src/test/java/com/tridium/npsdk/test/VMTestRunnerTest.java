package com.tridium.npsdk.test;

import static org.junit.Assert.assertTrue;

import java.util.Map;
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
    // The expected line quotes the child's message, so it must still be in the output after being
    // read back.
    String out = Launch.run(0, Map.of(), "test_vm", "5");
    // The whole output is the failure message, so a failing run shows what the launcher printed.
    assertTrue(out, out.contains("Read from stdout of child: \"This error was printed on standard error.\""));
  }

  /**
   * More than one argument gets the usage text and exit 1.
   */
  @Test
  public void tooManyArgumentsGetUsage()
    throws Exception
  {
    String out = Launch.run(1, Map.of(), "test_vm", "1", "2");
    // Both the error line and the usage line must appear.
    assertTrue(out, out.contains("Incorrect argument(s)") && out.contains("test_niagarad_vm [test (arg)]"));
  }
}
