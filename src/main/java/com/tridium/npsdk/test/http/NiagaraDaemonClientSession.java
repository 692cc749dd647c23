package com.tridium.npsdk.test.http;

import com.tridium.npsdk.test.http.message.ChangePasswordMessage;
import com.tridium.npsdk.test.http.message.DaemonMessage;
import com.tridium.npsdk.test.http.message.EncryptableDaemonMessage;
import com.tridium.npsdk.test.http.message.GetOutputMessage;
import com.tridium.npsdk.test.http.message.InitializeSharedSecretKeyMessage;
import com.tridium.npsdk.test.http.message.XmlResponseMessage;
import com.tridium.nre.security.EncryptionAlgorithmBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import javax.baja.nre.security.SharedSecretKey;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * A client session with the Niagara daemon: it authenticates (Basic or SCRAM, on the
 * connection of the request that was refused), then keeps the session cookie and the
 * CSRF token (response header Niagara-CSRF-Token, sent back as the csrfToken query
 * parameter) for the requests that follow.
 */
public class NiagaraDaemonClientSession
{
  ////////////////////////////////////////////////////////////////
  // construction
  ////////////////////////////////////////////////////////////////

  /**
   * A session with the daemon at host:port (HTTPS if secure) as user; no I/O until the
   * first request. The system passphrase is the tests' business, not the session's.
   */
  public NiagaraDaemonClientSession(String host, int port, String user, String password,
                                    String systemPassphrase, boolean secure)
  {
    this.host = host;
    this.port = port;
    this.user = user;
    this.password = password;
    this.secure = secure;
  }

  ////////////////////////////////////////////////////////////////
  // Request settings
  ////////////////////////////////////////////////////////////////

  /**
   * Set the method of the next requests.
   */
  public void setMethod(String method)
  {
    this.method = method;
  }

  /**
   * Set the URI of the next requests ('/' added in front if missing).
   */
  public void setURI(String uri)
  {
    this.uri = absolute(uri);
  }

  /**
   * Set the User-Agent (null: none is sent).
   */
  public void setUserAgent(String userAgent)
  {
    this.userAgent = userAgent;
  }

  /**
   * The User-Agent sent.
   */
  public String getUserAgent()
  {
    return userAgent;
  }

  /**
   * Set the socket read timeout in ms (0: none).
   */
  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }

  /**
   * The socket read timeout in ms.
   */
  public int getTimeout()
  {
    return timeout;
  }

  /**
   * The authenticator of the last authentication, or null.
   */
  public DaemonAuthenticator getAuthenticator()
  {
    return auth;
  }

  /**
   * Append the session's CSRF token to uri as the csrfToken query parameter
   * (unchanged if the daemon has sent no token yet).
   */
  public String appendSessionCSRFToken(String uri)
  {
    if (csrfToken == null)
    {
      return uri;
    }
    return uri + (uri.indexOf('?') < 0 ? '?' : '&') + CSRF_PARAMETER + "=" + HttpUtil.encodeUrl(csrfToken);
  }

  /**
   * The status code of the last sendMessage.
   */
  public int getLastMessageSc()
  {
    return lastMessageSc;
  }

  ////////////////////////////////////////////////////////////////
  // Requests
  ////////////////////////////////////////////////////////////////

  /**
   * Send the current method and URI; return the connection with the final response
   * (after authentication), whatever its status.
   */
  public HttpConnection connect() throws IOException
  {
    return send(method, uri, -1, null);
  }

  /**
   * Send the current method and URI with a body of contentLength bytes from body.
   */
  public HttpConnection connect(long contentLength, InputStream body) throws IOException
  {
    return send(method, uri, contentLength, body);
  }

  /**
   * Send a request and authenticate on its connection if the daemon asks to.
   */
  private synchronized HttpConnection send(String method, String uri, long contentLength, InputStream body)
    throws IOException
  {
    if (conn != null)
    {
      conn.close();
    }
    HttpConnection c = secure ? new HttpsConnection(host, port, uri) : new HttpConnection(host, port, uri);
    conn = c;
    c.setRequestMethod(method);
    if (userAgent != null)
    {
      c.setRequestHeader("User-Agent", userAgent);
    }
    if (cookie != null)
    {
      c.setRequestHeader("Cookie", cookie);
    }
    if (auth != null && auth.canReuseAuthorizationHeader() && auth.finalAuthorizationSet())
    {
      auth.setAuthorization(c, uri, null);
    }
    c.timeout = timeout;
    int sc = body == null ? c.connect(timeout) : c.connect(contentLength, body);

    if (sc == 401 && c.getResponseHeader("WWW-Authenticate") != null)
    {
      auth = DaemonAuthenticator.make(auth, host, port, c);
      auth.setCredentials(user, password);
      while (sc == 401 && !auth.finalAuthorizationSet())
      {
        c.readContent();
        if (!auth.setAuthorization(c, uri) || auth.getAuthenticationFailureMessage() != null)
        {
          break;
        }
        sc = c.newRequest(uri);
      }
      if (auth.getAuthenticationFailureMessage() != null)
      {
        System.out.println("Authentication failed: " + auth.getAuthenticationFailureMessage());
      }
      if (sc != 401 && auth.keyExchangeEnabled())
      {
        byte[] key = auth.extractSessionKey();
        if (key != null)
        {
          sessionKey = key;
          cipher = auth.getEncryptionAlgorithmBundle();
        }
      }
    }

    String setCookie = c.getResponseHeader("Set-Cookie");
    if (setCookie != null)
    {
      int semi = setCookie.indexOf(';');
      cookie = (semi < 0 ? setCookie : setCookie.substring(0, semi)).trim();
    }
    String token = c.getResponseHeader(CSRF_HEADER);
    if (token != null)
    {
      csrfToken = token;
    }
    return c;
  }

  /**
   * Send the current method to uri, read and discard the response and record its status.
   */
  public void sendMessage(String uri) throws Exception
  {
    HttpConnection c = send(method, absolute(uri), -1, null);
    lastMessageSc = c.getStatusCode();
    readFully(c);
    c.close();
  }

  /**
   * Send a message: its string (with the CSRF token for state changes, a shared key
   * generated first if it needs one), its method and body. An XmlResponseMessage gets
   * the parsed response (or the parse error); the parsed response is also returned
   * (null if the body is no XML).
   */
  public XElem sendMessage(DaemonMessage msg) throws Exception
  {
    if (msg instanceof EncryptableDaemonMessage && ((EncryptableDaemonMessage)msg).requiresSharedKey())
    {
      ((EncryptableDaemonMessage)msg).setSharedKey(generateSharedSecretKey("npsdk" + (++keyCount)));
    }
    String msgUri = absolute(msg.getMessageString());
    if (msg.isStateChangeMessage())
    {
      msgUri = appendSessionCSRFToken(msgUri);
    }

    HttpConnection c;
    if ("POST".equals(msg.getMethod()) || "PUT".equals(msg.getMethod()))
    {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      msg.write(body);
      c = send(msg.getMethod(), msgUri, body.size(), new ByteArrayInputStream(body.toByteArray()));
    }
    else
    {
      c = send(msg.getMethod(), msgUri, -1, null);
    }
    lastMessageSc = c.getStatusCode();

    XElem response = null;
    try
    {
      response = XParser.make(c.getInputStream()).parse();
      if (msg instanceof XmlResponseMessage)
      {
        ((XmlResponseMessage)msg).setResponse(response);
      }
    }
    catch (Exception e)
    {
      if (msg instanceof XmlResponseMessage)
      {
        ((XmlResponseMessage)msg).setErrorMessage(e.toString());
      }
    }
    finally
    {
      readFully(c);
      c.close();
    }

    if ((msg.getConnectionFlags() & FLAG_CREDENTIALS_CHANGED) != 0)
    {
      if (lastMessageSc == 200 && msg instanceof ChangePasswordMessage)
      {
        password = ((ChangePasswordMessage)msg).getNewPassword();
      }
      disconnect(true);
    }
    return response;
  }

  /**
   * Drain the rest of a response body, ignoring any failure.
   */
  public static void readFully(HttpConnection conn)
  {
    try
    {
      conn.readContent();
    }
    catch (Exception e)
    {
      // nothing more to read
    }
  }

  /**
   * Close the current connection and, if forget is true, drop the cookie, the CSRF token,
   * the authenticator and the exchanged session key, so the next request authenticates anew.
   */
  public synchronized void disconnect(boolean forget)
  {
    close();
    if (forget)
    {
      cookie = null;
      csrfToken = null;
      auth = null;
      sessionKey = null;
      cipher = null;
    }
  }

  /**
   * Close the current connection; the session stays usable.
   */
  public void close()
  {
    HttpConnection c = conn;
    if (c != null)
    {
      c.close();
    }
  }

  ////////////////////////////////////////////////////////////////
  // Shared secret keys
  ////////////////////////////////////////////////////////////////

  /**
   * Derive a shared secret key from the session key exchanged at authentication (SCRAM with
   * SRP-6 key exchange) and register it with the daemon (InitializeSharedSecretKeyMessage).
   * Throws if no session key was exchanged or the daemon does not accept the key.
   */
  public SharedSecretKey generateSharedSecretKey(String name) throws Exception
  {
    if (sessionKey == null || cipher == null)
    {
      throw new IllegalStateException("Cannot generate shared secret key '" + name
        + "': no session key was exchanged with the daemon at authentication");
    }
    SharedSecretKey key = new SharedSecretKey(name, sessionKey, cipher);
    sendMessage(new InitializeSharedSecretKeyMessage(key));
    if (lastMessageSc != 200)
    {
      key.close();
      throw new HttpException(200, lastMessageSc);
    }
    return key;
  }

  ////////////////////////////////////////////////////////////////
  // WebSocket output
  ////////////////////////////////////////////////////////////////

  /**
   * Request an upgrade token for the output message, then open the WebSocket (ws or wss,
   * the token in the query parameter "token", the session cookie, the User-Agent) and return
   * its text as a stream. A read waiting longer than readTimeoutMs throws
   * InterruptedIOException; after close() reads return -1; after the server closes, the
   * remaining text, then -1. Returns null if a step fails.
   */
  public InputStream getWebSocketInputStream(GetOutputMessage msg, int timeoutMs, int readTimeoutMs) throws Exception
  {
    String path = absolute(msg.getMessageString());
    String token;
    String ua = userAgent;
    try
    {
      if (!includeUserAgentInWebSocketTokenRequest)
      {
        userAgent = null;
      }
      HttpConnection c = send("GET", path, -1, null);
      try
      {
        if (c.getStatusCode() != 200)
        {
          return webSocketFailed("token request " + path + " answered " + c.getStatusCode() + " " + c.getStatusMessage());
        }
        token = XParser.make(c.getInputStream()).parse().get("token", null);
      }
      finally
      {
        c.close();
      }
    }
    finally
    {
      userAgent = ua;
    }
    if (manualWebSocketUpgradeRequestToken != null)
    {
      token = manualWebSocketUpgradeRequestToken;
    }
    if (token == null)
    {
      return webSocketFailed("no token in the upgrade request response");
    }

    String wsPath = manualWebSocketUpgradeRequestURI != null ? manualWebSocketUpgradeRequestURI : path;
    URI wsUri = new URI((secure ? "wss://" : "ws://") + new InternetAddress(host, port).getAuthority() + wsPath
      + (wsPath.indexOf('?') < 0 ? '?' : '&') + "token=" + HttpUtil.encodeUrl(token));

    SslContextFactory.Client ssl = new SslContextFactory.Client(true);
    ssl.setEndpointIdentificationAlgorithm(null);
    HttpClient http = new HttpClient(ssl);
    http.setUserAgentField(null);
    WebSocketClient client = new WebSocketClient(http);
    WebSocketInputStream stream = new WebSocketInputStream(client, http, readTimeoutMs);
    try
    {
      http.start();
      client.start();
      ClientUpgradeRequest request = new ClientUpgradeRequest();
      if (includeUserAgentInWebSocketUpgradeRequest && userAgent != null)
      {
        request.setHeader("User-Agent", userAgent);
      }
      if (cookie != null)
      {
        request.setCookies(Collections.singletonList(HttpCookie.parse(cookie).get(0)));
      }
      client.connect(stream, wsUri, request).get(timeoutMs, TimeUnit.MILLISECONDS);
      return stream;
    }
    catch (Exception e)
    {
      stream.close();
      return webSocketFailed("upgrade to " + wsPath + " failed: " + e);
    }
  }

  private static InputStream webSocketFailed(String why)
  {
    if (!expectWebSocketError)
    {
      System.out.println("ERROR: WebSocket " + why);
    }
    return null;
  }

  /**
   * The text frames of a WebSocket as a byte stream (UTF-8).
   */
  private static final class WebSocketInputStream
    extends InputStream
    implements WebSocketListener
  {
    WebSocketInputStream(WebSocketClient client, HttpClient http, int readTimeout)
    {
      this.client = client;
      this.http = http;
      this.readTimeout = readTimeout;
    }

    @Override
    public synchronized int read() throws IOException
    {
      long deadline = System.currentTimeMillis() + readTimeout;
      while (!closed && (chunk == null || pos == chunk.length))
      {
        chunk = frames.poll();
        pos = 0;
        if (chunk != null)
        {
          continue;
        }
        if (ended)
        {
          return -1;
        }
        long wait = deadline - System.currentTimeMillis();
        if (wait <= 0)
        {
          throw new InterruptedIOException("WebSocket read timed out after " + readTimeout + " ms");
        }
        try
        {
          wait(wait);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException("Interrupted");
        }
      }
      return closed ? -1 : chunk[pos++] & 0xff;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
      if (len == 0)
      {
        return 0;
      }
      int first = read();
      if (first < 0)
      {
        return -1;
      }
      b[off] = (byte)first;
      int n = Math.min(len - 1, chunk.length - pos);
      System.arraycopy(chunk, pos, b, off + 1, n);
      pos += n;
      return n + 1;
    }

    @Override
    public void close()
    {
      Session s;
      synchronized (this)
      {
        if (closed)
        {
          return;
        }
        closed = true;
        s = session;
        notifyAll();
      }
      try
      {
        if (s != null)
        {
          s.close();
        }
        client.stop();
        http.stop();
      }
      catch (Exception e)
      {
        // already stopped
      }
    }

    @Override
    public synchronized void onWebSocketConnect(Session session)
    {
      this.session = session;
    }

    @Override
    public synchronized void onWebSocketText(String message)
    {
      frames.add(message.getBytes(StandardCharsets.UTF_8));
      notifyAll();
    }

    @Override
    public synchronized void onWebSocketBinary(byte[] payload, int offset, int len)
    {
      byte[] copy = new byte[len];
      System.arraycopy(payload, offset, copy, 0, len);
      frames.add(copy);
      notifyAll();
    }

    @Override
    public synchronized void onWebSocketClose(int statusCode, String reason)
    {
      ended = true;
      notifyAll();
    }

    @Override
    public synchronized void onWebSocketError(Throwable cause)
    {
      ended = true;
      notifyAll();
    }

    private final WebSocketClient client;
    private final HttpClient http;
    private final int readTimeout;
    private final Queue<byte[]> frames = new ArrayDeque<>();
    private Session session;
    private byte[] chunk;
    private int pos;
    private boolean ended;
    private boolean closed;
  }

  ////////////////////////////////////////////////////////////////
  // Support
  ////////////////////////////////////////////////////////////////

  private static String absolute(String uri)
  {
    return uri.startsWith("/") ? uri : "/" + uri;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  /** WebSocket failures are expected: do not report them. */
  public static volatile boolean expectWebSocketError = false;
  /** Send the User-Agent with the WebSocket token request. */
  public static volatile boolean includeUserAgentInWebSocketTokenRequest = true;
  /** Send the User-Agent with the WebSocket upgrade request. */
  public static volatile boolean includeUserAgentInWebSocketUpgradeRequest = true;
  /** Upgrade with this token instead of the one received (null: the received one). */
  public static volatile String manualWebSocketUpgradeRequestToken = null;
  /** Upgrade at this URI instead of the token request's (null: the same). */
  public static volatile String manualWebSocketUpgradeRequestURI = null;

  /** Response header carrying the CSRF token. */
  static final String CSRF_HEADER = "Niagara-CSRF-Token";
  /** Query parameter carrying the CSRF token back. */
  static final String CSRF_PARAMETER = "csrfToken";
  /** DaemonMessage connection flag: the message changes this session's credentials. */
  private static final int FLAG_CREDENTIALS_CHANGED = 16;

  private final String host;
  private final int port;
  private final String user;
  private String password;
  private final boolean secure;

  private String method = "GET";
  private String uri = "/";
  private String userAgent = "Niagara/4.15.3";
  private int timeout = 60000;

  private volatile HttpConnection conn;
  private DaemonAuthenticator auth;
  private String cookie;
  private String csrfToken;
  private byte[] sessionKey;
  private EncryptionAlgorithmBundle cipher;
  private int keyCount;
  private int lastMessageSc = -1;
}
