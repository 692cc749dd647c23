package com.tridium.npsdk.test.http;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding helpers for request URIs and query values.
 */
public final class HttpUtil
{
  private HttpUtil()
  {
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Percent-encode the UTF-8 bytes of s, leaving only the unreserved characters
   * (A-Z a-z 0-9 - . _ ~) and '/' as they are; a space becomes %20.
   */
  public static String encodeUrl(String s)
  {
    StringBuilder buf = new StringBuilder();
    for (byte b : s.getBytes(StandardCharsets.UTF_8))
    {
      int c = b & 0xff;
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
          || c == '-' || c == '.' || c == '_' || c == '~' || c == '/')
      {
        buf.append((char)c);
      }
      else
      {
        buf.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
      }
    }
    return buf.toString();
  }

  /**
   * Decode %XX escapes (as UTF-8) and '+' (as a space); a malformed escape is kept as it is.
   */
  public static String decodeUrl(String s)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '+')
      {
        out.write(' ');
      }
      else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0)
      {
        out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
        i += 2;
      }
      else
      {
        byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
        if (Character.isHighSurrogate(c) && i + 1 < s.length())
        {
          b = s.substring(i, ++i + 1).getBytes(StandardCharsets.UTF_8);
        }
        out.write(b, 0, b.length);
      }
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  private static int hex(char c)
  {
    return Character.digit(c, 16);
  }

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();
}
