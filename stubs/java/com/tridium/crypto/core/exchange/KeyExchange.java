package com.tridium.crypto.core.exchange;

import com.tridium.nre.security.KeyDerivationAlgorithmBundle;
import com.tridium.nre.security.SecretBytes;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.util.BigIntegers;

/**
 * Stand-in for Niagara crypto-core's KeyExchange (a proprietary class): makes the SRP-6
 * client of a key-derivation bundle, on BouncyCastle's SRP6Client.
 *
 * Wire form: A, B, M1, M2 and the key are unsigned big-endian bytes. The SRP private value
 * is x = H(SCRAM salted password) (the salted password is already per-user salted), so the
 * server's verifier is v = g^x mod N. u, S, M1 = H(A | B | S), M2 = H(A | M1 | S) and the
 * key K = H(S) are those of BouncyCastle's SRP6Client / SRP6Server (RFC 5054 groups).
 */
public final class KeyExchange
{
  private KeyExchange()
  {
  }

  /**
   * A client for the bundle's group and digest.
   */
  public static IKeyExchanger makeClient(KeyDerivationAlgorithmBundle bundle)
  {
    return new Srp6Exchanger(bundle);
  }

////////////////////////////////////////////////////////////////
// SRP-6 client
////////////////////////////////////////////////////////////////

  private static final class Srp6Exchanger
    extends SRP6Client
    implements IKeyExchanger
  {
    Srp6Exchanger(KeyDerivationAlgorithmBundle bundle)
    {
      this.bundle = bundle;
    }

    @Override
    public void init()
    {
      init(bundle.getGroup(), bundle.newDigest(), new SecureRandom());
    }

    @Override
    public byte[] doInitialStep(SecretBytes saltedPassword)
    {
      Digest d = bundle.newDigest();
      byte[] h = new byte[d.getDigestSize()];
      d.update(saltedPassword.get(), 0, saltedPassword.get().length);
      d.doFinal(h, 0);
      x = new BigInteger(1, h);
      a = selectPrivateValue();
      A = g.modPow(a, N);
      return BigIntegers.asUnsignedByteArray(A);
    }

    @Override
    public byte[] doExchangeStep(byte[] in)
    {
      try
      {
        if (M1 == null)
        {
          calculateSecret(new BigInteger(1, in));
          return BigIntegers.asUnsignedByteArray(calculateClientEvidenceMessage());
        }
        if (!verifyServerEvidenceMessage(new BigInteger(1, in)))
        {
          throw new SecurityException("SRP-6 server evidence message does not verify");
        }
        calculateSessionKey();
        return null;
      }
      catch (CryptoException e)
      {
        throw new SecurityException("SRP-6 key exchange failed: " + e.getMessage(), e);
      }
    }

    @Override
    public byte[] getKey()
    {
      return Key == null ? null : BigIntegers.asUnsignedByteArray(Key);
    }

    private final KeyDerivationAlgorithmBundle bundle;
  }
}
