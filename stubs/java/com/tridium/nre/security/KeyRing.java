package com.tridium.nre.security;

import java.security.KeyStore;

/**
 * Stand-in for Niagara's KeyRing (a proprietary NRE class): the key store of a key ring
 * loaded by KeyRingFactory.
 */
public class KeyRing
{
  KeyRing(KeyStore keyStore)
  {
    this.keyStore = keyStore;
  }

  /**
   * The key ring's PKCS#12 key store.
   */
  public KeyStore getKeyStore()
  {
    return keyStore;
  }

  private final KeyStore keyStore;
}
