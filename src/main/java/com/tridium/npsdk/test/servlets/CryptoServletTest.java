package com.tridium.npsdk.test.servlets;

import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.message.CertGenerationStatusMessage;
import com.tridium.npsdk.test.http.message.DaemonMessage;
import com.tridium.npsdk.test.http.message.GenerateCertificateMessage;
import com.tridium.npsdk.test.http.message.GenerateCsrMessage;
import com.tridium.npsdk.test.http.message.GetKeyMessage;
import com.tridium.npsdk.test.http.message.KeyStoreMessage;
import com.tridium.npsdk.test.http.message.ResetUserKeyStoreMessage;
import com.tridium.npsdk.test.http.message.SetKeyEntryMessage;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.baja.nre.security.SharedSecretKey;
import javax.baja.xml.XElem;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Tests the crypto servlet on the user key store: aliases, certificate
 * generation and its status, CSR, get and set of key entries, then the
 * reset of the user key store.
 */
public class CryptoServletTest extends NPSDKServletTest
{
  /**
   * Verify aliases - the daemon lists the key store's aliases.
   */
  public void verifyAliases()
  {
    // Runs first; the shared secret key registered below is used by every later step of this test,
    // and verifyReset closes it.
    verifySend(new KeyStoreMessage(KEY_STORE_TYPE), "list the key store aliases");
    try
    {
      key = session.generateSharedSecretKey("cryptoTest");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to register a shared secret key (" + e.getMessage() + ")");
    }
  }

  /**
   * Verify generate certificate - a generation request is taken and its status answers.
   */
  public void verifyGenerateCertificate()
  {
    // The alias made here is the one that verifyCsr and verifyKeyEntries use, so this step must
    // run before them.
    NCertificateParameters parameters = new NCertificateParameters(ALIAS, SUBJECT_DN, "RSA", 2048, 30);
    XElem response = verifySend(new GenerateCertificateMessage(KEY_STORE_TYPE, parameters, key), "generate a certificate");
    // -1 is the default when the response has no requestId attribute, so it stands for an absent
    // id.
    int requestId = response.geti("requestId", -1);
    verify(requestId != -1, "No requestId for the certificate generation");
    verifySend(new CertGenerationStatusMessage(KEY_STORE_TYPE, requestId), "get the certificate generation status");
  }

  /**
   * Verify CSR - the daemon makes a CSR for the generated alias.
   */
  public void verifyCsr()
  {
    verifySend(new GenerateCsrMessage(KEY_STORE_TYPE, ALIAS, KEY_PASSWORD, key), "generate a CSR");
  }

  /**
   * Verify key entries - the generated key can be had, and a new key entry set.
   */
  public void verifyKeyEntries()
  {
    verifySend(new GetKeyMessage(KEY_STORE_TYPE, ALIAS, KEY_PASSWORD.toCharArray(), key), "get the key of " + ALIAS);

    // a new key pair with a self-signed certificate for a second alias
    KeyPair pair;
    X509Certificate certificate;
    try
    {
      // The catch below leaves pair and certificate unassigned, so its return is needed for them
      // to be definitely assigned at the send.
      pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
      X500Name dn = new X500Name(SUBJECT_DN);
      // Issuer and subject are the same name and the key signs its own certificate, so the
      // certificate is self-signed. It is valid for one day: 86400000 ms = 24 * 60 * 60 * 1000.
      certificate = new JcaX509CertificateConverter().getCertificate(
        new JcaX509v3CertificateBuilder(dn, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), dn, pair.getPublic())
          .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to make a key entry (" + e.getMessage() + ")");
      return;
    }
    // The alias is "npsdkCryptoTest2", so the entry generated under ALIAS is left as it is.
    verifySend(new SetKeyEntryMessage(KEY_STORE_TYPE, ALIAS + "2", pair.getPrivate(), KEY_PASSWORD.toCharArray(),
      new X509Certificate[] { certificate }, key), "set a key entry");
  }

  /**
   * Verify reset - the daemon resets the user key store.
   */
  public void verifyReset()
  {
    verifySend(new ResetUserKeyStoreMessage(), "reset the user key store");
    // The key is closed only after the last message that uses it.
    key.close();
  }

  /**
   * Send the message (the session adds the CSRF token and posts its body)
   * and verify that the daemon answers OK with XML and no error.
   */
  private XElem verifySend(DaemonMessage message, String action)
  {
    XElem response = null;
    try
    {
      response = session.sendMessage(message);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to " + action + " (" + e.getMessage() + ")");
    }
    // Fails on any status other than 200, on a null response, or on an XML root named "error". The
    // status is read even when the send threw.
    verify(session.getLastMessageSc() == 200 && response != null && !"error".equals(response.name()),
      "Failed to " + action + " (status " + session.getLastMessageSc() + ")");
    return response;
  }

  /**
   * The order matters: the key comes from verifyAliases, the alias from verifyGenerateCertificate,
   * and the reset must come last.
   */
  public void test() throws NPSDKTestException
  {
    verifyAliases();
    verifyGenerateCertificate();
    verifyCsr();
    verifyKeyEntries();
    verifyReset();
  }

  private static final String KEY_STORE_TYPE = "user";
  private static final String ALIAS = "npsdkCryptoTest";
  private static final String SUBJECT_DN = "CN=npsdkCryptoTest";
  private static final String KEY_PASSWORD = "Npsdk-Key-Pw-1";

  private SharedSecretKey key;
}
