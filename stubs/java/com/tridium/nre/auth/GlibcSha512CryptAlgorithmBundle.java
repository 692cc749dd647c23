package com.tridium.nre.auth;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.Sha2Crypt;

/**
 * Stand-in for Niagara's GlibcSha512CryptAlgorithmBundle (a proprietary NRE class): the
 * SCRAM-GLIBC-SHA512 scheme. SaltedPassword is the UTF-8 bytes of the whole glibc
 * sha512-crypt string Sha2Crypt.sha512Crypt(password, "$6$rounds=&lt;i&gt;$&lt;salt&gt;"), where
 * the salt is the text that s= carries Base64-encoded; HmacSHA512 and SHA-512.
 */
public final class GlibcSha512CryptAlgorithmBundle
  extends ScramAlgorithmBundle
{
  private GlibcSha512CryptAlgorithmBundle()
  {
    super("HmacSHA512", "SHA-512");
  }

  /**
   * The singleton.
   */
  public static GlibcSha512CryptAlgorithmBundle getInstance()
  {
    return INSTANCE;
  }

  @Override
  public byte[] saltedPassword(String password, byte[] salt, int iterations)
  {
    String spec = "$6$rounds=" + iterations + "$" + new String(salt, StandardCharsets.UTF_8);
    return Sha2Crypt.sha512Crypt(password.getBytes(StandardCharsets.UTF_8), spec).getBytes(StandardCharsets.UTF_8);
  }

  private static final GlibcSha512CryptAlgorithmBundle INSTANCE = new GlibcSha512CryptAlgorithmBundle();
}
