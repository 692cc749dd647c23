/*
 * Checks the provider's process utilities. The process id must be positive and the same across two
 * calls. dumpThreads is only invoked and its output framed by blank lines. The reboot and
 * parameter tests are empty.
 */
package com.tridium.npsdk.test.providers;

/**
 * Testing the platform utility methods of the platform provider.
 * 
 */
public class PlatformUtilProviderTest extends PlatformProviderTest
{
////////////////////////////////////////////////////////////////
// PlatformProviderTest abstract method overrides
////////////////////////////////////////////////////////////////

  @Override
  public void testNullParameter() {}

  @Override
  public void testTooLargeParameter() {}

////////////////////////////////////////////////////////////////
// Public test methods
////////////////////////////////////////////////////////////////

  public void testReboot() {}

  public void testGetProcessID()
  {
    long value = platformProvider.getProcessId();

    System.out.println("IPlatformProvider::getProcessId()");
    System.out.println();
    System.out.println("  id = " + value);
    System.out.println();

    verify(value > 0, "Process ID is invalid value <0");
    // A second call must return the same id as the first.
    verify(value == platformProvider.getProcessId(), "Process ID returned 2 different values");
  }

  public void testDumpThreads()
  {
    System.out.println("IPlatformProvider::dumpThreads()");
    System.out.println();

    // No result is checked, so this test fails only if the call throws.
    platformProvider.dumpThreads();

    System.out.println();
  }
}
