package com.tridium.npsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's launcher from the assembled NIAGARA_HOME, as a user does.
 */
final class Launch
{
  private Launch()
  {
  }

  /**
   * Run bin/program with the arguments and extra environment, in NIAGARA_USER_HOME;
   * check that it ends within ten minutes with the exit code; return its output.
   */
  static String run(int exit, Map<String, String> env, String program, String... args)
    throws Exception
  {
    List<String> command = new ArrayList<>();
    // The launcher is bin/program under NIAGARA_HOME, started the way a user starts it.
    command.add(System.getenv("NIAGARA_HOME") + "/bin/" + program);
    command.addAll(List.of(args));
    File cwd = new File(System.getenv("NIAGARA_USER_HOME"));
    // The working directory is created if it does not exist.
    cwd.mkdirs();
    File out = File.createTempFile(program, ".out");
    ProcessBuilder pb = new ProcessBuilder(command).directory(cwd).redirectErrorStream(true).redirectOutput(out);
    // Inherited LON_DEVICE_DIR and SERIAL_DEVICES are removed first, so only a value in env sets
    // them.
    pb.environment().keySet().removeAll(List.of("LON_DEVICE_DIR", "SERIAL_DEVICES"));
    pb.environment().putAll(env);
    Process p = pb.start();
    try
    {
      // Waits up to ten minutes. The output is read before the asserts so every assert message
      // carries it.
      boolean ended = p.waitFor(10, TimeUnit.MINUTES);
      String text = Files.readString(out.toPath(), StandardCharsets.UTF_8);
      assertTrue(program + " did not end: " + text, ended);
      assertEquals(text, exit, p.exitValue());
      return text;
    }
    finally
    {
      // Runs on every path, so a program that did not end is killed and its output file removed.
      p.destroyForcibly();
      out.delete();
    }
  }
}
