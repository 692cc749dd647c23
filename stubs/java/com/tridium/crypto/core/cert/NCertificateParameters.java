package com.tridium.crypto.core.cert;

import org.json.JSONObject;

/**
 * Stand-in for Niagara crypto-core's NCertificateParameters (a proprietary class): what
 * the daemon needs to generate a self-signed certificate and its key pair, sent as a JSON
 * object {"alias", "subjectDn", "keyAlgorithm", "keySize", "validityDays"}.
 */
public class NCertificateParameters
{
  /**
   * Parameters for a certificate stored under alias, with subject DN subjectDn, a key pair
   * of keyAlgorithm ("RSA", "EC") and keySize bits, valid for validityDays days.
   */
  public NCertificateParameters(String alias, String subjectDn, String keyAlgorithm, int keySize, int validityDays)
  {
    json.put("alias", alias);
    json.put("subjectDn", subjectDn);
    json.put("keyAlgorithm", keyAlgorithm);
    json.put("keySize", keySize);
    json.put("validityDays", validityDays);
  }

  /**
   * The parameters as JSON text.
   */
  public String encodeToString()
  {
    return json.toString();
  }

  private final JSONObject json = new JSONObject();
}
