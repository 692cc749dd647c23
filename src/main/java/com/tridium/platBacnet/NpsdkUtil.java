package com.tridium.platBacnet;

import java.util.Arrays;

/**
 * Byte and hex utilities for the BACnet Ethernet test.
 */
final class NpsdkUtil
{
  private NpsdkUtil()
  {
  }

  /**
   * True if both arrays hold the same bytes (or both are null).
   */
  static boolean equals(byte[] a, byte[] b)
  {
    return Arrays.equals(a, b);
  }

  /**
   * The bytes as hex digit pairs separated by ':'.
   */
  static String toHexString(byte[] b)
  {
    if (b == null)
    {
      return "null";
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < b.length; i++)
    {
      if (i > 0)
      {
        sb.append(':');
      }
      sb.append(byteToHexString(b[i]));
    }
    return sb.toString();
  }

  /**
   * Parse a string of hex digit pairs (separators ':', '-' and spaces are ignored).
   */
  static byte[] hexStringToBytes(String hex)
  {
    String digits = hex.replaceAll("[:\\-\\s]", "");
    if (digits.length() % 2 != 0)
    {
      throw new IllegalArgumentException("odd number of hex digits: " + hex);
    }
    byte[] bytes = new byte[digits.length() / 2];
    for (int i = 0; i < bytes.length; i++)
    {
      bytes[i] = (byte)Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  /**
   * Print the bytes to standard output, 16 to a line.
   */
  static void hexDump(byte[] b)
  {
    hexDump(b, 0, b.length);
  }

  /**
   * Print len bytes from off to standard output, 16 to a line, each line led by its offset.
   */
  static void hexDump(byte[] b, int off, int len)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < len; i++)
    {
      if (i % 16 == 0)
      {
        if (i > 0)
        {
          sb.append(System.lineSeparator());
        }
        sb.append(String.format("%04x:", i));
      }
      sb.append(' ').append(byteToHexString(b[off + i]));
    }
    System.out.println(sb);
  }

  /**
   * The byte as exactly two lower-case hex digits.
   */
  static String byteToHexString(byte b)
  {
    return String.format("%02x", b & 0xff);
  }
}
