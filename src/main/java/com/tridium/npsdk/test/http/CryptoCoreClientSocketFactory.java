package com.tridium.npsdk.test.http;

import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.nre.security.ISecurityInfoProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Locale;

import javax.baja.nre.security.ClientTlsParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * A socket factory for crypto core socket connections
 */
public class CryptoCoreClientSocketFactory extends SSLSocketFactory
{

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public CryptoCoreClientSocketFactory(ISecurityInfoProvider secInfo, String type) throws Exception
  {
    this.secInfo = secInfo;
    // setType runs before the context is built, so an unknown type fails with an
    // IllegalArgumentException naming it. It also sets protocols before any socket exists.
    setType(type);
    SSLContext context = createSSLContext(type);
    socketFactory = context.getSocketFactory();
  }
  
  ////////////////////////////////////////////////////////////////
  // SSLSocketFactory overrides
  ////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   */
  public Socket createSocket(InetAddress host, int port) throws IOException
  {
  	SSLSocket socket = (SSLSocket) socketFactory.createSocket(host, port);
  	initSocket(socket);
  	return socket;
  }

  /**
   * Unlike the SSLSocket.connect() method, the connect(SocketAddress,int). Socket.connect()
   * does not do an SSL handshake.
   *
   * Note:  the handshake will be started when the socket is
   * used as a communication channel (via the getInputStream()
   * or getOutputStream() methods).  It is also valid for an
   * application to explicitly start the handshake; the
   * "startHandShake()" method can be used
   *
   */
  public synchronized Socket createSocket(InetAddress host, int port, int timeout) throws IOException
  {
    // Connects before initSocket. The protocol and suite settings still take effect because the
    // handshake only starts on first use of the socket streams.
    SSLSocket socket = (SSLSocket) socketFactory.createSocket();
    socket.connect(new InetSocketAddress(host, port), timeout);
    initSocket(socket);
    return socket;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException
  {
  	SSLSocket socket = (SSLSocket) socketFactory.createSocket(host, port, localAddress, localPort);
  	initSocket(socket);
  	return socket;
  }

  /**
   * {@inheritDoc}
   */
  public synchronized Socket createSocket(String host, int port) throws IOException
  {
  	SSLSocket socket = (SSLSocket) socketFactory.createSocket(host, port);
  	initSocket(socket);
  	return socket;
  }

  /**
   * Unlike the SSLSocket.connect() method, the connect(SocketAddress,int). Socket.connect()
   * does not do an SSL handshake.
   *
   * Note:  the handshake will be started when the socket is
   * used as a communication channel (via the getInputStream()
   * or getOutputStream() methods).  It is also valid for an
   * application to explicitly start the handshake; the
   * "startHandShake()" method can be used
   *
   */
  public synchronized Socket createSocket(String host, int port, int timeout) throws IOException
  {
    // Same order as the InetAddress variant: connect first, then configure, then the handshake on
    // first I/O.
    SSLSocket socket = (SSLSocket) socketFactory.createSocket();
    socket.connect(new InetSocketAddress(host, port), timeout);
    initSocket(socket);
    return socket;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException
  {
  	SSLSocket socket = (SSLSocket) socketFactory.createSocket(host, port, localAddress, localPort);
  	initSocket(socket);
  	return socket;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
  {
  	// Layers TLS over an already connected socket. autoClose decides whether closing the TLS
  	// socket also closes s.
  	SSLSocket socket = (SSLSocket) socketFactory.createSocket(s, host, port, autoClose);
  	initSocket(socket);
  	return socket;
  }

  /**
   * Unlike the SSLSocket.connect() method or 
   * the SSLSocketFactory.createSocket(host, port) method, this createSocket() method
   * due to the fact that Socket.connect() doesn't do the handshake.
   * 
   * Note:  the handshake will be started when the socket is
   * used as a communication channel (via the getInputStream()
   * or getOutputStream() methods).  It is also valid for an
   * application to explicitly start the handshake; the
   * "startHandShake()" method can be used
   * 
   * @see java.net.Socket#connect(java.net.SocketAddress)
   */
  @Override
  public synchronized Socket createSocket() throws IOException
  {
  	// The socket is configured while still unconnected, so the settings hold when the caller
  	// connects it.
  	SSLSocket socket = (SSLSocket) socketFactory.createSocket();
  	initSocket(socket);
  	return socket;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getDefaultCipherSuites()
  {
  	return socketFactory.getDefaultCipherSuites();
  }

  /**
   * Returns the supported cipher suites.
   */
  public String[] getSupportedCipherSuites()
  {
  	return socketFactory.getSupportedCipherSuites();
  }
 
  ////////////////////////////////////////////////////////////////
  // Private methods
  ////////////////////////////////////////////////////////////////



  protected static SSLContext createSSLContext(String type) throws Exception
  {
    SSLContext      sslContext;

    // Lower-casing with Locale.ENGLISH keeps the lookup key stable under locales such as Turkish,
    // where "I" would not become "i". For example, "TLSv1" looks up "tlsv1".
    sslContext = SSLContext.getInstance((String)CryptoSupport.TYPES.get(type.toLowerCase(Locale.ENGLISH)));
    sslContext.init(null, new TrustManager[] {new HttpsConnection.AlwaysTrustManager()}, new SecureRandom());

    return sslContext;
  }

  protected void initSocket(SSLSocket socket)
  {
    // Every socket from this factory gets the protocol list of the configured type and the default
    // client cipher suites, whichever createSocket overload made it.
    socket.setEnabledProtocols(protocols);
    socket.setEnabledCipherSuites(ClientTlsParameters.DEFAULT.getTlsCipherSuiteGroup().getEnabledCipherSuites());
  }

  protected void setType(String type)
  {
    if ((CryptoSupport.TYPES.get(type.toLowerCase(Locale.ENGLISH)) == null))
      throw new IllegalArgumentException("invalid protocol type: " + type);

    // Replaces the "tlsv1" list that protocols starts with.
    protocols = (String[])CryptoSupport.TYPE_LISTS.get(type.toLowerCase(Locale.ENGLISH));
  }

  ////////////////////////////////////////////////////////////////
  // attributes
  ////////////////////////////////////////////////////////////////

  protected String[]                     protocols = (String[])CryptoSupport.TYPE_LISTS.get("tlsv1");
  protected final ISecurityInfoProvider  secInfo;

  /**
   * Built once from the context. Every override wraps sockets made by this delegate.
   */
  private final SSLSocketFactory         socketFactory;
}
