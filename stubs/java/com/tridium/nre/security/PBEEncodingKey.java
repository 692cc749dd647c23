package com.tridium.nre.security;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stand-in for Niagara's PBEEncodingKey (a proprietary NRE class): the AES
 * key a system passphrase gives for one salt and iteration count,
 * PBKDF2WithHmacSHA256 with 256 bits; zeroed on close.
 */
public class PBEEncodingKey
  implements AutoCloseable
{
  PBEEncodingKey(byte[] salt, int iterationCount, byte[] key)
  {
    this.salt = salt;
    this.iterationCount = iterationCount;
    this.key = key;
  }

  /**
   * The key of the passphrase for that salt and iteration count.
   */
  static byte[] derive(SecretChars passphrase, byte[] salt, int iterationCount)
    throws GeneralSecurityException
  {
    PBEKeySpec spec = new PBEKeySpec(passphrase.get(), salt, iterationCount, 256);
    try
    {
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }
    finally
    {
      spec.clearPassword();
    }
  }

  /**
   * Zero the key.
   */
  @Override
  public void close()
  {
    Arrays.fill(key, (byte)0);
  }

  final byte[] salt;
  final int iterationCount;
  final byte[] key;
}
