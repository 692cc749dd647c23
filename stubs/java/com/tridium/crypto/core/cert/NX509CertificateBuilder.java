package com.tridium.crypto.core.cert;

import org.json.JSONObject;

/**
 * Stand-in for Niagara crypto-core's NX509CertificateBuilder (a proprietary class): the
 * certificate the daemon is to build, as the JSON object that NX509CertificateBuilderBundle
 * sends.
 */
public class NX509CertificateBuilder
{
  final JSONObject json = new JSONObject();
}
