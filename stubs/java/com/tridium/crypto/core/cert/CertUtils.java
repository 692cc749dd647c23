package com.tridium.crypto.core.cert;

import java.security.cert.X509Certificate;

/**
 * Stand-in for Niagara crypto-core's CertUtils (a proprietary class): certificate encoding.
 */
public final class CertUtils
{
  private CertUtils()
  {
  }

  /**
   * The certificate as PEM text ("-----BEGIN CERTIFICATE-----" ...).
   */
  public static String encodeX509Certificate(X509Certificate certificate) throws Exception
  {
    return NKey.pem(certificate);
  }
}
