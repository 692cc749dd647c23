/*
 * Defines a closed set of serial baud rates as singleton objects, each wrapping its rate in bits
 * per second as an int. The int constants and the static instances are built in pairs, so a caller
 * can go from an instance to its int with getOrdinal and compare that int against the constants.
 * Because the constructor is private, the seventeen static instances are the only ones that can
 * exist, so two references to the same rate are the same object.
 */
package com.tridium.platSerial.npsdk;

/**
 * The baud rate of a serial port. The ordinal is the rate in bits per second,
 * the value handed to the native library.
 */
public final class BSerialBaudRate
{
  // Ordinal values for the baud rates.
  public static final int BAUD50 = 50;
  /**
   * Each int constant is the literal rate, so no lookup table is needed: a constant and the
   * matching instance's ordinal are the same number.
   */
  public static final int BAUD75 = 75;
  public static final int BAUD110 = 110;
  public static final int BAUD134 = 134;
  public static final int BAUD150 = 150;
  public static final int BAUD200 = 200;
  public static final int BAUD300 = 300;
  public static final int BAUD600 = 600;
  public static final int BAUD1200 = 1200;
  public static final int BAUD1800 = 1800;
  public static final int BAUD2400 = 2400;
  public static final int BAUD4800 = 4800;
  public static final int BAUD9600 = 9600;
  public static final int BAUD19200 = 19200;
  public static final int BAUD38400 = 38400;
  public static final int BAUD57600 = 57600;
  public static final int BAUD115200 = 115200;

  /**
   * 50 baud
   */
  public static final BSerialBaudRate baud50 = new BSerialBaudRate(BAUD50);

  /**
   * 75 baud
   */
  public static final BSerialBaudRate baud75 = new BSerialBaudRate(BAUD75);

  /**
   * 110 baud
   */
  public static final BSerialBaudRate baud110 = new BSerialBaudRate(BAUD110);

  /**
   * 134 baud
   */
  public static final BSerialBaudRate baud134 = new BSerialBaudRate(BAUD134);

  /**
   * 150 baud
   */
  public static final BSerialBaudRate baud150 = new BSerialBaudRate(BAUD150);

  /**
   * 200 baud
   */
  public static final BSerialBaudRate baud200 = new BSerialBaudRate(BAUD200);

  /**
   * 300 baud
   */
  public static final BSerialBaudRate baud300 = new BSerialBaudRate(BAUD300);

  /**
   * 600 baud
   */
  public static final BSerialBaudRate baud600 = new BSerialBaudRate(BAUD600);

  /**
   * 1200 baud
   */
  public static final BSerialBaudRate baud1200 = new BSerialBaudRate(BAUD1200);

  /**
   * 1800 baud
   */
  public static final BSerialBaudRate baud1800 = new BSerialBaudRate(BAUD1800);

  /**
   * 2400 baud
   */
  public static final BSerialBaudRate baud2400 = new BSerialBaudRate(BAUD2400);

  /**
   * 4800 baud
   */
  public static final BSerialBaudRate baud4800 = new BSerialBaudRate(BAUD4800);

  /**
   * 9600 baud (the default)
   */
  public static final BSerialBaudRate baud9600 = new BSerialBaudRate(BAUD9600);

  /**
   * 19200 baud
   */
  public static final BSerialBaudRate baud19200 = new BSerialBaudRate(BAUD19200);

  /**
   * 38400 baud
   */
  public static final BSerialBaudRate baud38400 = new BSerialBaudRate(BAUD38400);

  /**
   * 57600 baud
   */
  public static final BSerialBaudRate baud57600 = new BSerialBaudRate(BAUD57600);

  /**
   * 115200 baud
   */
  public static final BSerialBaudRate baud115200 = new BSerialBaudRate(BAUD115200);

  /**
   * The baud rate in bits per second.
   */
  public int getOrdinal()
  {
    // Returns the number fixed at construction; for example, baud9600 yields 9600 and baud134
    // yields 134.
    return ordinal;
  }

  /**
   * The text is only the decimal rate with no unit, so baud115200 prints as "115200".
   */
  public String toString()
  {
    return String.valueOf(ordinal);
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  private BSerialBaudRate(int ordinal)
  {
    // Kept private so that no rate outside the listed ones, such as 14400, can be created; nothing
    // else checks the value.
    this.ordinal = ordinal;
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private final int ordinal;

}
