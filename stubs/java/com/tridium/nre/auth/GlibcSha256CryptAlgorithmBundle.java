package com.tridium.nre.auth;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.Sha2Crypt;

/**
 * Stand-in for Niagara's GlibcSha256CryptAlgorithmBundle (a proprietary NRE class): the
 * SCRAM-GLIBC-SHA256 scheme. SaltedPassword is the UTF-8 bytes of the whole glibc
 * sha256-crypt string Sha2Crypt.sha256Crypt(password, "$5$rounds=&lt;i&gt;$&lt;salt&gt;"), where
 * the salt is the text that s= carries Base64-encoded; HmacSHA256 and SHA-256.
 */
public final class GlibcSha256CryptAlgorithmBundle
  extends ScramAlgorithmBundle
{
  private GlibcSha256CryptAlgorithmBundle()
  {
    super("HmacSHA256", "SHA-256");
  }

  /**
   * The singleton.
   */
  public static GlibcSha256CryptAlgorithmBundle getInstance()
  {
    return INSTANCE;
  }

  @Override
  public byte[] saltedPassword(String password, byte[] salt, int iterations)
  {
    String spec = "$5$rounds=" + iterations + "$" + new String(salt, StandardCharsets.UTF_8);
    return Sha2Crypt.sha256Crypt(password.getBytes(StandardCharsets.UTF_8), spec).getBytes(StandardCharsets.UTF_8);
  }

  private static final GlibcSha256CryptAlgorithmBundle INSTANCE = new GlibcSha256CryptAlgorithmBundle();
}
