package com.tridium.nre.platform;

/**
 * Stand-in for Niagara's NREMemoryPool (a proprietary NRE class): the size
 * limits of one NRE memory pool, in MB.
 */
public class NREMemoryPool
{
  /**
   * Pool of the given name and sizes (MB).
   */
  public NREMemoryPool(String name, int minimumSize, int defaultSize, int maximumSize)
  {
    this.name = name;
    this.minimumSize = minimumSize;
    this.defaultSize = defaultSize;
    this.maximumSize = maximumSize;
  }

  /** Smallest size, MB. */
  public int getMinimumSize()
  {
    return minimumSize;
  }

  /** Largest size, MB. */
  public int getMaximumSize()
  {
    return maximumSize;
  }

  /** Default size, MB. */
  public int getDefaultSize()
  {
    return defaultSize;
  }

  /** Name and sizes. */
  @Override
  public String toString()
  {
    return name + " [min=" + minimumSize + "MB, default=" + defaultSize + "MB, max=" + maximumSize + "MB]";
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final String name;
  private final int minimumSize;
  private final int defaultSize;
  private final int maximumSize;
}
