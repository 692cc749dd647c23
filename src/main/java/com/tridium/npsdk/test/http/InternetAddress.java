/*
 * Holds a host and port as one value and builds the "host:port" authority string from them. An
 * IPv6 literal is wrapped in brackets so its colons are not read as the port separator. The host
 * is stored in lower case, while the authority keeps the case it was given. Equality is judged on
 * host and port, and the address is resolved only when getAddress is called.
 */
package com.tridium.npsdk.test.http;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.baja.nre.util.TextUtil;

public final
class InternetAddress
{
  public
  InternetAddress(String host, int port)
  {
    // Example: host "fe80::1" with port 80 gives host "[fe80::1]" and authority "[fe80::1]:80". A
    // host that already starts with '[' or ends with ']' is left as it is.
    String authorityHost = host;

    // ensure all IPv6 addresses are bracketed with '[' and ']'
    if( (authorityHost != null) && (authorityHost.indexOf(':') != -1) && (authorityHost.charAt(0) != '[') && (authorityHost.charAt(authorityHost.length()-1) != ']') )
    {
      authorityHost = "[" + authorityHost + "]";
    }

    this.host = authorityHost == null ? null : TextUtil.toLowerCase(authorityHost);
    this.port = port;
    // A port of -1 means no port, so the authority is the bracketed host alone, for example
    // "[fe80::1]".
    this.authority = port == -1 ? authorityHost : authorityHost+":"+port;
  }

  public String getAuthority()
  {
    return authority;
  }

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    return port;
  }

  public InetAddress getAddress() throws UnknownHostException
  {
    // The lookup runs on every call and can go to the name service, so it may block or throw
    // UnknownHostException.
    return InetAddress.getByName(host);
  }

  public boolean isNull()
  {
    // A null host is the "no address" state: two such instances are equal whatever their ports
    // are, and they hash to 0.
    return host == null;
  }

  @Override
  public int hashCode()
  {
    // equals() compares the lowercased host, so hash case-insensitively as well
    return host == null ? 0 : TextUtil.toLowerCase(authority).hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if( obj instanceof InternetAddress )
    {
      InternetAddress x = (InternetAddress)obj;

      if( host == null )
      {
        return x.host == null;
      }

      if( x.host == null )
        return false;

      if( port != x.port )
        return false;

      return host.equals(x.host);
    }
    else
      return false;
  }

  private final String authority;
  private final String host;
  private final int    port;
}
