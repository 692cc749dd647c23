package com.tridium.npsdk.test.http;

import com.tridium.nre.security.EncryptionAlgorithmBundle;

import java.util.Base64;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Class used to provide different types of HTTP platform authentication
 * between daemons.
 *
 *
 */
public abstract class DaemonAuthenticator
{
  ////////////////////////////////////////////////////////////////
  // construction
  ////////////////////////////////////////////////////////////////


  public static DaemonAuthenticator make(String host, int port, HttpConnection conn)
  {
    // With no prior authenticator, a fresh one is built for any supported scheme.
    return make(null, host, port, conn);
  }

  /**
   * Picks an authenticator from the WWW-Authenticate challenge and returns null when that header
   * is absent. auth is reused when it already matches the scheme; otherwise it is replaced.
   */
  public static DaemonAuthenticator make(DaemonAuthenticator auth,
                                         String host, int port,
                                         HttpConnection conn)
  {
    Properties wwwAuth = DaemonAuthenticator.parseHeader(conn, "WWW-Authenticate");
    if (wwwAuth == null) return null; // auth is not required

    DaemonAuthenticator result = auth;
    // The scheme is the first token without '=', for example "Basic" in "Basic realm=x". It is
    // null when there is no such token, which ends in the exception below.
    String authScheme = wwwAuth.getProperty("0");

    if ("basic".equalsIgnoreCase(authScheme))
    {
      if (!(result instanceof BasicDaemonAuthenticator))
      {
        result = new BasicDaemonAuthenticator();
      }
    }
    else if ("scram-sha512".equalsIgnoreCase(authScheme)
          || "scram-glibc-sha256".equalsIgnoreCase(authScheme)
          || "scram-glibc-sha512".equalsIgnoreCase(authScheme))
    {
      // A reused or new SCRAM authenticator is reset for every challenge.
      if (!(result instanceof ScramDaemonAuthenticator))
      {
        result = new ScramDaemonAuthenticator(authScheme);
      }
      ((ScramDaemonAuthenticator)result).reset();
    }
    else
    {
      // Unknown or missing schemes throw instead of returning null, so null from make always means
      // no authentication was asked for.
      throw new IllegalArgumentException("Unsupported auth scheme: " + authScheme);
    }

    return result;
  }
  

  ////////////////////////////////////////////////////////////////
  // API
  ////////////////////////////////////////////////////////////////

  /**
   * The first request to a particular URI should only be used
   * to request that the response include the information needed
   * (from the WWW-Authenticate header field) to set the special
   * platform authorization header.
   *
   * Success is indicated by a 401 response with the WWW-Authenticate
   * header specified properly.
   */
  public abstract boolean setAuthorization(HttpConnection conn, String uri);

  public abstract boolean setAuthorization(HttpConnection conn, String uri, Properties properties);

  public abstract boolean finalAuthorizationSet();

  /**
   * Indicates whether the computed authorization header can be reused in any subsequent
   * connection (with minimal modification).
   */
  public abstract boolean canReuseAuthorizationHeader();

  /**
   * Return a presentation string indicating the failure.
   * Return null if no failure occurred. 
   */
  public abstract String getAuthenticationFailureMessage();
  
  public boolean hasCredentials()
  {
    // An empty password is accepted; an empty or null username is not.
    return password != null && username != null && !username.isEmpty();
  }
  
  public abstract String getAuthenticationRealmName();
  
  public void setCredentials(String username, String password)
  {
    this.username = username;
    this.password = password;
  }

  protected static String quote(String in)
  {
    // Only the first character is checked, so a value that starts with a quote is returned as it
    // is.
    if (in.isEmpty()) return "\"\"";
    else if (in.charAt(0) == '"') return in;
    else return '"' + in + '"';
  }

  protected static String unquote(String in)
  {
    // Strips at most one quote from each end: "\"x\"" and "x\"" both give "x".
    if (in.isEmpty()) return in;
    StringBuilder result = new StringBuilder(in);
    if (result.charAt(0) == '"')
      result.deleteCharAt(0);
    if (result.charAt(result.length() - 1) == '"')
      result.deleteCharAt(result.length() - 1);
    return result.toString();
  }

  public static Properties parseHeader(HttpConnection conn, String headerName)
  {
    String authHeader = conn.getResponseHeader(headerName);
    if (authHeader == null) return null;
    // Set-Cookie values may also be split at semicolons; every other header is split only at
    // spaces.
    return parseHeader(authHeader, "Set-Cookie".equalsIgnoreCase(headerName));
  }

  /**
   * Convenience method for parsing a header (with or without the
   * header name).
   */
  public static Properties parseHeader(String header, boolean cookies)
  {
    // "Basic realm=\"npsdk\", nonce=abc" gives 0=Basic, realm="\"npsdk\"" with its quotes kept,
    // and nonce=abc. Tokens without '=' are numbered "0", "1", ... in order.
    Properties fields = new Properties();
    int namelessCount = 0;
    String delimiters = " ";
    // A cookie header with no spaces, such as "a=1;b=2", is split at semicolons instead.
    if (cookies && !header.contains(" ")) delimiters = " ;";
    StringTokenizer tok = new StringTokenizer(header, delimiters);
    while (tok.hasMoreTokens())
    {
      String parseMe = tok.nextToken();
      // One trailing comma, or for cookies one semicolon, is dropped so list separators never end
      // up in names or values.
      if (!parseMe.isEmpty() && parseMe.charAt(parseMe.length() - 1) == ',')
        parseMe = parseMe.substring(0, parseMe.length() - 1);
      else if (cookies && !parseMe.isEmpty() && parseMe.charAt(parseMe.length() - 1) == ';')
        parseMe = parseMe.substring(0, parseMe.length() - 1);
      int eqsign = parseMe.indexOf('=');
      if (eqsign < 0)
      {
        fields.setProperty(String.valueOf(namelessCount++), parseMe);
      }
      else
      {
        boolean isBase64 = false;
        // A token ending in '=' may be padded base64 rather than a name with an empty value.
        // "YWI=" decodes and becomes a numbered field, while a token that fails to decode is
        // stored as a name with an empty value.
        if (eqsign == parseMe.length() - 1)
        {
          try
          {
            Base64.getDecoder().decode(parseMe); // possibly a base64 string with padding
            isBase64 = true;
          }
          catch (IllegalArgumentException e)
          {
            // not padded base64
          }
        }
        if (isBase64)
        {
          fields.setProperty(String.valueOf(namelessCount++), parseMe);
        }
        else
        {
          // Splits at the first '=', so any later '=' characters stay in the value.
          fields.setProperty(parseMe.substring(0, eqsign),
                             parseMe.substring(eqsign + 1));
        }
      }
    }
    return fields;
  }

  
  ////////////////////////////////////////////////////////////////
  // Secure connection methods
  ////////////////////////////////////////////////////////////////

  /**
   * Return true if this authenticator has secure key exchange capabilities.
   * You should attempt to make secure connections with this authenticator if this
   * method returns true.
   */
  public boolean supportsSecureKeyExchange()
  {
    // The base class reports no key exchange; subclasses override this.
    return false;
  }
  
  /**
   * Return true if key exchange is enabled for connections which use
   * this authenticator.
   */
  public boolean keyExchangeEnabled()
  {
    return false;
  }

  /**
   * After setAuthorization is called, fetch the session key if it was successfully exchanged.
   */
  protected byte[] extractSessionKey()
  {
    return null;
  }
  
  /**
   * After setAuthorization is called, fetch the proper encryption algorithm bundle if key exchange
   * setup was successful for use in sending encrypted data.
   * @see EncryptionAlgorithmBundle
   */
  protected EncryptionAlgorithmBundle getEncryptionAlgorithmBundle()
  {
    return null;
  }
  
  
  protected String username;
  protected String password;
    
}
