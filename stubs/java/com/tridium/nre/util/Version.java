package com.tridium.nre.util;

/**
 * Stand-in for Niagara's Version (a proprietary NRE class): a dotted version
 * such as 4.9.0.78, compared numerically part by part.
 */
public class Version
  implements Comparable<Version>
{
  /**
   * Version of the dotted text; a part that does not start with a digit
   * counts as 0.
   */
  public Version(String s)
  {
    text = s;
    String[] tokens = s.split("\\.");
    parts = new int[tokens.length];
    for (int i = 0; i < tokens.length; i++)
    {
      int end = 0;
      while (end < tokens[i].length() && end < 9 && Character.isDigit(tokens[i].charAt(end)))
      {
        end++;
      }
      parts[i] = end == 0 ? 0 : Integer.parseInt(tokens[i].substring(0, end));
    }
  }

  /**
   * Compare part by part; missing parts are 0 (4.10 is greater than 4.9.0.78).
   */
  @Override
  public int compareTo(Version o)
  {
    for (int i = 0; i < Math.max(parts.length, o.parts.length); i++)
    {
      int a = i < parts.length ? parts[i] : 0;
      int b = i < o.parts.length ? o.parts[i] : 0;
      if (a != b)
      {
        return Integer.compare(a, b);
      }
    }
    return 0;
  }

  /**
   * The version text.
   */
  @Override
  public String toString()
  {
    return text;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final String text;
  private final int[] parts;
}
