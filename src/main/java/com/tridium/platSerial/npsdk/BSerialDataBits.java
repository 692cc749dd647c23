package com.tridium.platSerial.npsdk;

/**
 * The number of data bits of a serial port. The ordinal is the number of
 * bits, the value handed to the native library.
 */
public final class BSerialDataBits
{
  // Ordinal values for the data bits.
  public static final int DATA_BITS_5 = 5;
  public static final int DATA_BITS_6 = 6;
  public static final int DATA_BITS_7 = 7;
  public static final int DATA_BITS_8 = 8;

  /**
   * 5 data bits
   */
  public static final BSerialDataBits dataBits5 = new BSerialDataBits(DATA_BITS_5);

  /**
   * 6 data bits
   */
  public static final BSerialDataBits dataBits6 = new BSerialDataBits(DATA_BITS_6);

  /**
   * 7 data bits
   */
  public static final BSerialDataBits dataBits7 = new BSerialDataBits(DATA_BITS_7);

  /**
   * 8 data bits (the default)
   */
  public static final BSerialDataBits dataBits8 = new BSerialDataBits(DATA_BITS_8);

  /**
   * The number of data bits.
   */
  public int getOrdinal()
  {
    return ordinal;
  }

  public String toString()
  {
    return String.valueOf(ordinal);
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  private BSerialDataBits(int ordinal)
  {
    this.ordinal = ordinal;
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private final int ordinal;

}
