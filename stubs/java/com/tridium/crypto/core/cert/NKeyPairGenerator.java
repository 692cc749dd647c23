package com.tridium.crypto.core.cert;

import org.json.JSONObject;

/**
 * Stand-in for Niagara crypto-core's NKeyPairGenerator (a proprietary class): the key pair
 * the daemon is to generate for a certificate builder, {"keyAlgorithm", "keySize"}.
 */
public class NKeyPairGenerator
{
  /**
   * A generator of keyAlgorithm ("RSA", "EC") key pairs of keySize bits.
   */
  public NKeyPairGenerator(String keyAlgorithm, int keySize)
  {
    json.put("keyAlgorithm", keyAlgorithm);
    json.put("keySize", keySize);
  }

  final JSONObject json = new JSONObject();
}
