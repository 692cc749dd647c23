package com.tridium.crypto.core.io;

import java.util.Map;

/**
 * Stand-in for Niagara crypto-core's CryptoSupport (a proprietary class): its TLS protocol
 * tables. TYPES maps a lower-case TLS tag to the SSLContext protocol name, TYPE_LISTS to the
 * protocols enabled on a socket. "tlsv1" means TLS 1.2 or later (what this JDK offers).
 */
public final class CryptoSupport
{
  private CryptoSupport()
  {
  }

  /** TLS tag to SSLContext protocol name (String values). */
  public static final Map<String, Object> TYPES = Map.of("tlsv1", "TLS");

  /** TLS tag to the protocols to enable (String[] values). */
  public static final Map<String, Object> TYPE_LISTS = Map.of("tlsv1", new String[] { "TLSv1.3", "TLSv1.2" });
}
