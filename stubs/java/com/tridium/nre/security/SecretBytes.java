package com.tridium.nre.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for Niagara's SecretBytes (a proprietary NRE class): a byte array holding
 * secret material that is zeroed on close.
 */
public class SecretBytes
  implements AutoCloseable
{
  /**
   * Copy the bytes; if clearSource is true, zero the caller's array afterwards.
   */
  public SecretBytes(byte[] bytes, boolean clearSource)
  {
    this.bytes = bytes.clone();
    if (clearSource)
    {
      Arrays.fill(bytes, (byte)0);
    }
  }

  /**
   * The UTF-8 bytes of the string; null for null.
   */
  public static SecretBytes fromString(String s)
  {
    return fromString(s, StandardCharsets.UTF_8);
  }

  /**
   * The bytes of the string in the given charset; null for null.
   */
  public static SecretBytes fromString(String s, Charset charset)
  {
    if (s == null)
    {
      return null;
    }
    return new SecretBytes(s.getBytes(charset), true);
  }

  /**
   * The secret bytes themselves (not a copy).
   */
  public byte[] get()
  {
    return bytes;
  }

  /**
   * Zero the bytes.
   */
  @Override
  public void close()
  {
    Arrays.fill(bytes, (byte)0);
  }

  private final byte[] bytes;
}
