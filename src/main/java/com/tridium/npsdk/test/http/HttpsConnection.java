package com.tridium.npsdk.test.http;

import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.KeyRingFactory;
import com.tridium.nre.security.SecurityInitializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS Connection.
 *
 */
public class HttpsConnection
    extends HttpConnection
{
  ////////////////////////////////////////////////////////////////
  // construction
  ////////////////////////////////////////////////////////////////

  public HttpsConnection(String host, int port, String uri, SocketFactory socketFactory)
  {
    super(host, port, uri);
    initSocketFactory(socketFactory);
  }

  public HttpsConnection(String host, int port, String uri)
  {
    super(host, port, uri);
    initSocketFactory(null);
  }  
  
  private HttpsConnection(String host, int port)
  {
    super(host, port);
    initSocketFactory(null);
  }

  /**
   * A null factory is replaced with the default one. If that fails, the field stays null and
   * getDefaultSocketFactory has already printed the stack trace.
   */
  private void initSocketFactory(SocketFactory socketFactory)
  {
    try
    {
      if (socketFactory == null)
        socketFactory = getDefaultSocketFactory();
    }
    catch (IOException e)
    {
    }

    this.socketFactory = socketFactory;
    
  }

  ////////////////////////////////////////////////////////////////
  // Doing an HTTPS POST
  ////////////////////////////////////////////////////////////////
  
  /**
   * Posts data to a URL with the specified content type. Since this
   * is a primitive method for network I/O, security is often a concern.
   * For an HTTPS post, this method will trust all certificates, so
   * be aware of any potential problems with this. The buffer passed
   * should contain any request data.
   *  
   * @param host host name
   * @param port port number
   * @param uri URI
   * @param contentType the content type as it would appear in an HTTP
   * header; sent as the content-type request header if not null
   * @param buf the bytes for the request body
   * @return the HTTP return code
   * @throws IOException
   */
  public static int post(String host, int port, String uri, String contentType, byte[] buf) throws IOException
  {
    HttpConnection conn = new HttpsConnection(host, port, uri);
    conn.setRequestMethod("POST");
    if (contentType != null)
    {
      conn.setRequestHeader("content-type", contentType);
    }
    // Removes every existing content-length header so exactly one, matching buf, is sent.
    while (conn.getRequestHeader("content-length") != null)
    {
      conn.removeRequestHeader("content-length");
    }
    conn.setRequestHeader("content-length", buf.length);
    int rc = conn.connect(buf.length, new ByteArrayInputStream(buf));
    // The response body is read and discarded. Errors while reading it are ignored, and only the
    // status code is returned.
    try
    {
      conn.readContent();
    }
    catch (Exception e)
    {
    }
    return rc;
  }
  
  ////////////////////////////////////////////////////////////////
  // Socket operations
  ////////////////////////////////////////////////////////////////

  /**
   * Connect socket and set the current uri.
   * 
   * @param contentLength the length of the request body
   * @param stream the request body
   */
  public synchronized int connect(long contentLength, InputStream stream) throws IOException
  {
    if (hostHeader == null)
    {
      // Built once and then reused. Port 443, the HTTPS default, is passed as -1 so it is left out
      // of the authority.
      hostHeader = new InternetAddress(host, port != 443 ? port : -1).getAuthority();
    }

    s = socketFactory.createSocket(InetAddress.getByName(host), port);
    in = new BufferedInputStream(s.getInputStream());
    if (simulateSlowRequestTraffic)
    {
      out = new SlowBufferedOutputStream(s.getOutputStream());
    }
    else
    {
      out = new BufferedOutputStream(s.getOutputStream());
    }
    // Autoflush is off, so request lines stay buffered until the request code flushes them.
    pw = new PrintWriter(out, false);
    // A zero or negative timeout leaves the socket's current read timeout in place.
    if (timeout > 0)
      s.setSoTimeout(timeout);

    return newRequest(startUri, contentLength, stream);
  }

  /**
   * Connect socket and set the current uri.
   *
   * @param timeout the socket read timeout; not applied unless positive
   * @return The HTTP success code.
   *  
   */
  public synchronized int connect(int timeout) throws IOException
  {
    // Same setup as connect(long, InputStream), but newRequest is called without a body.
    if (hostHeader == null)
    {
      hostHeader = new InternetAddress(host, port != 443 ? port : -1).getAuthority();
    }

    s = socketFactory.createSocket(InetAddress.getByName(host), port);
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
    if (timeout > 0)
      s.setSoTimeout(timeout);

    return newRequest(startUri);
  }

  ////////////////////////////////////////////////////////////////
  // Socket factory
  ////////////////////////////////////////////////////////////////

  public static SocketFactory getDefaultSocketFactory() throws IOException
  {
    try
    {
      try
      {
      	// The security provider is set up once and shared by all later factories. A provider
      	// already assigned to secInfProvider skips this setup.
      	if (secInfProvider == null)
      	{
          SecurityInitializer.getInstance();

          // Key ring files live in "npsdkTest_security" under the niagara.user.home system
          // property, and the directory is created on first use.
          File securityBasePath = new File(System.getProperty("niagara.user.home"), "npsdkTest_security");

          if (!securityBasePath.exists() && !securityBasePath.mkdirs())
          {
            throw new SecurityException("Failed to create NPSDK Test Security directory");
          }
          
          KeyRingFactory.getInstance(securityBasePath, ".kr", ".km").getKeyRing();
          secInfProvider = SecurityInitializer.getInstance().getSecurityInfoProvider();
      	}
      }
      catch (Exception e)
      {
        // Any setup failure, including the directory error, becomes a SecurityException, which the
        // outer catch prints and wraps in an IOException.
        throw new SecurityException("Unable to initialize key ring", e);
      }

      // Each call returns a new factory fixed to the "tlsv1" type.
      return new CryptoCoreClientSocketFactory(secInfProvider, "tlsv1");
    }
		catch (Exception e)
		{
			e.printStackTrace();
			throw new IOException(e);
		}
  }

  
  ////////////////////////////////////////////////////////////////
  // Static helpers
  ////////////////////////////////////////////////////////////////
  
  /**
   * A HostnameVerifier that always trusts
   * 
   */
  public static final class TrustingHostnameVerifier
  	implements HostnameVerifier
  {

		@Override
		public boolean verify(String hostname, SSLSession session)
		{
			return true;
		}
	  	
  }
  
  public static final TrustingHostnameVerifier TRUSTING_HOSTNAME_VERIFIER = new TrustingHostnameVerifier();
  
  /**
   * A trust manager that always trusts everything
   * 
   */
  protected static final class AlwaysTrustManager
    implements X509TrustManager
  {
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
    {
    }

    public X509Certificate[] getAcceptedIssuers()
    {
      return null;
    }
  }


  /**
   * Stays null only when creating the default factory failed.
   */
  private SocketFactory socketFactory;

  //////////////////////////////////////////////////////////////////////////
  // Security Info Provider to use
  //////////////////////////////////////////////////////////////////////////
  public static volatile ISecurityInfoProvider secInfProvider = null;
  
}
