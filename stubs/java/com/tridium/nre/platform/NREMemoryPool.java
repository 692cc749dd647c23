package com.tridium.nre.platform;

/**
 * Stand-in for Niagara's NREMemoryPool (a proprietary NRE class): the size
 * limits of one NRE memory pool, in MB. The stand-in provider has no pools.
 */
public abstract class NREMemoryPool
{
  /** Smallest size, MB. */
  public abstract int getMinimumSize();

  /** Largest size, MB. */
  public abstract int getMaximumSize();

  /** Default size, MB. */
  public abstract int getDefaultSize();
}
