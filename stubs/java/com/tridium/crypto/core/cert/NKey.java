package com.tridium.crypto.core.cert;

import java.io.StringWriter;
import java.security.Key;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * Stand-in for Niagara crypto-core's NKey (a proprietary class): key encoding.
 */
public final class NKey
{
  private NKey()
  {
  }

  /**
   * The key as PEM text (bcpkix's JcaPEMWriter: private keys in their traditional or
   * PKCS#8 form, public keys as SubjectPublicKeyInfo).
   */
  public static String encodeToString(Key key) throws Exception
  {
    return pem(key);
  }

  static String pem(Object o) throws Exception
  {
    StringWriter s = new StringWriter();
    try (JcaPEMWriter w = new JcaPEMWriter(s))
    {
      w.writeObject(o);
    }
    return s.toString();
  }
}
