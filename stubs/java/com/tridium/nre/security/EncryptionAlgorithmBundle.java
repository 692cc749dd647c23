package com.tridium.nre.security;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;

/**
 * Stand-in for Niagara's EncryptionAlgorithmBundle (a proprietary NRE class): the cipher
 * used with a key derived from the exchanged session key. The one bundle, "aes256-cbc",
 * is AES/CBC/PKCS5Padding with a 256-bit key and a 16-byte IV.
 */
public class EncryptionAlgorithmBundle
  extends CryptographicAlgorithmBundle
{
  private EncryptionAlgorithmBundle(String name, String transformation, String keyAlgorithm, int keyBits, int ivBytes)
  {
    super(name);
    this.transformation = transformation;
    this.keyAlgorithm = keyAlgorithm;
    this.keyBits = keyBits;
    this.ivBytes = ivBytes;
  }

  /** The javax.crypto transformation. */
  public String getTransformation()
  {
    return transformation;
  }

  /** The javax.crypto key algorithm. */
  public String getKeyAlgorithm()
  {
    return keyAlgorithm;
  }

  /** The key size in bits. */
  public int getKeyBits()
  {
    return keyBits;
  }

  /** The IV size in bytes. */
  public int getIvBytes()
  {
    return ivBytes;
  }

  /** Name of the AES bundle. */
  public static final String AES256_CBC = "aes256-cbc";
  /** The AES bundle. */
  public static final EncryptionAlgorithmBundle AES256_CBC_BUNDLE =
    new EncryptionAlgorithmBundle(AES256_CBC, "AES/CBC/PKCS5Padding", "AES", 256, 16);

  private final String transformation;
  private final String keyAlgorithm;
  private final int keyBits;
  private final int ivBytes;
}
