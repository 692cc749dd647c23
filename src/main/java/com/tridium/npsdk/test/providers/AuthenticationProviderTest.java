package com.tridium.npsdk.test.providers;

import com.tridium.niagarad.util.DaemonAuthUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tests the authentication methods of the platform provider: the supported
 * authentication types, the read-only flag, and that a wrong password is
 * refused.
 */
public class AuthenticationProviderTest extends PlatformProviderTest
{
////////////////////////////////////////////////////////////////
// PlatformProviderTest abstract method overrides
////////////////////////////////////////////////////////////////

  /**
   * A null user or password is refused.
   */
  @Override
  public void testNullParameter()
  {
    System.out.println();
    System.out.println("IPlatformProvider::authenticate(null, \"foo\")");
    // authenticate returns true only for accepted credentials, so the test needs false here.
    verify(!platformProvider.authenticate(null, "foo"));

    System.out.println("IPlatformProvider::authenticate(\"foo\", null)");
    verify(!platformProvider.authenticate("foo", null));
    System.out.println();
  }

  /**
   * A too long user or password is refused.
   */
  @Override
  public void testTooLargeParameter()
  {
    System.out.println();
    System.out.println("IPlatformProvider::authenticate(TOO_LARGE_STRING, \"foo\")");
    verify(!platformProvider.authenticate(TOO_LARGE_STRING, "foo"));

    System.out.println("IPlatformProvider::authenticate(\"foo\", TOO_LARGE_STRING)");
    verify(!platformProvider.authenticate("foo", TOO_LARGE_STRING));
    System.out.println();
  }

////////////////////////////////////////////////////////////////
// Public test methods
////////////////////////////////////////////////////////////////

  /**
   * The supported types are known types, at least one, each once.
   */
  public void testGetAuthenticationTypes()
  {
    String[] types = platformProvider.getAuthenticationTypes();

    System.out.println();
    System.out.println("IPlatformProvider::getAuthenticationTypes()");
    System.out.println("  types = " + Arrays.toString(types));
    System.out.println();

    // verify throws on failure, so the loop below never sees a null array.
    verify(types != null && types.length > 0, "No authentication types supported");
    Set<String> known = new HashSet<>(Arrays.asList(DaemonAuthUtil.knownAuthenticationTypes));
    Set<String> seen = new HashSet<>();
    for (String type : types)
    {
      verify(known.contains(type), "Unknown authentication type '" + type + "'");
      // Set.add returns false for a name already seen, so a duplicate type fails here.
      verify(seen.add(type), "Authentication type '" + type + "' listed twice");
    }
  }

  /**
   * Prints whether the authentication settings are read-only.
   */
  public void testIsAuthenticationReadonly()
  {
    System.out.println();
    System.out.println("IPlatformProvider::isAuthenticationReadonly()");
    System.out.println("  value = " + platformProvider.isAuthenticationReadonly());
    System.out.println();
  }

  /**
   * A wrong password is refused.
   */
  public void testAuthenticateWrongPassword()
  {
    // This uses the account running the test. The nanoTime suffix makes the password differ
    // between runs, so it is unlikely to be a real password.
    String user = System.getProperty("user.name");
    System.out.println();
    System.out.println("IPlatformProvider::authenticate(\"" + user + "\", <wrong password>)");
    verify(!platformProvider.authenticate(user, "wrong-" + System.nanoTime()),
      "User '" + user + "' authenticated with a wrong password");
    System.out.println();
  }
}
