package javax.baja.nre.security;

/**
 * Stand-in for Niagara's ClientTlsParameters (a proprietary baja class): the client's TLS
 * settings. DEFAULT enables the TLS 1.3 suites and the ECDHE AEAD suites of TLS 1.2 (RSA and
 * ECDSA certificates).
 */
public class ClientTlsParameters
{
  private ClientTlsParameters(TlsCipherSuiteGroup group)
  {
    this.group = group;
  }

  /**
   * The group whose suites the client enables.
   */
  public TlsCipherSuiteGroup getTlsCipherSuiteGroup()
  {
    return group;
  }

  /** The default client settings. */
  public static final ClientTlsParameters DEFAULT = new ClientTlsParameters(new TlsCipherSuiteGroup(
    "TLS_AES_256_GCM_SHA384",
    "TLS_AES_128_GCM_SHA256",
    "TLS_CHACHA20_POLY1305_SHA256",
    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
    "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
    "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256"));

  private final TlsCipherSuiteGroup group;
}
