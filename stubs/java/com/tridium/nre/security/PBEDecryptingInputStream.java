package com.tridium.nre.security;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Niagara's PBEDecryptingInputStream (a proprietary NRE
 * class): the plain text of a file the daemon sent encrypted with the
 * system passphrase. Encrypted form: a 16-byte salt, the PBKDF2 iteration
 * count (4 bytes, big-endian), a 12-byte IV, then the AES/GCM cipher text
 * with its 128-bit tag; the key is PBEEncodingKey's. The whole input is
 * read and checked when the stream is made.
 */
public class PBEDecryptingInputStream
  extends FilterInputStream
{
  /**
   * Decrypt with the key the passphrase gives; SecurityException for a
   * wrong passphrase.
   */
  public PBEDecryptingInputStream(InputStream in, SecretChars passphrase)
    throws IOException, GeneralSecurityException
  {
    super(decrypt(in, passphrase, null));
  }

  /**
   * Decrypt with a key made for the stream's salt and iteration count.
   */
  public PBEDecryptingInputStream(InputStream in, PBEEncodingKey key)
    throws IOException, GeneralSecurityException
  {
    super(decrypt(in, null, key));
  }

  private static InputStream decrypt(InputStream in, SecretChars passphrase, PBEEncodingKey key)
    throws IOException, GeneralSecurityException
  {
    DataInputStream data = new DataInputStream(in);
    byte[] salt = new byte[16];
    data.readFully(salt);
    int iterationCount = data.readInt();
    byte[] iv = new byte[12];
    data.readFully(iv);

    byte[] keyBytes;
    if (key == null)
    {
      keyBytes = PBEEncodingKey.derive(passphrase, salt, iterationCount);
    }
    else if (Arrays.equals(salt, key.salt) && iterationCount == key.iterationCount)
    {
      keyBytes = key.key.clone();
    }
    else
    {
      throw new SecurityException("Stream not encoded with this key");
    }

    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
    Arrays.fill(keyBytes, (byte)0);
    try
    {
      return new ByteArrayInputStream(cipher.doFinal(data.readAllBytes()));
    }
    catch (AEADBadTagException e)
    {
      throw new SecurityException("Wrong passphrase", e);
    }
  }
}
