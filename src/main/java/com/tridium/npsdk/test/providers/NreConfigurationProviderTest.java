/*
 * Checks the platform provider's NRE memory-pool configuration, using the platformProvider that
 * the base class setup assigns before any test runs. testNREConfiguration only prints whether the
 * configuration is supported. testMemoryPools runs only when it is supported. It prints and
 * validates the heap, code cache, metaspace, RAM disk and system reserve pools, and requires the
 * system reserve default to be zero. It then sums the five defaults and compares the sum with
 * physical memory in whole megabytes, so the pool sizes are treated as megabytes.
 */
package com.tridium.npsdk.test.providers;

import com.tridium.nre.platform.NREMemoryPool;

/**
 * Testing the NRE Configuration (memory pools) system.
 *
 */
public class NreConfigurationProviderTest extends PlatformProviderTest
{
////////////////////////////////////////////////////////////////
// PlatformProviderTest abstract method overrides
////////////////////////////////////////////////////////////////

  @Override
  public void testNullParameter() {}

  /**
   * Left empty, like testNullParameter above, because the pool getters tested here take no
   * arguments to pass null or oversized values to.
   */
  @Override
  public void testTooLargeParameter() {}

////////////////////////////////////////////////////////////////
// Public test methods
////////////////////////////////////////////////////////////////

  public void testNREConfiguration()
  {
    // Prints the flag without any assertion, so this test passes whether or not the platform
    // supports NRE configuration.
    boolean supportsNREConfiguration = platformProvider.supportsNREConfiguration();

    System.out.println("IPlatformProvider::supportsNREConfiguration()");
    System.out.println();
    System.out.println("  supported = " + supportsNREConfiguration);
    System.out.println();
  }

  @SuppressWarnings("ConstantConditions")
  public void testMemoryPools()
  {
    // On a platform without NRE configuration support, the whole test passes without checking
    // anything.
    if (platformProvider.supportsNREConfiguration())
    {
      System.out.println("IPlatformProvider::getNREHeapMemoryPool()");
      System.out.println();
      System.out.println("   " + platformProvider.getNREHeapMemoryPool());
      System.out.println();
      // Each getter is called again here instead of reusing the printed value, so a provider that
      // returns a different pool on each call is validated on that second object.
      validateMemoryPool(platformProvider.getNREHeapMemoryPool());

      System.out.println("IPlatformProvider::getNRECodeCacheMemoryPool()");
      System.out.println();
      System.out.println("   " + platformProvider.getNRECodeCacheMemoryPool());
      System.out.println();
      validateMemoryPool(platformProvider.getNRECodeCacheMemoryPool());

      System.out.println("IPlatformProvider::getNREMetaSpaceMemoryPool()");
      System.out.println();
      System.out.println("   " + platformProvider.getNREMetaSpaceMemoryPool());
      System.out.println();
      validateMemoryPool(platformProvider.getNREMetaSpaceMemoryPool());

      System.out.println("IPlatformProvider::getNRERamDiskMemoryPool()");
      System.out.println();
      System.out.println("   " + platformProvider.getNRERamDiskMemoryPool());
      System.out.println();
      validateMemoryPool(platformProvider.getNRERamDiskMemoryPool());

      System.out.println("IPlatformProvider::getNRESystemReserveMemoryPool()");
      System.out.println();
      System.out.println("   " + platformProvider.getNRESystemReserveMemoryPool());
      System.out.println();
      validateMemoryPool(platformProvider.getNRESystemReserveMemoryPool());

      // System Reserve default must always be 0
      int defaultValue = platformProvider.getNRESystemReserveMemoryPool().getDefaultSize();
      verify(defaultValue == 0, "NRE Configuration System Reserve default value should always be zero, found " + defaultValue);
      // Adds the default size of every pool, for example heap 512 + code cache 32 + metaspace 64 +
      // reserve 0 + RAM disk 64 = 672.
      int nreTotal = platformProvider.getNREHeapMemoryPool().getDefaultSize()      +
                     platformProvider.getNRECodeCacheMemoryPool().getDefaultSize() +
                     platformProvider.getNREMetaSpaceMemoryPool().getDefaultSize() +
                     platformProvider.getNRESystemReserveMemoryPool().getDefaultSize() +
                     platformProvider.getNRERamDiskMemoryPool().getDefaultSize();

      System.out.println("Total memory available for NRE application = " + nreTotal);
      System.out.println();

      // Integer division drops any remainder under one megabyte, for example 1073741824 bytes /
      // 1048576 gives 1024.
      int totalSystemMemoryMB = (int)(platformProvider.getTotalPhysicalMemoryBytes() / (1024 * 1024));

      // Continuing the example, 672 <= 1024 passes, and a total equal to physical memory also
      // passes.
      verify(nreTotal <= totalSystemMemoryMB,
             "Memory used by NRE Configuration > total system memory (" +
             totalSystemMemoryMB + "MB < " + nreTotal + "MB)");
    }
  }

  /**
   * Requires 0 <= min <= default <= max for one pool, with max also non-negative. For example, min
   * 16, default 64 and max 256 passes, while default 8 with min 16 fails the default/min check.
   */
  private void validateMemoryPool(NREMemoryPool pool)
  {
    verify(pool.getMaximumSize() >= 0, "Invalid NRE maximum pool size '" + pool.getMaximumSize() + "', must be >= 0");

    verify(pool.getMinimumSize() >= 0, "Invalid NRE minimum pool size '" + pool.getMinimumSize() + "', must be >= 0");

    verify(pool.getMinimumSize() <= pool.getMaximumSize(),
           "Invalid min/max pool relationship: '" + pool.getMinimumSize() + "' must be <= '" + pool.getMaximumSize() + "'");

    // If the minimum checks above pass, this check follows from them, but it gives a distinct
    // message for a negative default.
    verify(pool.getDefaultSize() >= 0, "Invalid NRE default pool size: " + pool.getDefaultSize());

    verify(pool.getDefaultSize() >= pool.getMinimumSize(),
           "Invalid default/min pool relationship: '" + pool.getDefaultSize() + "' must be >= '" + pool.getMinimumSize() + "'");

    verify(pool.getDefaultSize() <= pool.getMaximumSize(),
           "Invalid default/max pool relationship: '" + pool.getDefaultSize() + "' must be <= '" + pool.getMaximumSize() + "'");
  }
}
