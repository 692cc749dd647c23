/*
 * Tests that the platform provider's tick and nanosecond counters only move forward. Each test
 * samples its counter five times, half a second apart, prints each sample, and verifies that every
 * value is non-negative and strictly above the one before.
 */
package com.tridium.npsdk.test.providers;

/**
 * CounterProviderTest implements tests for counter related interfaces for IPlatformProvider
 */
public class CounterProviderTest
    extends PlatformProviderTest
{
    @Override
    public void testNullParameter() {}

    @Override
    public void testTooLargeParameter() {}

    // IPlatformProvider::getTickCount()
    // IPlatformProvider::getNanoCount()
    public void testTickCount()
    {
        System.out.println("IPlatformProvider::getTickCount()");
        System.out.println();

        // Starting at -1 lets a first reading of 0 pass the strictly-greater check.
        long lastTicks = -1L;
        for(int i=0; i < 5; ++i)
        {
            long nowTicks = platformProvider.getTickCount();
            System.out.println("  ticks = " + nowTicks);
            verify( nowTicks >= 0, "Invalid tick count '" + nowTicks + "'");
            verify( nowTicks > lastTicks, "Invalid ticks implementation, ticks value was less than previous '" + nowTicks + " <= " + lastTicks + "'");
            lastTicks = nowTicks;

            try
            {
                // The pause gives the counter time to advance; an interrupted or failed sleep is
                // ignored and the loop continues.
                Thread.sleep(500);
            }
            catch(Exception e) {}
        }

        System.out.println();
    }

    public void testNanoCount()
    {
        System.out.println("IPlatformProvider::getNano()");
        System.out.println();

        // As with ticks, -1 means the first sample only needs to be non-negative.
        long lastNanos = -1L;
        for(int i=0; i < 5; ++i)
        {
            long nowNanos = platformProvider.getNanoCount();
            System.out.println("  nanos = " + nowNanos);
            verify( nowNanos >= 0, "Invalid nano count '" + nowNanos + "'");
            verify( nowNanos > lastNanos, "Invalid nanos implementation, nanos value was less than previous '" + nowNanos + " <= " + lastNanos + "'");
            lastNanos = nowNanos;

            try
            {
                Thread.sleep(500);
            }
            catch(Exception e) {}
        }

        System.out.println();
    }
}
