package com.tridium.nre.security;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for Niagara's SecretChars (a proprietary NRE class): a char array holding a
 * secret (a password) that is zeroed on close.
 */
public class SecretChars
  implements AutoCloseable
{
  /**
   * Copy the chars; if clearSource is true, zero the caller's array afterwards.
   */
  public SecretChars(char[] chars, boolean clearSource)
  {
    this.chars = chars.clone();
    if (clearSource)
    {
      Arrays.fill(chars, '\0');
    }
  }

  /**
   * The chars of the string; null for null.
   */
  public static SecretChars fromString(String s)
  {
    if (s == null)
    {
      return null;
    }
    return new SecretChars(s.toCharArray(), true);
  }

  /**
   * The UTF-8 encoding of the chars as new SecretBytes.
   */
  public SecretBytes asSecretBytes()
  {
    ByteBuffer buf = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
    byte[] bytes = new byte[buf.remaining()];
    buf.get(bytes);
    if (buf.hasArray())
    {
      Arrays.fill(buf.array(), (byte)0);
    }
    return new SecretBytes(bytes, true);
  }

  /**
   * The secret chars themselves (not a copy).
   */
  public char[] get()
  {
    return chars;
  }

  /**
   * Number of chars.
   */
  public int size()
  {
    return chars.length;
  }

  /**
   * Zero the chars.
   */
  @Override
  public void close()
  {
    Arrays.fill(chars, '\0');
  }

  private final char[] chars;
}
