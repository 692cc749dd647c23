/*
 * Drives a provider's named-watchdog calls through their rejection cases and a full create,
 * update, read back and destroy cycle, printing each call. Each call returns an int, where -1
 * marks a rejected input or a watchdog that does not exist and 0 marks a successful create, update
 * or destroy. testLifeCycle chains the steps in an order each depends on, all sharing the watchdog
 * name and expected values held in the constants.
 */
package com.tridium.npsdk.test.providers;

public class EngineWatchdogProviderTest extends PlatformProviderTest
{
  /**
   * The watchdog name.
   */
  private static final String WATCHDOG_NAME = "testWatchdog";
  /**
   * The watchdog test cycles.
   */
  private static final int WATCHDOG_CYCLES = 100;
  /**
   * The watchdog test policy.
   */
  private static final int WATCHDOG_POLICY = 1;
  /**
   * The watchdog test timeout.
   */
  private static final int WATCHDOG_TIMEOUT = 60000;

  /**
   * Tests null parameters.
   */
  @Override
  public void testNullParameter()
  {
    System.out.println();
    System.out.println("IPlatformProvider::createWatchdog(null)");
    // Each method gets only a null name; the expected -1 is the same value an unknown name yields
    // before creation.
    verify(platformProvider.createWatchdog(null) == -1);

    System.out.println("IPlatformProvider::destroyWatchdog(null)");
    verify(platformProvider.destroyWatchdog(null) == -1);

    System.out.println("IPlatformProvider::getWatchdogCycles(null)");
    verify(platformProvider.getWatchdogCycles(null) == -1);

    System.out.println("IPlatformProvider::getWatchdogPolicy(null)");
    verify(platformProvider.getWatchdogPolicy(null) == -1);

    System.out.println("IPlatformProvider::getWatchdogTimeout(null)");
    verify(platformProvider.getWatchdogTimeout(null) == -1);

    System.out.println("IPlatformProvider::updateWatchdog(null, -1, -1, -1)");
    // The numeric arguments are -1 too, so this passes whether the provider rejects the null name
    // or these values.
    verify(platformProvider.updateWatchdog(null, -1, -1, -1) == -1);

    System.out.println();
  }

  /**
   * Tests too large watch dog name
   */
  @Override
  public void testTooLargeParameter()
  {
    System.out.println();
    System.out.println("IPlatformProvider::createWatchdog(TOO_LARGE_STRING)");
    // Same six calls as the null test, with the inherited TOO_LARGE_STRING as the name; each must
    // again give -1.
    verify(platformProvider.createWatchdog(TOO_LARGE_STRING) == -1);

    System.out.println("IPlatformProvider::destroyWatchdog(TOO_LARGE_STRING)");
    verify(platformProvider.destroyWatchdog(TOO_LARGE_STRING) == -1);

    System.out.println("IPlatformProvider::getWatchdogCycles(TOO_LARGE_STRING)");
    verify(platformProvider.getWatchdogCycles(TOO_LARGE_STRING) == -1);

    System.out.println("IPlatformProvider::getWatchdogPolicy(TOO_LARGE_STRING)");
    verify(platformProvider.getWatchdogPolicy(TOO_LARGE_STRING) == -1);

    System.out.println("IPlatformProvider::getWatchdogTimeout(TOO_LARGE_STRING)");
    verify(platformProvider.getWatchdogTimeout(TOO_LARGE_STRING) == -1);

    System.out.println("IPlatformProvider::updateWatchdog(TOO_LARGE_STRING, -1, -1, -1)");
    verify(platformProvider.updateWatchdog(TOO_LARGE_STRING, -1, -1, -1) == -1);

    System.out.println();
  }

  /**
   * Watchdog Lifecycle test.
   */
  public void testLifeCycle()
  {
    // Order matters: update needs the watchdog that create made, the three getters read what
    // update wrote, and destroy removes it so the name reads -1 again and a later run starts from
    // the same state.
    createWatchdog();
    updateWatchdog();
    getWatchdogCycles();
    getWatchdogPolicy();
    getWatchdogTimeout();
    destroyWatchdog();
  }

  public void createWatchdog()
  {
    // Before creation, all three getters must report -1 for the name; a watchdog left under this
    // name by an interrupted run makes these checks fail.
    verify(platformProvider.getWatchdogCycles(WATCHDOG_NAME) == -1, "Uninitialized watchdog did not return -1 for cycles");
    verify(platformProvider.getWatchdogPolicy(WATCHDOG_NAME) == -1, "Uninitialized watchdog did not return -1 for policy");
    verify(platformProvider.getWatchdogTimeout(WATCHDOG_NAME) == -1, "Uninitialized watchdog did not return -1 for timeout");
    System.out.println("IPlatformProvider::createWatchdog()");
    System.out.println();
    int rc;
    // rc is assigned inside the printed expression, so a single create call is both echoed and
    // checked.
    System.out.println("  rc = " + (rc = platformProvider.createWatchdog(WATCHDOG_NAME)));
    verify(rc == 0, "Failed to created watchdog: " + WATCHDOG_NAME + " rc = " + rc);
    System.out.println();
  }

  public void updateWatchdog()
  {
    System.out.println("IPlatformProvider::updateWatchdog()");
    System.out.println();

    System.out.println("  Updating watchdog with value cycles = " + WATCHDOG_CYCLES + " policy = " + WATCHDOG_POLICY + " timeout = " + WATCHDOG_TIMEOUT);
    // Sets cycles 100, policy 1 and timeout 60000 in one call; the getters below must return
    // exactly these, and since none is -1 a successful read differs from the "no watchdog" result.
    verify(platformProvider.updateWatchdog(WATCHDOG_NAME, WATCHDOG_CYCLES, WATCHDOG_POLICY, WATCHDOG_TIMEOUT) == 0);
    System.out.println();
  }

  public void getWatchdogCycles()
  {
    System.out.println("IPlatformProvider::getWatchdogCycles()");
    System.out.println();
    System.out.println("  cycles = " + platformProvider.getWatchdogCycles(WATCHDOG_NAME));
    // The getter is called again for the check and the message, so the value checked is a fresh
    // read rather than the one printed.
    verify(platformProvider.getWatchdogCycles(WATCHDOG_NAME) == WATCHDOG_CYCLES, "Cycles: " + platformProvider.getWatchdogCycles(WATCHDOG_NAME) + " did not match expected " + WATCHDOG_CYCLES);
    System.out.println();
  }

  public void getWatchdogPolicy()
  {
    System.out.println("IPlatformProvider::getWatchdogPolicy()");
    System.out.println();
    System.out.println("  policy = " + platformProvider.getWatchdogPolicy(WATCHDOG_NAME));
    verify(platformProvider.getWatchdogPolicy(WATCHDOG_NAME) == WATCHDOG_POLICY, "Policy: " + platformProvider.getWatchdogPolicy(WATCHDOG_NAME) +
      " did not match expected " + WATCHDOG_POLICY);
    System.out.println();
  }

  public void getWatchdogTimeout()
  {
    System.out.println("IPlatformProvider::getWatchdogTimeout()");
    System.out.println();
    System.out.println("  timeout = " + platformProvider.getWatchdogTimeout(WATCHDOG_NAME));
    verify(platformProvider.getWatchdogTimeout(WATCHDOG_NAME) == WATCHDOG_TIMEOUT, "Timeout: " + platformProvider.getWatchdogTimeout(WATCHDOG_NAME) +
      " did not match expected " + WATCHDOG_TIMEOUT);
    System.out.println();
  }


  public void destroyWatchdog()
  {
    System.out.println("IPlatformProvider::destroyWatchdog()");
    System.out.println();
    int rc;
    System.out.println("  rc = " + (rc = platformProvider.destroyWatchdog(WATCHDOG_NAME)));
    verify(rc == 0, "Failed to destroy watchdog: " + WATCHDOG_NAME + " rc = " + rc);
    // After destroy returns 0, every getter must read -1 again, the same state createWatchdog
    // required before creating it.
    verify(platformProvider.getWatchdogCycles(WATCHDOG_NAME) == -1, "Uninitialized watchdog did not return -1 for cycles");
    verify(platformProvider.getWatchdogPolicy(WATCHDOG_NAME) == -1, "Uninitialized watchdog did not return -1 for policy");
    verify(platformProvider.getWatchdogTimeout(WATCHDOG_NAME) == -1, "Uninitialized watchdog did not return -1 for timeout");
    System.out.println();
  }
}
