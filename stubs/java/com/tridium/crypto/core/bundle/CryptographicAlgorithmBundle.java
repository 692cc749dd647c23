package com.tridium.crypto.core.bundle;

import com.tridium.nre.security.EncryptionAlgorithmBundle;
import com.tridium.nre.security.KeyDerivationAlgorithmBundle;

/**
 * Stand-in for Niagara crypto-core's CryptographicAlgorithmBundle (a proprietary class):
 * a named set of algorithms that the daemon offers for its key exchange
 * ("keyExchangeMethods") or for encrypting with the exchanged key ("keyExchangeCiphers").
 * Known names: {@value KeyDerivationAlgorithmBundle#SRP6_SHA256_2048} (SRP-6 key exchange)
 * and {@value EncryptionAlgorithmBundle#AES256_CBC} (cipher).
 */
public abstract class CryptographicAlgorithmBundle
{
  protected CryptographicAlgorithmBundle(String algorithmName)
  {
    this.algorithmName = algorithmName;
  }

  /**
   * The bundle of that name, or null if the name is unknown.
   */
  public static CryptographicAlgorithmBundle getInstance(String name)
  {
    if (KeyDerivationAlgorithmBundle.SRP6_SHA256_2048.equals(name))
    {
      return KeyDerivationAlgorithmBundle.SRP6_SHA256_2048_BUNDLE;
    }
    if (EncryptionAlgorithmBundle.AES256_CBC.equals(name))
    {
      return EncryptionAlgorithmBundle.AES256_CBC_BUNDLE;
    }
    return null;
  }

  /**
   * The bundle's name, as sent on the wire.
   */
  public String getAlgorithmName()
  {
    return algorithmName;
  }

  private final String algorithmName;
}
