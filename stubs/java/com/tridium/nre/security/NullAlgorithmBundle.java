package com.tridium.nre.security;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;

/**
 * Stand-in for Niagara's NullAlgorithmBundle (a proprietary NRE class): "no key exchange".
 * Its name, "none", is what the SCRAM client sends as keyExchangeMethod when no offered
 * bundle resolves.
 */
public final class NullAlgorithmBundle
  extends CryptographicAlgorithmBundle
{
  private NullAlgorithmBundle()
  {
    super("none");
  }

  /**
   * The singleton.
   */
  public static NullAlgorithmBundle getInstance()
  {
    return INSTANCE;
  }

  private static final NullAlgorithmBundle INSTANCE = new NullAlgorithmBundle();
}
