package com.tridium.npsdk.test;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

/**
 * Runs test_niagarad_web through its launcher against the stand-in daemon
 * (bin/niagarad) started on free loopback ports.
 */
public class NiagaraDaemonServletTestRunnerTest
{
  /** The password the stand-in daemon accepts. */
  private static final String PASSWORD = "Npsdk-Pass1";

  /** The tests whose servlets the stand-in serves; StopServletTest stops it. */
  private static final String SERVED = "CheckServletTest,DefaultServletTest,GenericServletTest,PlatformInfoServletTest,"
    + "AuthServletTest,DaemonServletTest,AppListServletTest,TimeServletTest,AppServletTest,StopServletTest";

  /**
   * Over HTTPS with Basic authentication, every served test passes.
   */
  @Test
  public void servedTestsPassOverHttps()
    throws Exception
  {
    String out = runAgainstDaemon("basic", true, PASSWORD, SERVED, 0);
    assertTrue(out, out.contains("All tests passed"));
  }

  /**
   * With SCRAM-GLIBC-SHA512 authentication over HTTP, the start-up sequence passes.
   */
  @Test
  public void scramAuthentication()
    throws Exception
  {
    String out = runAgainstDaemon("scram", false, PASSWORD, "CheckServletTest,DefaultServletTest,AuthServletTest", 0);
    assertTrue(out, out.contains("All tests passed"));
  }

  /**
   * A test whose servlet the stand-in lacks is reported failed, and the run exits 7.
   */
  @Test
  public void missingServletFails()
    throws Exception
  {
    String out = runAgainstDaemon("basic", false, PASSWORD, "CheckServletTest,ClearDaemonOutputServletTest", 7);
    // The failed test must be listed by its full name.
    assertTrue(out, out.contains("  com.tridium.npsdk.test.servlets.ClearDaemonOutputServletTest.test\n"));
    assertTrue(out, out.contains("*** 1 failures"));
  }

  /**
   * A wrong password ends the run at DefaultServletTest with exit 7.
   */
  @Test
  public void wrongPasswordEndsTheRun()
    throws Exception
  {
    // Scram over HTTP with a password the daemon rejects; exit 7 is expected.
    String out = runAgainstDaemon("scram", false, "WrongPass1", "CheckServletTest", 7);
    assertTrue(out, out.contains("credentials not valid?"));
  }

  /**
   * Runs after every test, so the daemon is killed even when an assert failed.
   */
  @After
  public void stopDaemon()
  {
    if (daemon != null)
    {
      daemon.destroy();
    }
  }

  private String runAgainstDaemon(String scheme, boolean secure, String password, String tests, int exit)
    throws Exception
  {
    int http;
    int https;
    // Port 0 picks a free loopback port. Both sockets are open at once so the two ports differ.
    // They are closed when the try ends, so the daemon can bind them.
    try (ServerSocket a = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
         ServerSocket b = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      http = a.getLocalPort();
      https = b.getLocalPort();
    }
    // The daemon's arguments are the HTTP port, HTTPS port, user, password, passphrase and scheme.
    // Its stderr is discarded.
    daemon = new ProcessBuilder(System.getenv("NIAGARA_HOME") + "/bin/niagarad", "" + http, "" + https, "npsdk", PASSWORD,
      "Passphrase-1", scheme).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    // Blocks until the daemon prints its first line, so the run starts only once the daemon is up.
    String ready = new BufferedReader(new InputStreamReader(daemon.getInputStream(), StandardCharsets.UTF_8)).readLine();
    assertTrue("the stand-in daemon did not start", ready != null && ready.startsWith("niagarad stand-in"));
    // The run gets the HTTPS port when secure and the HTTP port otherwise, plus the password under
    // test.
    return Launch.run(exit, Map.of(), "test_niagarad_web", "127.0.0.1", "" + (secure ? https : http), "npsdk", password,
      "Passphrase-1", "" + secure, tests);
  }

  private Process daemon;
}
