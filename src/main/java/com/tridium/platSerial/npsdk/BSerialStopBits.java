/*
 * Holds a stop-bit count as an int that setSerialPortParams passes to native code through
 * getOrdinal, with shared instances for one and two stop bits.
 */
package com.tridium.platSerial.npsdk;

public final class BSerialStopBits
{
  public int getOrdinal()
  {
    return ordinal;
  }

  public BSerialStopBits(int ord)
  {
    ordinal = ord;
  }

  public String toString()
  {
    return String.valueOf(ordinal);
  }
  
  private final int ordinal;

  public static final int STOP_BIT_1  = 1;
  public static final int STOP_BITS_2 = 2;

  public static final BSerialStopBits stopBit1 = new BSerialStopBits(STOP_BIT_1);
  public static final BSerialStopBits stopBits2 = new BSerialStopBits(STOP_BITS_2);
}
