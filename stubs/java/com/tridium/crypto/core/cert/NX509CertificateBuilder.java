package com.tridium.crypto.core.cert;

import org.json.JSONObject;

/**
 * Stand-in for Niagara crypto-core's NX509CertificateBuilder (a proprietary class): the
 * certificate the daemon is to build, {"alias", "subjectDn", "validityDays"}.
 */
public class NX509CertificateBuilder
{
  /**
   * A self-signed certificate stored under alias, with subject DN subjectDn, valid for
   * validityDays days.
   */
  public NX509CertificateBuilder(String alias, String subjectDn, int validityDays)
  {
    json.put("alias", alias);
    json.put("subjectDn", subjectDn);
    json.put("validityDays", validityDays);
  }

  final JSONObject json = new JSONObject();
}
