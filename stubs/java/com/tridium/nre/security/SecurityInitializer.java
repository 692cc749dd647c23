package com.tridium.nre.security;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.SecureRandom;

/**
 * Stand-in for Niagara's SecurityInitializer (a proprietary NRE class):
 * initializes the NRE security directory (created if missing) and its key
 * material file (32 random bytes, written once), and tells where they are.
 */
public class SecurityInitializer
  implements ISecurityInitializer
{
  /**
   * Initialize security as the configuration says; the first instance made
   * becomes the one getInstance() returns.
   */
  public SecurityInitializer(DefaultSecurityInitializerConfig config)
  {
    File dir = config.getSecurityDir();
    File km = config.getKeyMaterialFile();
    try
    {
      Files.createDirectories(dir.toPath());
      if (!km.exists())
      {
        byte[] material = new byte[32];
        new SecureRandom().nextBytes(material);
        Files.write(km.toPath(), material);
      }
    }
    catch (IOException e)
    {
      throw new UncheckedIOException("Cannot initialize security directory " + dir, e);
    }
    securityDir = dir;
    synchronized (SecurityInitializer.class)
    {
      if (instance == null)
      {
        instance = this;
      }
    }
  }

  /**
   * The instance an NreInstantiator made, else one made with the default
   * configuration.
   */
  public static synchronized SecurityInitializer getInstance()
  {
    if (instance == null)
    {
      new SecurityInitializer(new DefaultSecurityInitializerConfig());
    }
    return instance;
  }

  /**
   * The provider of the security directory.
   */
  @Override
  public ISecurityInfoProvider getSecurityInfoProvider()
  {
    return () -> securityDir;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static SecurityInitializer instance;

  private final File securityDir;
}
