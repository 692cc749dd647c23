/*
 * Exercises the provider's performance queries: free and total physical memory, current and
 * overall CPU utilization, per-CPU and all-CPU idle time, and CPU time for no process, this test's
 * executable, or an unknown process. Each test prints every sample and reports out-of-range values
 * through verify. Short sleeps between calls spread the samples over time, so a run takes several
 * seconds. The parameter tests treat -1 from getCpuTime as the rejection value. A null process
 * name must not be rejected, while an oversized name must be.
 */
package com.tridium.npsdk.test.providers;

import java.io.File;

/**
 * Testing the performance related methods of the platform provider.
 * 
 */
public class PerfUtilProviderTest extends PlatformProviderTest
{
////////////////////////////////////////////////////////////////
// PlatformProviderTest abstract method overrides
////////////////////////////////////////////////////////////////

  @Override
  public void testNullParameter()
  {
    System.out.println();
    System.out.println("IPlatformPlatformProvider::getCpuTime(null, false)");
    // A null name is a valid argument, also sampled in testTimes, so only -1 counts as failure
    // here.
    verify(platformProvider.getCpuTime(null, false) != -1);
    System.out.println();
  }

  @Override
  public void testTooLargeParameter()
  {
    System.out.println();
    System.out.println("IPlatformPlatformProvider::getCpuTime(TOO_LARGE_STRING)");
    // TOO_LARGE_STRING is 16384 characters long, and the provider must reject it with -1.
    verify(platformProvider.getCpuTime(TOO_LARGE_STRING, false) == -1);
    System.out.println();
  }

////////////////////////////////////////////////////////////////
// Public test methods
////////////////////////////////////////////////////////////////

  public void testPhysicalMemoryBytes()
  {
    long freeBytes = platformProvider.getFreePhysicalMemoryBytes();

    System.out.println("IPlatformProvider::getFreePhysicalMemoryBytes()");
    System.out.println();
    System.out.println("  free = " + freeBytes);
    System.out.println();

    verify(freeBytes > 0L, "Invalid free memory bytes value '" + freeBytes + "', expecting > 0");

    long totalBytes = platformProvider.getTotalPhysicalMemoryBytes();

    System.out.println("IPlatformProvider::getTotalPhysicalMemoryBytes()");
    System.out.println();
    System.out.println("  total = " + totalBytes);
    System.out.println();

    verify(totalBytes > 0L, "Invalid total memory bytes value '" + totalBytes + "', expecting > 0");

    // Free memory must be strictly below total, so a provider that reports equal values fails.
    verify(freeBytes < totalBytes,
           "Invalid total byte/free byte implementation '" + totalBytes + " < " + freeBytes + "'");
  }

  public void testCPUUtilization()
  {
    int current;
    int overall;

    System.out.println("IPlatformProvider::getCurrentCPUUtilization()");
    System.out.println();
    System.out.println("  priming...");
    System.out.println();

    // Twenty rounds about 100 ms apart take roughly two seconds, and their results are discarded
    // so that the checked samples below come after earlier readings.
    for (int count = 0; count < 20; count++)
    {
      // prime both getCPUUtilization methods
      current = platformProvider.getCurrentCPUUtilization();
      overall = platformProvider.getOverallCPUUtilization();


      // An interrupted sleep is swallowed, and the loop simply continues with a shorter gap.
      try { Thread.sleep(100); } catch (Exception e) {}
    }

    for (int count = 0; count < 10; count++)
    {
      current = platformProvider.getCurrentCPUUtilization();
      System.out.println("  current = " + current);

      // verify(false, ...) is reached only for values outside the inclusive range, so 0 and 100
      // are both accepted.
      if (current > 100 || current < 0) // can be 0 <= n <= 100
        verify(false, "Invalid current cpuUtilization value '" + current + "', should be 0 <= n <= 100");

      // Ten samples 500 ms apart cover about five seconds for each utilization method.
      try { Thread.sleep(500); } catch (Exception e) {}
    }
    System.out.println();

    System.out.println("IPlatformProvider::getOverallCPUUtilization()");
    System.out.println();

    for (int count = 0; count < 10; count++)
    {
      overall = platformProvider.getOverallCPUUtilization();
      System.out.println("  overall = " + overall);

      if (overall > 100 || overall < 0) // can be 0 <= n <= 100
        verify(false, "Invalid overall cpuUtilization value '" + overall + "', should be 0 <= n <= 100");

      try { Thread.sleep(500); } catch (Exception e) {}
    }
    System.out.println();
  }

  public void testTimes()
  {
    long consumed;
    long idleTime;

    System.out.println("IPlatformProvider::getIdleTime([ALL CPUS])");
    System.out.println();

    for (int count = 0; count < 5; count++)
    {
      // The argument -1 requests the all-CPU figure, as the printed label shows. Only values of -1
      // or lower fail, so 0 is accepted.
      idleTime = platformProvider.getIdleTime(-1);

      System.out.println("  idle = " + idleTime);

      if (idleTime <= -1)
        verify(false, "Invalid getIdleTime value '" + idleTime + "', should be 0 <= n");

      try { Thread.sleep(100); } catch (Exception e) {}
    }
    System.out.println();

    // Asks for one index per processor the JVM reports, for example indices 0 to 3 on four
    // processors, which gives 20 idle-time calls.
    for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++)
    {
      System.out.println("IPlatformProvider::getIdleTime(CPU = " + i + ")");
      System.out.println();

      for (int count = 0; count < 5; count++)
      {
        idleTime = platformProvider.getIdleTime(i);

        System.out.println("  idle = " + idleTime);

        if (idleTime <= -1)
          verify(false, "Invalid getIdleTime value '" + idleTime + "', should be 0 <= n");

        try { Thread.sleep(100); } catch (Exception e) {}
      }
      System.out.println();
    }

    System.out.println("IPlatformProvider::getCpuTime(null, false)");
    System.out.println();

    for (int count = 0; count < 5; count++)
    {
      consumed = platformProvider.getCpuTime(null, false);

      System.out.println("  consumed = " + consumed);

      if (consumed <= -1)
        verify(false, "Invalid getCpuTime value '" + consumed + "', should be 0 <= n");

      try { Thread.sleep(100); } catch (Exception e) {}
    }
    System.out.println();

    System.out.println("IPlatformProvider::getCpuTime(null, true)");
    System.out.println();

    for (int count = 0; count < 5; count++)
    {
      // Repeats the null-name check with the second flag set to true, so both flag values are
      // covered.
      consumed = platformProvider.getCpuTime(null, true);

      System.out.println("  consumed = " + consumed);

      if (consumed <= -1)
        verify(false, "Invalid getCpuTime value '" + consumed + "', should be 0 <= n");

      try { Thread.sleep(100); } catch (Exception e) { }
    }

    // Picks the executable name by platform: a '/' file separator selects the bare name, and any
    // other separator selects the .exe form.
    String self = (File.separatorChar == '/' ? "test_provider_api" :
                                               "test_provider_api.exe");

    System.out.println();
    System.out.println("IPlatformProvider::getCpuTime(" + self + ", false)");
    System.out.println();

    for (int count = 0; count < 5; count++)
    {
      consumed = platformProvider.getCpuTime(self, false);

      System.out.println("  consumed = " + consumed);

      if (consumed <= -1)
        verify(false, "Invalid getCpuTime value '" + consumed + "', should be 0 <= n");

      try { Thread.sleep(100); } catch (Exception e) {}
    }
    System.out.println();

    System.out.println("IPlatformProvider::getCpuTime(" + self + ", true)");
    System.out.println();

    for (int count = 0; count < 5; count++)
    {
      consumed = platformProvider.getCpuTime(self, true);

      System.out.println("  consumed = " + consumed);

      if (consumed <= -1)
        verify(false, "Invalid getCpuTime value '" + consumed + "', should be 0 <= n");

      try { Thread.sleep(100); } catch (Exception e) { }
    }
    System.out.println();

    System.out.println("IPlatformProvider::getCpuTime(a process that does not exist, true)");
    System.out.println();

    consumed = platformProvider.getCpuTime("a process that does not exist", true);

    System.out.println("  consumed = " + consumed);

    // For an unknown process, only a positive result fails, so both 0 and -1 are accepted.
    if (consumed > 0)
      verify(false, "Invalid getCpuTime value '" + consumed + "', should be 0 for process that does not exist");
    System.out.println();

    System.out.println("IPlatformProvider::getCpuTime(a process that does not exist, false)");
    System.out.println();

    consumed = platformProvider.getCpuTime("a process that does not exist", false);

    System.out.println("  consumed = " + consumed);

    if (consumed > 0)
      verify(false, "Invalid getCpuTime value '" + consumed + "', should be 0 for process that does not exist");
    System.out.println();
  }
}
