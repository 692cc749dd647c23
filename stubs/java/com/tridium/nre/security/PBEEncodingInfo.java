package com.tridium.nre.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Stand-in for Niagara's PBEEncodingInfo (a proprietary NRE class): the
 * passphrase encoding of a file transfer as the daemon's initializePBE
 * response gives it. The salt is Base64; the validator is the Base64
 * SHA-256 digest of the key (PBEEncodingKey), so a passphrase can be
 * checked without the key being sent.
 */
public class PBEEncodingInfo
{
  /**
   * The encoding of the initializePBE attributes of these names.
   */
  public PBEEncodingInfo(String encodingValidator, String encodingSalt, int encodingIterationCount)
  {
    validator = Base64.getDecoder().decode(encodingValidator);
    salt = Base64.getDecoder().decode(encodingSalt);
    iterationCount = encodingIterationCount;
  }

  /**
   * The key of the passphrase; SecurityException if the validator
   * rejects the passphrase.
   */
  public PBEEncodingKey makePBEKey(SecretChars passphrase)
    throws GeneralSecurityException
  {
    byte[] key = PBEEncodingKey.derive(passphrase, salt, iterationCount);
    if (!MessageDigest.isEqual(validator, MessageDigest.getInstance("SHA-256").digest(key)))
    {
      throw new SecurityException("Passphrase does not match the encoding validator");
    }
    return new PBEEncodingKey(salt, iterationCount, key);
  }

  private final byte[] validator;
  private final byte[] salt;
  private final int iterationCount;
}
