package com.tridium.platSerial.npsdk;

/**
 * Fixed set of flow control modes. The constructor is private, so the five constants below are the
 * only instances and can be compared by reference.
 */
public final class BSerialFlowControlMode
{
  // Bitmask constants for the flow control modes.
  public static final int NONE = 0;
  /**
   * Each mode is a distinct power of two so modes can be OR-ed into one bitfield, e.g.
   * RTS_CTS_ON_INPUT | XON_XOFF_ON_OUTPUT = 9. NONE means no bit set.
   */
  public static final int RTS_CTS_ON_INPUT = 1;
  public static final int RTS_CTS_ON_OUTPUT = 2;
  public static final int XON_XOFF_ON_INPUT = 4;
  public static final int XON_XOFF_ON_OUTPUT = 8;

  /**
   * This represents no flow control.
   * See {@link BSerialPortNpsdk#setFlowControlMode setFlowControlMode}.
   */
  public static final BSerialFlowControlMode none = new BSerialFlowControlMode(NONE);

  /**
   * This represents hardware flow control using RTS/CTS on input.
   * This means the device will expect CTS to be asserted before
   * sending.
   * See {@link BSerialPortNpsdk#setFlowControlMode setFlowControlMode}.
   */
  public static final BSerialFlowControlMode rtsCtsOnInput = new BSerialFlowControlMode(RTS_CTS_ON_INPUT);

  /**
   * This represents hardware flow control using RTS/CTS on output.  This means
   * the device will assert RTS when it's ready to receive data.
   * See {@link BSerialPortNpsdk#setFlowControlMode setFlowControlMode}.
   */
  public static final BSerialFlowControlMode rtsCtsOnOutput = new BSerialFlowControlMode(RTS_CTS_ON_OUTPUT);

  /**
   * This represents software flow control using XON/XOFF on input.
   * See {@link BSerialPortNpsdk#setFlowControlMode setFlowControlMode}.
   */
  public static final BSerialFlowControlMode xonXoffOnInput = new BSerialFlowControlMode(XON_XOFF_ON_INPUT);

  /**
   * This represents software flow control using XON/XOFF on output.
   * See {@link BSerialPortNpsdk#setFlowControlMode setFlowControlMode}.
   */
  public static final BSerialFlowControlMode xonXoffOnOutput = new BSerialFlowControlMode(XON_XOFF_ON_OUTPUT);

  /**
   * The bitfield, see the bitmask constants
   */
  public int getBits()
  {
    return bits;
  }

  public String toString()
  {
    // Only zero or a single bit has a name. A combined value such as 3 (RTS/CTS on input and
    // output) returns "unknown".
    switch (bits)
    {
      case NONE:
        return "none";
      case RTS_CTS_ON_INPUT:
        return "rtsCtsOnInput";
      case RTS_CTS_ON_OUTPUT:
        return "rtsCtsOnOutput";
      case XON_XOFF_ON_INPUT:
        return "xonXoffOnInput";
      case XON_XOFF_ON_OUTPUT:
        return "xonXoffOnOutput";
      default:
        return "unknown";
    }
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  private BSerialFlowControlMode(int bits)
  {
    this.bits = bits;
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private final int bits;
}
