package com.tridium.npsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the five native-library programs (test_serial, test_lon, test_mstp, test_ethernet,
 * test_ace) through their launchers in $NIAGARA_HOME/bin against the stand-in libraries.
 */
public class NativeLibraryProgramsTest
{
  /** Directories for the LON device file and the ACE home. */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** test_serial all: every port passes from init to close. */
  @Test
  public void serial() throws Exception
  {
    String out = run(0, Map.of(), "test_serial", "all");
    assertTrue(out, out.contains("SERIAL API Test Passed:  method=getOsPortNames0"));
    assertTrue(out, out.contains("COM1 -> /dev/pts/"));
    // The passes are 3 plus 13 per port; two ports give 3 + 13 * 2 = 29.
    assertEquals(out, 3 + 13 * 2, count(out, "SERIAL API Test Passed:"));
  }

  /**
   * test_serial device: an OS name equal to another port's slot name is no duplicate;
   * a port whose input stream fails ends with Failed read and exit 7.
   */
  @Test
  public void serialDevice() throws Exception
  {
    // Here one device gives 3 + 13 = 16 passes.
    String out = run(0, Map.of("SERIAL_DEVICES", "/dev/ptmx:COM1"), "test_serial", "device", "/dev/ptmx");
    assertEquals(out, 3 + 13, count(out, "SERIAL API Test Passed:"));
    // Launch.run is called directly, because the local run rejects the "Test Failed:" line this
    // case expects.
    out = Launch.run(7, Map.of("SERIAL_DEVICES", "/dev/null"), "test_serial", "device", "/dev/null");
    assertTrue(out, out.contains("SERIAL API Test Failed:  method=read"));
    assertFalse(out, out.contains("SERIAL API Test Passed:  method=read"));
  }

  /** test_lon native (in-memory device) and file (a device file under LON_DEVICE_DIR). */
  @Test
  public void lon() throws Exception
  {
    String out = run(0, Map.of(), "test_lon", "native", "lon0");
    assertTrue(out, out.contains("LON API Test Passed:  method=ldvClose0"));
    // The in-memory device gives 53 passes; the device file below gives 46.
    assertEquals(out, 53, count(out, "LON API Test Passed:"));
    File dir = tmp.newFolder();
    // The device file must exist under LON_DEVICE_DIR before the program opens it.
    new File(dir, "lon0").createNewFile();
    out = run(0, Map.of("LON_DEVICE_DIR", dir.getPath()), "test_lon", "file", "lon0");
    assertEquals(out, 46, count(out, "LON API Test Passed:"));
  }

  /** test_mstp: every Who-Is sent comes back from the destination. */
  @Test
  public void mstp() throws Exception
  {
    String out = run(0, Map.of(), "test_mstp", "/dev/null", "38400", "1", "127", "1", "2", "2");
    assertTrue(out, out.contains("number of messages received = 2"));
    // 7 + 2 + 2 = 11 passes.
    assertEquals(out, 7 + 2 + 2, count(out, "MSTP API Test Passed:"));
  }

  /** test_ethernet: the frame sent on the loopback adapter is received back. */
  @Test
  public void ethernet() throws Exception
  {
    String out = run(0, Map.of(), "test_ethernet", "stub0", "ffffffffffff", "BACNET", "false", "0102030405");
    assertTrue(out, out.contains("Received Packet"));
    assertEquals(out, 2, count(out, "Ethernet API Test Passed:"));
  }

  /** test_ace: an existing directory starts and stops. */
  @Test
  public void ace() throws Exception
  {
    String out = run(0, Map.of(), "test_ace", tmp.newFolder().getPath());
    assertTrue(out, out.contains("ACE API Test Passed: method=stopAce0"));
    assertEquals(out, 7, count(out, "ACE API Test Passed:"));
  }

  /** Each program answers a wrong argument count with its usage text and exit 1. */
  @Test
  public void usage() throws Exception
  {
    for (String program : new String[] { "test_serial", "test_lon", "test_mstp", "test_ethernet", "test_ace" })
    {
      // No arguments at all is a wrong argument count, so exit 1 and the usage text are expected.
      String out = run(1, Map.of(), program);
      assertTrue(out, out.contains("usage:") && out.contains("  " + program + " "));
    }
  }

  private static int count(String out, String line)
  {
    // The line is used as a regex; these strings have no metacharacters. The limit -1 keeps
    // trailing empty parts, so a match at the very end is counted: "aXbX" split on X gives 3
    // parts, so 2 matches.
    return out.split(line, -1).length - 1;
  }

  /** Runs a program with args and extra env, checks its exit code and that it has no Failed line; returns its output. */
  private static String run(int exit, Map<String, String> env, String program, String... args) throws Exception
  {
    String out = Launch.run(exit, env, program, args);
    // Any "Test Failed:" line fails the test, even with the expected exit code.
    assertFalse(out, out.contains("Test Failed:"));
    return out;
  }
}
