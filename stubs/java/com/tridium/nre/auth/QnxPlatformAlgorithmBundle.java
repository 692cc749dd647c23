package com.tridium.nre.auth;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stand-in for Niagara's QnxPlatformAlgorithmBundle (a proprietary NRE class): the
 * SCRAM-SHA512 scheme. SaltedPassword is RFC 5802's Hi, i.e.
 * PBKDF2WithHmacSHA512(password, salt, i, 512 bits); HmacSHA512 and SHA-512.
 */
public final class QnxPlatformAlgorithmBundle
  extends ScramAlgorithmBundle
{
  private QnxPlatformAlgorithmBundle()
  {
    super("HmacSHA512", "SHA-512");
  }

  /**
   * The singleton.
   */
  public static QnxPlatformAlgorithmBundle getInstance()
  {
    return INSTANCE;
  }

  @Override
  public byte[] saltedPassword(String password, byte[] salt, int iterations)
  {
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 512);
    try
    {
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
    }
    catch (Exception e)
    {
      throw new SecurityException("PBKDF2WithHmacSHA512 failed", e);
    }
    finally
    {
      spec.clearPassword();
    }
  }

  private static final QnxPlatformAlgorithmBundle INSTANCE = new QnxPlatformAlgorithmBundle();
}
