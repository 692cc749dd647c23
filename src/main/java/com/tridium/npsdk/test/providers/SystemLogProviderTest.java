package com.tridium.npsdk.test.providers;

/**
 * Tests the system log methods of the platform provider: whether the log can
 * be written and read, and that a message logged can be read back.
 */
public class SystemLogProviderTest extends PlatformProviderTest
{
////////////////////////////////////////////////////////////////
// PlatformProviderTest abstract method overrides
////////////////////////////////////////////////////////////////

  /**
   * A null message is refused.
   */
  @Override
  public void testNullParameter()
  {
    System.out.println();
    System.out.println("IPlatformProvider::writeSystemLog(null)");
    verify(!platformProvider.writeSystemLog(null));
    System.out.println();
  }

  /**
   * A too long message is refused.
   */
  @Override
  public void testTooLargeParameter()
  {
    System.out.println();
    System.out.println("IPlatformProvider::writeSystemLog(TOO_LARGE_STRING)");
    verify(!platformProvider.writeSystemLog(TOO_LARGE_STRING));
    System.out.println();
  }

////////////////////////////////////////////////////////////////
// Public test methods
////////////////////////////////////////////////////////////////

  /**
   * Prints whether the system log can be written and read.
   */
  public void testSystemLogAccess()
  {
    System.out.println();
    System.out.println("IPlatformProvider::isSystemLogWritable()");
    System.out.println("  value = " + platformProvider.isSystemLogWritable());
    System.out.println("IPlatformProvider::isSystemLogReadable()");
    System.out.println("  value = " + platformProvider.isSystemLogReadable());
    System.out.println();
  }

  /**
   * A message written to the system log can be read back.
   */
  public void testWriteAndReadSystemLog()
  {
    // The test returns without failing and without counting any verify when the log cannot be
    // written.
    if (!platformProvider.isSystemLogWritable())
    {
      System.out.println("NOTE: System log is not writable, skipping");
      return;
    }
    // The nanoTime suffix makes each message unique, so an entry left by an earlier run cannot
    // satisfy the contains check.
    String message = "test_provider_api SystemLogProviderTest " + System.nanoTime();
    System.out.println();
    System.out.println("IPlatformProvider::writeSystemLog(\"" + message + "\")");
    verify(platformProvider.writeSystemLog(message), "Message not written to the system log");

    // Read-back is checked only when the log is readable; otherwise only the write result is
    // verified.
    if (platformProvider.isSystemLogReadable())
    {
      System.out.println("IPlatformProvider::readSystemLog()");
      String log = platformProvider.readSystemLog();
      // verify throws on null, so log.contains below is never called on null.
      verify(log != null, "System log is readable but readSystemLog() returned null");
      verify(log.contains(message), "Message written is not in the system log");
    }
    System.out.println();
  }
}
