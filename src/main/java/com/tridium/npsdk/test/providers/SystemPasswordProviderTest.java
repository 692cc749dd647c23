package com.tridium.npsdk.test.providers;

/**
 * Tests the system passphrase methods of the platform provider: whether the
 * passphrase is read-only, and that changes with a wrong current passphrase or
 * with null or too long values are refused.
 */
public class SystemPasswordProviderTest extends PlatformProviderTest
{
////////////////////////////////////////////////////////////////
// PlatformProviderTest abstract method overrides
////////////////////////////////////////////////////////////////

  /**
   * Null passphrases are refused.
   */
  @Override
  public void testNullParameter()
  {
    System.out.println();
    System.out.println("IPlatformProvider::setSystemPassphrase(null, \"foo\")");
    // -1 is the result these tests accept as a refusal.
    verify(platformProvider.setSystemPassphrase(null, "foo") == -1);

    System.out.println("IPlatformProvider::setSystemPassphrase(\"foo\", null)");
    verify(platformProvider.setSystemPassphrase("foo", null) == -1);
    System.out.println();
  }

  /**
   * Too long passphrases are refused.
   */
  @Override
  public void testTooLargeParameter()
  {
    System.out.println();
    System.out.println("IPlatformProvider::setSystemPassphrase(TOO_LARGE_STRING, \"foo\")");
    verify(platformProvider.setSystemPassphrase(TOO_LARGE_STRING, "foo") == -1);

    System.out.println("IPlatformProvider::setSystemPassphrase(\"foo\", TOO_LARGE_STRING)");
    verify(platformProvider.setSystemPassphrase("foo", TOO_LARGE_STRING) == -1);
    System.out.println();
  }

////////////////////////////////////////////////////////////////
// Public test methods
////////////////////////////////////////////////////////////////

  /**
   * Prints whether the system passphrase is read-only.
   */
  public void testIsSystemPassphraseReadonly()
  {
    System.out.println();
    System.out.println("IPlatformProvider::isSystemPassphraseReadonly()");
    System.out.println("  value = " + platformProvider.isSystemPassphraseReadonly());
    System.out.println();
  }

  /**
   * A change with a wrong current passphrase is refused.
   */
  public void testSetSystemPassphraseWrongCurrent()
  {
    // The nanoTime suffix makes the value differ each run, so it is unlikely to match the current
    // passphrase.
    String wrong = "wrong-" + System.nanoTime();
    System.out.println();
    System.out.println("IPlatformProvider::setSystemPassphrase(\"" + wrong + "\", \"NewPassphrase10\")");
    verify(platformProvider.setSystemPassphrase(wrong, "NewPassphrase10") == -1,
      "System passphrase changed with a wrong current passphrase");
    System.out.println();
  }
}
