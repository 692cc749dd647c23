package com.tridium.nre.auth;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Niagara's ScramAlgorithmBundle (a proprietary NRE class): the algorithms of
 * one SCRAM scheme (RFC 5802): how the salted password is derived, the HMAC and the hash.
 */
public abstract class ScramAlgorithmBundle
{
  protected ScramAlgorithmBundle(String hmacAlgorithm, String digestAlgorithm)
  {
    this.hmacAlgorithm = hmacAlgorithm;
    this.digestAlgorithm = digestAlgorithm;
  }

  /**
   * SaltedPassword from the password, the salt (the Base64-decoded s= value) and the
   * iteration count (i=).
   */
  public abstract byte[] saltedPassword(String password, byte[] salt, int iterations);

  /**
   * HMAC(key, text) with the bundle's HMAC, text in UTF-8.
   */
  public byte[] hmac(byte[] key, byte[] text)
  {
    try
    {
      Mac mac = Mac.getInstance(hmacAlgorithm);
      mac.init(new SecretKeySpec(key, hmacAlgorithm));
      return mac.doFinal(text);
    }
    catch (Exception e)
    {
      throw new SecurityException(hmacAlgorithm + " failed", e);
    }
  }

  /**
   * H(in) with the bundle's hash.
   */
  public byte[] hash(byte[] in)
  {
    try
    {
      return MessageDigest.getInstance(digestAlgorithm).digest(in);
    }
    catch (Exception e)
    {
      throw new SecurityException(digestAlgorithm + " failed", e);
    }
  }

  private final String hmacAlgorithm;
  private final String digestAlgorithm;
}
