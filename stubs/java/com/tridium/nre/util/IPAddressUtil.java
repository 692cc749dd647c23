package com.tridium.nre.util;

/**
 * Stand-in for Niagara's IPAddressUtil (a proprietary NRE class): checks IP
 * address literals without any name lookup.
 */
public final class IPAddressUtil
{
  private IPAddressUtil()
  {
  }

  /**
   * True for a dotted-quad IPv4 literal, each part 0 to 255.
   */
  public static boolean isIpv4Address(String s)
  {
    return s != null && s.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
  }

  /**
   * True for an IPv6 literal (RFC 4291 text form: eight groups, "::"
   * compression, optional trailing IPv4 part).
   */
  public static boolean isIpv6Address(String s)
  {
    if (s == null || s.indexOf("::") != s.lastIndexOf("::"))
    {
      return false;
    }
    int groups = 0;
    String[] halves = s.split("::", -1);
    for (int h = 0; h < halves.length; h++)
    {
      if (halves[h].isEmpty())
      {
        continue;
      }
      String[] tokens = halves[h].split(":", -1);
      for (int i = 0; i < tokens.length; i++)
      {
        boolean last = h == halves.length - 1 && i == tokens.length - 1;
        if (last && isIpv4Address(tokens[i]))
        {
          groups += 2;
        }
        else if (tokens[i].matches("[0-9A-Fa-f]{1,4}"))
        {
          groups++;
        }
        else
        {
          return false;
        }
      }
    }
    return halves.length == 2 ? groups < 8 : groups == 8;
  }
}
