package com.tridium.crypto.core.cert;

import org.json.JSONObject;

/**
 * Stand-in for Niagara crypto-core's NKeyPairGenerator (a proprietary class): the key pair
 * the daemon is to generate for a certificate builder, as the JSON object that
 * NX509CertificateBuilderBundle sends.
 */
public class NKeyPairGenerator
{
  final JSONObject json = new JSONObject();
}
