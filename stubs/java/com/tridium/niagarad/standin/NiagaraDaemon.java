package com.tridium.niagarad.standin;

import com.tridium.niagarad.http.WebServer;
import com.tridium.nre.platform.IPlatformProvider;
import com.tridium.nre.platform.NativePlatformProviderNpsdk;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Stand-in for the Niagara platform daemon (niagarad, a proprietary host program), enough
 * for NiagaraDaemonServletTestRunner's start-up sequence and the plain servlets: a Jetty 9.4
 * server on 127.0.0.1 with an HTTP port and an HTTPS port (self-signed certificate made at
 * start), the request-header limit (431), the User-Agent gate (403), Basic or
 * SCRAM-GLIBC-SHA512 (keyExchange=none) authentication, a session cookie and a CSRF token, and
 * the servlets check, /, servlet, platformInfo, auth, systempw, applist, time (read-only) and
 * stopdaemon; anything else is 404. platformInfo's host id, CPU, file system and read-only
 * values come from the provider stand-in NativePlatformProviderNpsdk, as a daemon reads them
 * from its platform provider. No key exchange, shared keys, stations or files.
 * Started by bin/niagarad:
 *   niagarad &lt;httpPort&gt; &lt;httpsPort&gt; &lt;user&gt; &lt;password&gt; &lt;passphrase&gt; [basic|scram]
 */
public final class NiagaraDaemon
  extends AbstractHandler
{
  /**
   * Start the daemon and serve until /stopdaemon. The passphrase is accepted and
   * never checked: without shared keys no request can carry it.
   */
  public static void main(String[] args)
    throws Exception
  {
    if (args.length < 5)
    {
      System.err.println("usage: niagarad <httpPort> <httpsPort> <user> <password> <passphrase> [basic|scram]");
      System.exit(1);
    }
    int httpPort = Integer.parseInt(args[0]);
    int httpsPort = Integer.parseInt(args[1]);
    boolean scram = args.length > 5 && "scram".equalsIgnoreCase(args[5]);
    Server server = new Server();
    HttpConfiguration config = new HttpConfiguration();
    config.setRequestHeaderSize(WebServer.getJettyMaxHttpRequestHeaderSize());
    config.setSendServerVersion(false);
    ServerConnector http = new ServerConnector(server, new HttpConnectionFactory(config));
    http.setHost("127.0.0.1");
    http.setPort(httpPort);
    server.addConnector(http);
    HttpConfiguration httpsConfig = new HttpConfiguration(config);
    httpsConfig.addCustomizer(new SecureRequestCustomizer(false));
    ServerConnector https = new ServerConnector(server,
      new SslConnectionFactory(makeSslContextFactory(), "http/1.1"), new HttpConnectionFactory(httpsConfig));
    https.setHost("127.0.0.1");
    https.setPort(httpsPort);
    server.addConnector(https);
    server.setHandler(new NiagaraDaemon(httpPort, httpsPort, args[2], args[3], scram));
    server.start();
    System.out.println("niagarad stand-in: http " + httpPort + ", https " + httpsPort + ", " + (scram ? "scram" : "basic"));
    server.join();
  }

  private NiagaraDaemon(int httpPort, int httpsPort, String user, String password, boolean scram)
  {
    this.httpPort = httpPort;
    this.httpsPort = httpsPort;
    this.user = user;
    this.password = password;
    this.scram = scram ? new ScramServer(user, password) : null;
  }

////////////////////////////////////////////////////////////////
// Request pipeline
////////////////////////////////////////////////////////////////

  /**
   * User-Agent gate, authentication (not for check), CSRF check of state-changing
   * requests, then the servlet named by the first path segment.
   */
  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    baseRequest.setHandled(true);
    res.setHeader("Server", "Niagara Web Server/" + VERSION);
    res.setHeader("Niagara-Platform", OS_NAME);
    res.setHeader("Niagara-HostId", HOST_ID);
    res.setHeader("Niagara-Started", STARTED);
    res.setHeader("X-Frame-Options", "deny");
    if (req.isSecure())
    {
      res.setHeader("Strict-Transport-Security", "max-age=31536000");
    }

    if (!userAgentAccepted(req.getHeader("User-Agent")))
    {
      error(res, 403, "User-Agent not accepted");
      return;
    }
    String servlet = target.substring(1).split("/", 2)[0];
    if (!servlet.equals("check"))
    {
      String session = authenticate(baseRequest, req, res);
      if (session == null)
      {
        return;
      }
      String csrfToken = sessions.get(session);
      res.setHeader("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly; SameSite=Strict");
      res.setHeader("Niagara-CSRF-Token", csrfToken);
      boolean changes = req.getParameter("update") != null || servlet.equals("stopdaemon");
      if (changes && !csrfToken.equals(req.getParameter("csrfToken")))
      {
        error(res, 403, "missing or invalid CSRF token");
        return;
      }
    }
    serve(servlet, req, res);
  }

  private static boolean userAgentAccepted(String userAgent)
  {
    Matcher m = USER_AGENT.matcher(userAgent == null ? "" : userAgent);
    if (!m.matches())
    {
      return false;
    }
    int major = Integer.parseInt(m.group(1));
    int minor = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
    return major > MIN_MAJOR || major == MIN_MAJOR && minor >= MIN_MINOR;
  }

////////////////////////////////////////////////////////////////
// Authentication
////////////////////////////////////////////////////////////////

  /**
   * The request's session id: from the cookie, or new after good credentials; null
   * after answering 401 (challenge or next SCRAM step).
   */
  private String authenticate(Request baseRequest, HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    String cookie = req.getHeader("Cookie");
    Matcher m = COOKIE_VALUE.matcher(cookie == null ? "" : cookie);
    if (m.find() && sessions.containsKey(m.group(1)))
    {
      return m.group(1);
    }

    String authorization = req.getHeader("Authorization");
    if (scram == null)
    {
      if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)
          && basicOk(authorization.substring(6).trim()))
      {
        return newSession();
      }
      res.setHeader("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
      error(res, 401, "authentication required");
      return null;
    }

    Map<String, String> auth = parseAuthorization(authorization);
    EndPoint connection = baseRequest.getHttpChannel().getEndPoint();
    String reply = "";
    if (auth.getOrDefault("0", "").equalsIgnoreCase(SCRAM))
    {
      String action = auth.getOrDefault("action", "");
      if (action.equals("sendClientFirstMessage"))
      {
        ScramServer.Handshake handshake = scram.new Handshake();
        String first = handshake.serverFirst(auth.get("clientFirstMessage"));
        handshakes.put(connection, handshake);
        reply = first == null ? failed("unknown user or malformed message")
          : " action=sendServerFirstMessage serverFirstMessage=" + first + " keyExchangeConfirmation=none";
      }
      else if (action.equals("sendClientFinalMessage") && handshakes.containsKey(connection))
      {
        String last = handshakes.get(connection).serverFinal(auth.get("clientFinalMessage"));
        reply = last == null ? failed("invalid credentials") : " action=sendServerFinalMessage serverFinalMessage=" + last;
      }
      else if ("A-OK".equals(auth.get("1")))
      {
        ScramServer.Handshake handshake = handshakes.remove(connection);
        if (handshake != null && handshake.verified)
        {
          return newSession();
        }
      }
    }
    if (reply.isEmpty())
    {
      reply = " keyExchange=none";
    }
    res.setHeader("WWW-Authenticate", SCRAM + " realm=\"" + REALM + "\"" + reply);
    error(res, 401, "authentication required");
    return null;
  }

  private boolean basicOk(String credentials)
  {
    try
    {
      return new String(Base64.getDecoder().decode(credentials), StandardCharsets.UTF_8).equals(user + ":" + password);
    }
    catch (IllegalArgumentException e)
    {
      return false;
    }
  }

  private static String failed(String cause)
  {
    return " action=authenticationFailed authnFailureCause="
      + URLEncoder.encode(cause, StandardCharsets.UTF_8).replace("+", "%20");
  }

  /**
   * Split an Authorization value as the client's DaemonAuthenticator.parseHeader
   * does for SCRAM: tokens on spaces, k=v at the first '=', the others under "0", "1", ...
   */
  private static Map<String, String> parseAuthorization(String value)
  {
    Map<String, String> fields = new HashMap<>();
    int nameless = 0;
    for (String token : (value == null ? "" : value.trim()).split(" +"))
    {
      int eq = token.indexOf('=');
      if (eq < 0)
      {
        fields.put(String.valueOf(nameless++), token);
      }
      else
      {
        fields.put(token.substring(0, eq), token.substring(eq + 1));
      }
    }
    return fields;
  }

  private String newSession()
  {
    String id = randomHex();
    sessions.put(id, randomHex());
    return id;
  }

  private static String randomHex()
  {
    byte[] bytes = new byte[16];
    RANDOM.nextBytes(bytes);
    return String.format("%032x", new BigInteger(1, bytes));
  }

////////////////////////////////////////////////////////////////
// Servlets
////////////////////////////////////////////////////////////////

  private void serve(String servlet, HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    switch (servlet)
    {
      case "check":
        xml(res, "<success statusCode=\"200\"/>");
        break;
      case "":
        send(res, 200, "text/html",
          "<html><head><title>Niagara daemon stand-in</title></head><body><p>niagarad stand-in</p></body></html>");
        break;
      case "servlet":
        StringBuilder list = new StringBuilder("<servlets>");
        for (String name : SERVLETS)
        {
          list.append("<servlet name=\"").append(name).append("\"/>");
        }
        xml(res, list.append("</servlets>").toString());
        break;
      case "platformInfo":
        xml(res, platformInfo());
        break;
      case "auth":
        auth(req, res);
        break;
      case "systempw":
        if (req.getParameter("update") != null)
        {
          error(res, 400, "system passphrase is read-only");
        }
        else if (req.getParameter("check") != null)
        {
          error(res, 400, "no shared key");
        }
        else
        {
          xml(res, "<systemPassword readonly=\"true\" default=\"false\"/>");
        }
        break;
      case "applist":
        xml(res, "<apps/>");
        break;
      case "time":
        if (req.getParameter("update") != null)
        {
          error(res, 400, "time is read-only");
        }
        else
        {
          xml(res, time());
        }
        break;
      case "stopdaemon":
        xml(res, "<success statusCode=\"200\"/>");
        res.flushBuffer();
        new Thread(() ->
        {
          try
          {
            Thread.sleep(500);
          }
          catch (InterruptedException e)
          {
            // exit at once
          }
          System.exit(0);
        }).start();
        break;
      default:
        error(res, 404, "no such servlet");
    }
  }

  private void auth(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    String type = scram == null ? "basic/native" : "scram-glibc-sha512/file";
    String userElem = "<user name=\"" + escape(user) + "\"/>";
    if (req.getParameter("update") != null)
    {
      error(res, 400, "authentication cannot be changed");
    }
    else if (req.getParameter("checkDefault") != null)
    {
      xml(res, "<authInfo><auth><user name=\"" + escape(user) + "\" default=\""
        + (user.equals(DEFAULT_USER) && password.equals(DEFAULT_PASSWORD)) + "\"/></auth></authInfo>");
    }
    else if (req.getParameter("checkReadonly") != null)
    {
      xml(res, "<authInfo><auth readonly=\"true\"/></authInfo>");
    }
    else
    {
      xml(res, "<authInfo><auth type=\"" + type + "\" authTypesSupported=\"" + type + "\" readonly=\"true\">"
        + (scram == null ? "<defaultlocal value=\"true\" realm=\"" + REALM + "\"/><admingroup name=\"admins\" id=\"0\"/>" : userElem)
        + "</auth></authInfo>");
    }
  }

  private String platformInfo()
  {
    com.sun.management.OperatingSystemMXBean os =
      (com.sun.management.OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
    StringBuilder filesystems = new StringBuilder();
    for (String fs : PROVIDER.getAllFileSystemNames())
    {
      filesystems.append("<filesystem name=\"").append(escape(fs)).append("\" displayName=\"")
        .append(escape(PROVIDER.getFileSystemDisplayName(fs))).append("\" totalBytes=\"").append(PROVIDER.getTotalBytes(fs))
        .append("\" freeBytes=\"").append(PROVIDER.getFreeBytes(fs)).append("\" maxFileCount=\"")
        .append(PROVIDER.getMaxFileCount(fs)).append("\" currentFileCount=\"").append(PROVIDER.getCurrentFileCount(fs)).append("\"/>");
    }
    return "<platformInfo brandId=\"standin\" serialNumber=\"" + escape(PROVIDER.getHostSerialNumber())
      + "\" arch=\"" + name(System.getProperty("os.arch"))
      + "\" daemonVersion=\"" + VERSION + "\" allowStationRestart=\"false\" allowBrandChange=\"false\""
      + " requireSubscription=\"false\" failureRebootLimit=\"0\" failureRebootLimitPeriod=\"0\""
      + " configDistFileName=\"standin.dist\" maxStations=\"1\" maxRunningStations=\"1\" hostId=\"" + HOST_ID + "\""
      + " isLicenseReadonly=\"" + PROVIDER.isLicenseReadonly() + "\" isSoftwareReadonly=\"" + PROVIDER.isSoftwareReadonly()
      + "\" isNiagaraHomeReadonly=\"" + PROVIDER.isNiagaraHomeReadonly() + "\""
      + " httpPort=\"" + httpPort + "\" npsdk=\"true\">"
      + "<os name=\"" + OS_NAME + "\" desc=\"" + OS_NAME + "\" version=\"" + version(System.getProperty("os.version")) + "\"/>"
      + "<vm name=\"" + name(System.getProperty("java.vm.name")) + "\" desc=\"" + name(System.getProperty("java.vm.vendor"))
      + "\" version=\"" + version(System.getProperty("java.version")) + "\"/>"
      + "<nre name=\"standin-nre\" desc=\"NPSDK stand-in daemon\" version=\"" + VERSION + "\"/>"
      + "<model name=\"StandIn\" desc=\"StandIn\" version=\"\"/>"
      + "<runtimeProfileSupport><profile name=\"rt\" supportLevel=\"required\"/></runtimeProfileSupport>"
      + "<cpu nCpus=\"" + Runtime.getRuntime().availableProcessors() + "\" currentUtilization=\""
      + Math.round(Math.max(0, os.getCpuLoad()) * 100) + "\" overallUtilization=\"" + PROVIDER.getOverallCPUUtilization() + "\"/>"
      + "<physicalMemory freeBytes=\"" + os.getFreeMemorySize() + "\" totalBytes=\"" + os.getTotalMemorySize() + "\"/>"
      + "<filesystems>" + filesystems + "</filesystems>"
      + "<tzSupport/>"
      + "<sslSupported sslEnabled=\"true\" sslOnly=\"false\" sslEnabledStateReadonly=\"true\""
      + " keyAlias=\"standin\" sslAlgType=\"RSA\" sslPort=\"" + httpsPort + "\"/>"
      + "<hostIdSupport licenseMode=\"PERPETUAL\" hostIdStatus=\"ok\" perpetualHostId=\"" + HOST_ID + "\"/>"
      + "</platformInfo>";
  }

  private static String time()
  {
    Calendar now = Calendar.getInstance();
    return "<currentTime readonly=\"true\" year=\"" + now.get(Calendar.YEAR) + "\" month=\"" + now.get(Calendar.MONTH)
      + "\" day=\"" + now.get(Calendar.DAY_OF_MONTH) + "\" hour=\"" + now.get(Calendar.HOUR_OF_DAY)
      + "\" minute=\"" + now.get(Calendar.MINUTE) + "\" second=\"" + now.get(Calendar.SECOND)
      + "\" millis=\"" + now.getTimeInMillis() + "\" timeZone=\"" + escape(now.getTimeZone().getID()) + "\"/>";
  }

////////////////////////////////////////////////////////////////
// Responses
////////////////////////////////////////////////////////////////

  private static void xml(HttpServletResponse res, String body)
    throws IOException
  {
    send(res, 200, "text/xml", body);
  }

  private static void error(HttpServletResponse res, int code, String message)
    throws IOException
  {
    send(res, code, "text/xml", "<error code=\"" + code + "\">" + message + "</error>");
  }

  private static void send(HttpServletResponse res, int code, String type, String body)
    throws IOException
  {
    byte[] bytes = (type.equals("text/xml") ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body : body)
      .getBytes(StandardCharsets.UTF_8);
    res.setStatus(code);
    res.setContentType(type + "; charset=UTF-8");
    res.setContentLength(bytes.length);
    res.getOutputStream().write(bytes);
  }

  private static String escape(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }

  /** A name as platformInfo allows it: [A-Za-z0-9-]+. */
  private static String name(String s)
  {
    return s.replaceAll("[^A-Za-z0-9-]+", "-");
  }

  /** The leading dotted-integer part of a version string. */
  private static String version(String s)
  {
    Matcher m = Pattern.compile("^\\d+(\\.\\d+)*").matcher(s);
    return m.find() ? m.group() : "0";
  }

  /**
   * A key store with a fresh RSA key and a self-signed certificate for the HTTPS port.
   */
  private static SslContextFactory makeSslContextFactory()
    throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    X500Name subject = new X500Name("CN=localhost, O=NPSDK stand-in");
    long now = System.currentTimeMillis();
    Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
      BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 3650 * 86400000L), subject, pair.getPublic())
      .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(null, null);
    keyStore.setKeyEntry("standin", pair.getPrivate(), KEY_PASSWORD.toCharArray(), new Certificate[] { cert });
    SslContextFactory.Server factory = new SslContextFactory.Server();
    factory.setKeyStore(keyStore);
    factory.setKeyStorePassword(KEY_PASSWORD);
    return factory;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String VERSION = "4.15.0";
  private static final int MIN_MAJOR = 4;
  private static final int MIN_MINOR = 3;
  private static final Pattern USER_AGENT = Pattern.compile("Niagara/(\\d{1,9})(?:\\.(\\d{1,9}))?(?:\\.\\d{1,9})*");
  private static final String COOKIE = "niagarad_session";
  private static final Pattern COOKIE_VALUE = Pattern.compile(COOKIE + "=([0-9a-f]+)");
  private static final String REALM = "standin";
  private static final String SCRAM = "SCRAM-GLIBC-SHA512";
  private static final String DEFAULT_USER = "tridium";
  private static final String DEFAULT_PASSWORD = "niagara";
  private static final String KEY_PASSWORD = "standin";
  private static final String[] SERVLETS = { "check", "servlet", "platformInfo", "auth", "systempw", "applist", "time", "stopdaemon" };
  private static final String OS_NAME = name(System.getProperty("os.name"));
  private static final IPlatformProvider PROVIDER = new NativePlatformProviderNpsdk();
  private static final String HOST_ID = PROVIDER.getHostId();
  private static final String STARTED = String.valueOf(System.currentTimeMillis());
  private static final SecureRandom RANDOM = new SecureRandom();

  private final int httpPort;
  private final int httpsPort;
  private final String user;
  private final String password;
  private final ScramServer scram;
  /** Session id (the cookie) to its CSRF token. */
  private final Map<String, String> sessions = new ConcurrentHashMap<>();
  private final Map<EndPoint, ScramServer.Handshake> handshakes = Collections.synchronizedMap(new WeakHashMap<>());
}
