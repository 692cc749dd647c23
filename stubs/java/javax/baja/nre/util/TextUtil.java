package javax.baja.nre.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Niagara's javax.baja.nre.util.TextUtil: string helpers.
 */
public final class TextUtil
{
  private TextUtil()
  {
  }

  /**
   * Split on the literal separator, keeping empty tokens; "" gives no tokens.
   */
  public static String[] split(String s, char sep)
  {
    if (s.isEmpty())
    {
      return new String[0];
    }
    List<String> tokens = new ArrayList<>();
    int start = 0;
    for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start))
    {
      tokens.add(s.substring(start, i));
      start = i + 1;
    }
    tokens.add(s.substring(start));
    return tokens.toArray(new String[0]);
  }

  /**
   * Split on the literal separator and trim each token.
   */
  public static String[] splitAndTrim(String s, char sep)
  {
    String[] tokens = split(s, sep);
    for (int i = 0; i < tokens.length; i++)
    {
      tokens[i] = tokens[i].trim();
    }
    return tokens;
  }

  /**
   * Replace every literal occurrence of from with to.
   */
  public static String replace(String s, String from, String to)
  {
    return s.replace(from, to);
  }

  /**
   * Lower-case the ASCII letters A-Z only.
   */
  public static String toLowerCase(String s)
  {
    char[] c = s.toCharArray();
    for (int i = 0; i < c.length; i++)
    {
      if (c[i] >= 'A' && c[i] <= 'Z')
      {
        c[i] += 'a' - 'A';
      }
    }
    return new String(c);
  }

  /**
   * s itself if it has at most max chars, else its first max chars.
   */
  public static String truncate(String s, int max)
  {
    return s.length() <= max ? s : s.substring(0, max);
  }

  /**
   * s without one pair of surrounding double quotes; null stays null.
   */
  public static String unquote(String s)
  {
    if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
    {
      return s.substring(1, s.length() - 1);
    }
    return s;
  }
}
