package javax.baja.nre.util;

import java.util.HexFormat;

/**
 * Stand-in for Niagara's javax.baja.nre.util.ByteArrayUtil: byte array helpers.
 */
public final class ByteArrayUtil
{
  private ByteArrayUtil()
  {
  }

  /**
   * Two lower-case hex digits per byte; "null" for null.
   */
  public static String toHexString(byte[] b)
  {
    return b == null ? "null" : HexFormat.of().formatHex(b);
  }
}
