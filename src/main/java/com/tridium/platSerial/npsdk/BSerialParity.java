/*
 * Provides five fixed serial parity settings as singleton instances, each holding an int ordinal.
 * The constructor is private, so outside code can only use these constants; getOrdinal exposes the
 * number and toString maps it back to a lowercase name.
 */
package com.tridium.platSerial.npsdk;

public final class BSerialParity
{
  // Ordinal values for the parity types.
  public static final int NONE = 0;
  /**
   * The ordinals run consecutively from NONE = 0 to SPACE = 4.
   */
  public static final int ODD = 1;
  public static final int EVEN = 2;
  public static final int MARK = 3;
  public static final int SPACE = 4;

  /**
   * Parity is none
   */
  public static final BSerialParity none = new BSerialParity(NONE);

  /**
   * Parity is odd
   */
  public static final BSerialParity odd = new BSerialParity(ODD);

  /**
   * Parity is even
   */
  public static final BSerialParity even = new BSerialParity(EVEN);

  /**
   * Parity is mark
   */
  public static final BSerialParity mark = new BSerialParity(MARK);

  /**
   * Parity is space
   */
  public static final BSerialParity space = new BSerialParity(SPACE);


  /**
   * Types of parity enumerated above.
   */
  public int getOrdinal()
  {
    return ordinal;
  }

  public String toString()
  {
    // An ordinal outside 0 to 4 falls to the default branch and yields "unknown".
    switch (ordinal)
    {
      case NONE:
        return "none";
      case ODD:
        return "odd";
      case EVEN:
        return "even";
      case MARK:
        return "mark";
      case SPACE:
        return "space";
      default:
        return "unknown";
    }
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  private BSerialParity(int ordinal)
  {
    // The field is final and only these five instances exist, so a reference comparison identifies
    // a parity.
    this.ordinal = ordinal;
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private final int ordinal;

}
