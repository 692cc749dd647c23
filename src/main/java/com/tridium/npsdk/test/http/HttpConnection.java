package com.tridium.npsdk.test.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * HTTP/1.1 connection over a plain socket. One connection carries a series of requests
 * (keep-alive): connect() opens the socket and sends the first request, newRequest()
 * sends the next one on the same socket once the previous body has been read.
 */
public class HttpConnection
{
  ////////////////////////////////////////////////////////////////
  // construction
  ////////////////////////////////////////////////////////////////

  /**
   * A connection to host:port whose first request is for uri.
   */
  public HttpConnection(String host, int port, String uri)
  {
    this(host, port);
    this.startUri = uri;
  }

  protected HttpConnection(String host, int port)
  {
    this.host = host;
    this.port = port;
    // The slow flag is copied when the connection is built, so changing the static flag later
    // affects only new connections.
    this.simulateSlowRequestTraffic = simulateSlowPostPutTraffic;
  }

  ////////////////////////////////////////////////////////////////
  // Request
  ////////////////////////////////////////////////////////////////

  /**
   * Set the request method (GET by default).
   */
  public void setRequestMethod(String method)
  {
    this.method = method;
  }

  /**
   * Set a request header: replace the first value of that name (case-insensitive), or add it.
   */
  public void setRequestHeader(String name, String value)
  {
    for (String[] h : requestHeaders)
    {
      if (h[0].equalsIgnoreCase(name))
      {
        h[1] = value;
        return;
      }
    }
    requestHeaders.add(new String[] { name, value });
  }

  /**
   * Set a request header to a number.
   */
  public void setRequestHeader(String name, long value)
  {
    setRequestHeader(name, String.valueOf(value));
  }

  /**
   * The first value of a request header (case-insensitive), or null.
   */
  public String getRequestHeader(String name)
  {
    for (String[] h : requestHeaders)
    {
      if (h[0].equalsIgnoreCase(name))
      {
        return h[1];
      }
    }
    return null;
  }

  /**
   * Remove the first value of a request header (case-insensitive).
   */
  public void removeRequestHeader(String name)
  {
    for (int i = 0; i < requestHeaders.size(); i++)
    {
      if (requestHeaders.get(i)[0].equalsIgnoreCase(name))
      {
        requestHeaders.remove(i);
        return;
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Socket operations
  ////////////////////////////////////////////////////////////////

  /**
   * Open the socket and send the first request with a body of contentLength bytes
   * read from body; return the status code.
   */
  public synchronized int connect(long contentLength, InputStream body) throws IOException
  {
    open(timeout);
    return newRequest(startUri, contentLength, body);
  }

  /**
   * Open the socket (read timeout in ms if positive) and send the first request;
   * return the status code.
   */
  public synchronized int connect(int timeout) throws IOException
  {
    open(timeout);
    return newRequest(startUri);
  }

  /**
   * Open the socket and send the first request; return the status code.
   */
  public int connect() throws IOException
  {
    return connect(timeout);
  }

  private void open(int timeout) throws IOException
  {
    if (hostHeader == null)
    {
      // Port 80 is left out of the Host value. The value is built once and reused for every later
      // request on this connection.
      hostHeader = new InternetAddress(host, port != 80 ? port : -1).getAuthority();
    }

    s = new Socket(host, port);
    in = new BufferedInputStream(s.getInputStream());
    if (simulateSlowRequestTraffic)
    {
      out = new SlowBufferedOutputStream(s.getOutputStream());
    }
    else
    {
      out = new BufferedOutputStream(s.getOutputStream());
    }
    pw = new PrintWriter(out, false);
    // With a timeout of 0 or less, the socket keeps its default, and reads block with no limit.
    if (timeout > 0)
    {
      s.setSoTimeout(timeout);
    }
  }

  /**
   * Send a request without a body on the open socket; return the status code.
   */
  protected int newRequest(String uri) throws IOException
  {
    return newRequest(uri, -1, null);
  }

  /**
   * Send a request on the open socket, with a body of contentLength bytes from body
   * (none if body is null), and read the status line and headers; return the status code.
   * 4xx and 5xx are returned, not thrown. A failure while the body is written is thrown
   * as an IOException whose message is the cause's toString().
   */
  protected int newRequest(String uri, long contentLength, InputStream body) throws IOException
  {
    if (echoRequest)
    {
      // This locks the class, which is the same monitor printHelper uses, so the progress line
      // count and the request echo do not interleave.
      synchronized (HttpConnection.class)
      {
        if (charsPrinted > 0)
        {
          System.out.println();
        }
        charsPrinted = 0;
        System.out.println(method + " " + uri);
      }
    }
    // Clear the previous response first, so a failed request leaves no stale status or headers.
    // Setting content to null makes getInputStream build a stream for this response.
    statusCode = -1;
    statusMessage = null;
    responseHeaders.clear();
    content = null;

    StringBuilder head = new StringBuilder();
    head.append(method).append(' ').append(uri).append(" HTTP/1.1\r\n");
    head.append("Host: ").append(hostHeader).append("\r\n");
    for (String[] h : requestHeaders)
    {
      head.append(h[0]).append(": ").append(h[1]).append("\r\n");
    }
    // A Content-Length set by the caller always wins. A POST or PUT with no body still sends
    // Content-Length: 0.
    if (getRequestHeader("Content-Length") == null)
    {
      if (body != null)
      {
        head.append("Content-Length: ").append(contentLength).append("\r\n");
      }
      else if ("POST".equals(method) || "PUT".equals(method))
      {
        head.append("Content-Length: 0\r\n");
      }
    }
    head.append("\r\n");
    try
    {
      out.write(head.toString().getBytes(StandardCharsets.UTF_8));
      // The head is flushed before any body byte is read from the caller's stream.
      out.flush();
      if (body != null)
      {
        writeBody(contentLength, body);
      }
      readResponseHead();
    }
    catch (IOException e)
    {
      // a failed upload reaches the caller wrapped once, as the simulations expect
      throw body == null ? e : new IOException(e);
    }
    return statusCode;
  }

  /**
   * Write contentLength body bytes: the simulations pad the body (huge) or stop it early
   * (slow EOF); a body that does not fill contentLength is an error.
   */
  private void writeBody(long contentLength, InputStream body) throws IOException
  {
    // The slow EOF simulation stops at a quarter of the length. For example, 1000 stops at 250,
    // and the length check below then throws.
    long limit = simulateSlowRequestTraffic && simulateSlowPostPutEOF ? contentLength / 4 : contentLength;
    byte[] buf = new byte[8192];
    long written = 0;
    boolean eof = false;
    while (written < limit)
    {
      int max = (int)Math.min(buf.length, limit - written);
      // Once the body stream has ended, it is not read again.
      int n = eof ? -1 : body.read(buf, 0, max);
      if (n < 0)
      {
        eof = true;
        // The huge simulation pads with zero bytes up to the limit. For example, a 100-byte body
        // with contentLength 10000 sends 9900 zeros.
        if (!simulateHugePostPutTraffic)
        {
          break;
        }
        n = max;
        Arrays.fill(buf, 0, n, (byte)0);
      }
      out.write(buf, 0, n);
      written += n;
    }
    out.flush();
    // This is checked after the flush, so the bytes already written have been sent before the
    // error is thrown.
    if (written != contentLength)
    {
      throw new IOException("HTTP Request Content-Length header does not equal bytes written ("
        + written + " of " + contentLength + ")");
    }
  }

  /**
   * Read the status line and the header fields (skipping 1xx interim responses).
   */
  private void readResponseHead() throws IOException
  {
    // 1xx interim responses, such as 100 Continue, are skipped. Their headers are cleared, so only
    // the final response's headers remain.
    do
    {
      String line = readLine();
      if (line == null)
      {
        throw new IOException("Connection closed by " + hostHeader + " before a response");
      }
      int sp1 = line.indexOf(' ');
      // For "HTTP/1.1 200 OK" the code lies between the two spaces. For "HTTP/1.1 204" sp2 is -1,
      // the code runs to the end of the line, and the message is "".
      int sp2 = line.indexOf(' ', sp1 + 1);
      try
      {
        statusCode = Integer.parseInt(line.substring(sp1 + 1, sp2 < 0 ? line.length() : sp2).trim());
      }
      catch (RuntimeException e)
      {
        throw new IOException("Bad HTTP status line: " + line);
      }
      statusMessage = sp2 < 0 ? "" : line.substring(sp2 + 1);
      responseHeaders.clear();
      // End of stream also ends the header section.
      while ((line = readLine()) != null && !line.isEmpty())
      {
        int colon = line.indexOf(':');
        // Lines with no colon, or with an empty name, are dropped.
        if (colon > 0)
        {
          responseHeaders.add(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
        }
      }
    }
    while (statusCode >= 100 && statusCode < 200);
  }

  /**
   * Read a header line ending in LF (CR stripped), null at end of stream.
   */
  private String readLine() throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    // ISO-8859-1 maps each byte to one char, so every header byte survives unchanged.
    while ((c = in.read()) != '\n')
    {
      if (c < 0)
      {
        // An unterminated last line is still returned; null means nothing at all was read.
        return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
      }
      if (c != '\r')
      {
        line.write(c);
      }
    }
    return line.toString(StandardCharsets.ISO_8859_1);
  }

  /**
   * Read the rest of the response body; return it.
   */
  public Object readContent() throws IOException
  {
    return getInputStream().readAllBytes();
  }

  ////////////////////////////////////////////////////////////////
  // Response
  ////////////////////////////////////////////////////////////////

  /**
   * The response status code.
   */
  public int getStatusCode()
  {
    return statusCode;
  }

  /**
   * The response reason phrase.
   */
  public String getStatusMessage()
  {
    return statusMessage;
  }

  /**
   * The first value of a response header (case-insensitive), or null.
   */
  public String getResponseHeader(String name)
  {
    for (String[] h : responseHeaders)
    {
      if (h[0].equalsIgnoreCase(name))
      {
        return h[1];
      }
    }
    return null;
  }

  /**
   * A response header as an int, -1 if absent or not a number.
   */
  public int getResponseHeaderInt(String name)
  {
    String value = getResponseHeader(name);
    try
    {
      return value == null ? -1 : Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }

  /**
   * The names of the response headers.
   */
  public Enumeration<String> getResponseHeaderNames()
  {
    Set<String> names = new LinkedHashSet<>();
    for (String[] h : responseHeaders)
    {
      names.add(h[0]);
    }
    return Collections.enumeration(names);
  }

  /**
   * The response media type without parameters, or null.
   */
  public String getContentType()
  {
    String type = getResponseHeader("Content-Type");
    if (type == null)
    {
      return null;
    }
    int semi = type.indexOf(';');
    return (semi < 0 ? type : type.substring(0, semi)).trim();
  }

  /**
   * The response body: chunked, Content-Length bytes, none (HEAD, 204, 304), or up to the
   * end of the stream. Closing it leaves the connection open.
   */
  public InputStream getInputStream() throws IOException
  {
    // The stream is cached, so repeated calls share one stream and its read position.
    if (content == null)
    {
      String te = getResponseHeader("Transfer-Encoding");
      // HEAD, 204 and 304 have no body whatever the headers say. Chunked is checked before
      // Content-Length, so it wins when both are present.
      if ("HEAD".equals(method) || statusCode == 204 || statusCode == 304)
      {
        content = new HttpInputStream(in, 0);
      }
      else if (te != null && te.toLowerCase().contains("chunked"))
      {
        content = new HttpInputStream(in, true);
      }
      else if (getResponseHeader("Content-Length") != null)
      {
        content = new HttpInputStream(in, getResponseHeaderInt("Content-Length"));
      }
      else
      {
        content = new HttpInputStream(in, false);
      }
    }
    return content;
  }

  /**
   * Throw unless the status is 200.
   */
  public void checkOk() throws HttpException
  {
    checkStatus(200);
  }

  /**
   * Throw an HttpException ("sc: reason (expected x: reason)") unless the status is expected.
   */
  public void checkStatus(int expected) throws HttpException
  {
    if (statusCode != expected)
    {
      throw new HttpException(expected, statusCode);
    }
  }

  /**
   * Close the socket; the response status and headers stay readable.
   */
  public void close()
  {
    try
    {
      // s stays null until connect() has been called.
      if (s != null)
      {
        s.close();
      }
    }
    catch (IOException e)
    {
      // already closed
    }
  }

  ////////////////////////////////////////////////////////////////
  // Console output
  ////////////////////////////////////////////////////////////////

  /**
   * Print a progress character, wrapping the line after 80.
   */
  public static synchronized void printHelper(char c)
  {
    System.out.print(c);
    if (++charsPrinted >= 80)
    {
      System.out.println();
      charsPrinted = 0;
    }
  }

  ////////////////////////////////////////////////////////////////
  // Simulation failure texts
  ////////////////////////////////////////////////////////////////

  /**
   * Messages of a socket write or read failure after the server gave up on a request,
   * as newRequest throws them (the cause's toString()).
   */
  private static Set<String> socketFailureMessages()
  {
    Set<String> set = new LinkedHashSet<>();
    // newRequest wraps a body write failure as new IOException(cause). That message is the cause's
    // toString(), which is "class name: text", so each text is listed under each exception class.
    String[] causes = {
      "Broken pipe", "Broken pipe (Write failed)", "Connection reset", "Connection reset by peer",
      "Connection reset by peer (Write failed)", "Connection reset by peer: socket write error",
      "Software caused connection abort: socket write error", "Socket closed", "Socket is closed",
      "An established connection was aborted by the software in your host machine",
      "An existing connection was forcibly closed by the remote host" };
    for (String c : causes)
    {
      set.add("java.net.SocketException: " + c);
      set.add("javax.net.ssl.SSLException: " + c);
      set.add("javax.net.ssl.SSLProtocolException: " + c);
    }
    return Collections.unmodifiableSet(set);
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  /** Print each request line to System.out. */
  public static volatile boolean echoRequest = true;
  /** Progress characters on the current console line. */
  public static int charsPrinted;

  /** Send Content-Length bytes padded after the body stream ends (oversized POST/PUT). */
  public static volatile boolean simulateHugePostPutTraffic;
  /** Send request bodies at slowPostPutTrafficBytesPerSecond. */
  public static volatile boolean simulateSlowPostPutTraffic;
  /** With slow traffic, stop the body early (after a quarter of Content-Length). */
  public static volatile boolean simulateSlowPostPutEOF;
  /** Body rate of the slow simulation. */
  public static volatile double slowPostPutTrafficBytesPerSecond = 1;

  /** Exception messages accepted when an oversized request is refused. */
  public static final Set<String> expectedExceptionMessagesWhenTooLarge = socketFailureMessages();
  /** Exception messages accepted when a slow request is refused. */
  public static final Set<String> expectedExceptionMessagesWhenLowBitRate = socketFailureMessages();

  protected Socket s;
  protected InputStream in;
  protected OutputStream out;
  protected PrintWriter pw;
  /**
   * This is 0 unless set, so connect() sets no read timeout.
   */
  protected int timeout;
  protected String host;
  protected int port;
  protected String hostHeader;
  protected String startUri;
  protected boolean simulateSlowRequestTraffic;

  private String method = "GET";
  private final List<String[]> requestHeaders = new ArrayList<>();
  private final List<String[]> responseHeaders = new ArrayList<>();
  private int statusCode = -1;
  private String statusMessage;
  private InputStream content;
}
