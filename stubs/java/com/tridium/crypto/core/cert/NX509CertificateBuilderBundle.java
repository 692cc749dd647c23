package com.tridium.crypto.core.cert;

import com.tridium.nre.security.SecretChars;

import org.json.JSONObject;

/**
 * Stand-in for Niagara crypto-core's NX509CertificateBuilderBundle (a proprietary class):
 * builder, key-pair generator and key password sent together as one JSON object
 * {"builder", "keyPairGenerator", "password"} (the caller encrypts the text).
 */
public class NX509CertificateBuilderBundle
{
  /**
   * Bundle the builder, the generator and the key password (may be null).
   */
  public NX509CertificateBuilderBundle(NX509CertificateBuilder builder, NKeyPairGenerator generator, SecretChars password)
  {
    this.builder = builder;
    this.generator = generator;
    this.password = password;
  }

  /**
   * The bundle as JSON text.
   */
  public String encodeToString()
  {
    JSONObject json = new JSONObject();
    json.put("builder", builder.json);
    json.put("keyPairGenerator", generator.json);
    if (password != null)
    {
      json.put("password", new String(password.get()));
    }
    return json.toString();
  }

  private final NX509CertificateBuilder builder;
  private final NKeyPairGenerator generator;
  private final SecretChars password;
}
