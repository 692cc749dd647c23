package com.tridium.nre.security;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.SRP6GroupParameters;

/**
 * Stand-in for Niagara's KeyDerivationAlgorithmBundle (a proprietary NRE class): an SRP-6
 * key exchange with its group and digest. The one bundle, "srp6-sha256-2048", uses the
 * RFC 5054 2048-bit group and SHA-256.
 */
public class KeyDerivationAlgorithmBundle
  extends CryptographicAlgorithmBundle
{
  private KeyDerivationAlgorithmBundle(String name, SRP6GroupParameters group)
  {
    super(name);
    this.group = group;
  }

  /**
   * The SRP-6 group (N, g).
   */
  public SRP6GroupParameters getGroup()
  {
    return group;
  }

  /**
   * A new instance of the bundle's digest (SHA-256).
   */
  public Digest newDigest()
  {
    return new SHA256Digest();
  }

  /** Name of the SRP-6 bundle. */
  public static final String SRP6_SHA256_2048 = "srp6-sha256-2048";
  /** The SRP-6 bundle. */
  public static final KeyDerivationAlgorithmBundle SRP6_SHA256_2048_BUNDLE =
    new KeyDerivationAlgorithmBundle(SRP6_SHA256_2048, SRP6StandardGroups.rfc5054_2048);

  private final SRP6GroupParameters group;
}
