/*
 * Builds an HTTP Basic Authorization header from the inherited username and password, and picks up
 * the realm from a parsed WWW-Authenticate header when one is given. The constructor prints a
 * warning banner to stderr and pauses, but only when PlatformUtil reports an npsdk platform. Once
 * a header has been set, finalAuthorizationSet reports true, and the header may be reused on later
 * connections.
 */
package com.tridium.npsdk.test.http;

import com.tridium.nre.platform.PlatformUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.baja.nre.util.TextUtil;

/**
 * HTTP-Basic authentication for daemon-to-daemon communications
 *
 */
public class BasicDaemonAuthenticator
  extends DaemonAuthenticator
{

  protected BasicDaemonAuthenticator()
  {
    // The static flag limits the banner and pause to the first instance in the JVM, and only when
    // WARNING_REQUIRED is true.
    if (!basicWarningPrinted && WARNING_REQUIRED)
    {
      System.err.println();
      System.err.println("*******************************************************************");
      System.err.println("* WARNING: This daemon uses HTTP-Basic platform authentication!   *");
      System.err.println("*                                                                 *");
      System.err.println("* This method of platform authentication is only secure when used *");
      System.err.println("* in combination with HTTPS (TLS) connections.                    *");
      System.err.println("*******************************************************************");
      System.err.println();

      basicWarningPrinted = true;
      try
      {
        // Pauses ten seconds so the warning can be seen; any interruption is ignored.
        Thread.sleep(10000);
      }
      catch (Throwable t)
      {
      }
    }
  }


  public boolean setAuthorization(HttpConnection conn, String uri)
  {
    // parseHeader returns null when the response has no WWW-Authenticate header, and the overload
    // then keeps the current realm.
    Properties fields = parseHeader(conn, "WWW-Authenticate");
    return setAuthorization(conn, uri, fields);
  }

  public boolean setAuthorization(HttpConnection conn, String uri, Properties properties)
  {
    // Without a non-empty username and a non-null password, no header is set and false is
    // returned.
    if (!hasCredentials()) return false;

    String newRealm;

    // grab the authentication realm name, if present
    if (properties != null)
    {
      newRealm = properties.getProperty("realm");
      newRealm = TextUtil.unquote(newRealm);
      // A missing realm field keeps the previously stored realm.
      realm = (newRealm == null) ? realm : newRealm;
    }

    StringBuilder response = new StringBuilder();
    // The value is user:password, encoded as UTF-8 bytes and then Base64, after the "Basic "
    // prefix.
    String userPass = username + ":" + password;
    response.append("Basic ")
            .append(Base64.getEncoder().encodeToString (userPass.getBytes(StandardCharsets.UTF_8)));
    conn.setRequestHeader("Authorization", response.toString());
    // Basic needs only one round, so the header is final as soon as it is set.
    finalAuthorizationSet = true;
    return true;
  }

  public boolean finalAuthorizationSet()
  {
    return finalAuthorizationSet;
  }

  public String getAuthenticationFailureMessage()
  {
    return null;
  }

  public boolean canReuseAuthorizationHeader()
  {
    return true;
  }

  public String getAuthenticationRealmName()
  {
    return realm;
  }

  
  private static final boolean WARNING_REQUIRED = PlatformUtil.isNpsdkPlatform();
  private static boolean basicWarningPrinted = false;
  
  private boolean finalAuthorizationSet;
  private String realm;

}
