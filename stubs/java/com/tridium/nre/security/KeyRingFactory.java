package com.tridium.nre.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Stand-in for Niagara's KeyRingFactory (a proprietary NRE class): a key ring is a PKCS#12
 * key store file "keyring&lt;krExt&gt;" in a directory, protected by a password derived from
 * a key-material file "keyring&lt;kmExt&gt;" of 32 random bytes beside it. Both are created
 * on first use.
 */
public class KeyRingFactory
{
  private KeyRingFactory(File dir, String krExt, String kmExt)
  {
    this.krFile = new File(dir, "keyring" + krExt);
    this.kmFile = new File(dir, "keyring" + kmExt);
  }

  /**
   * A factory for the key ring in dir with these file extensions.
   */
  public static KeyRingFactory getInstance(File dir, String krExt, String kmExt)
  {
    return new KeyRingFactory(dir, krExt, kmExt);
  }

  /**
   * Load the key ring, creating its key material and key store files if absent.
   */
  public synchronized KeyRing getKeyRing() throws Exception
  {
    if (!kmFile.exists())
    {
      byte[] km = new byte[32];
      new SecureRandom().nextBytes(km);
      Files.write(kmFile.toPath(), km);
    }
    char[] password = Base64.getEncoder().encodeToString(Files.readAllBytes(kmFile.toPath())).toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    if (krFile.exists())
    {
      try (InputStream in = new FileInputStream(krFile))
      {
        keyStore.load(in, password);
      }
    }
    else
    {
      keyStore.load(null, password);
      try (OutputStream out = new FileOutputStream(krFile))
      {
        keyStore.store(out, password);
      }
    }
    return new KeyRing();
  }

  private final File krFile;
  private final File kmFile;
}
