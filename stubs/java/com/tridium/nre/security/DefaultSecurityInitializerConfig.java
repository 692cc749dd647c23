package com.tridium.nre.security;

import java.io.File;

/**
 * Stand-in for Niagara's DefaultSecurityInitializerConfig (a proprietary NRE
 * class): the default configuration of the security initializer, the security
 * directory ${niagara.user.home}/security holding the key material file .km.
 */
public class DefaultSecurityInitializerConfig
{
  /**
   * The security directory.
   */
  public File getSecurityDir()
  {
    return new File(System.getProperty("niagara.user.home"), "security");
  }

  /**
   * The key material file in the security directory.
   */
  public File getKeyMaterialFile()
  {
    return new File(getSecurityDir(), ".km");
  }
}
