package com.tridium.platSerial.npsdk;

/**
 * String utilities for the serial port test.
 */
final class NpsdkUtil
{
  private NpsdkUtil()
  {
  }

  /**
   * Replace every occurrence of from in s with to.
   */
  static String replace(String s, String from, String to)
  {
    return s.replace(from, to);
  }
}
