package com.tridium.nre.auth;

import com.tridium.nre.security.SecretBytes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in for Niagara's ScramClient (a proprietary NRE class): the client side of SCRAM
 * (RFC 5802) without channel binding ("n,," / "c=biws"), with the salted password and
 * algorithms of a ScramAlgorithmBundle.
 */
public class ScramClient
{
  /**
   * A client for user (NFKC-normalised, '=' and ',' escaped as =3D and =2C) and password.
   */
  public ScramClient(ScramAlgorithmBundle bundle, String user, String password)
  {
    this.bundle = bundle;
    this.user = Normalizer.normalize(user, Normalizer.Form.NFKC).replace("=", "=3D").replace(",", "=2C");
    this.password = password;
  }

  /**
   * "n,,n=&lt;user&gt;,r=&lt;client nonce&gt;", the nonce being Base64 of 18 random bytes.
   */
  public String createClientFirstMessage()
  {
    byte[] random = new byte[18];
    new SecureRandom().nextBytes(random);
    clientNonce = Base64.getEncoder().encodeToString(random);
    clientFirstBare = "n=" + user + ",r=" + clientNonce;
    return "n,," + clientFirstBare;
  }

  /**
   * Answer the server-first message "r=&lt;nonce&gt;,s=&lt;b64 salt&gt;,i=&lt;n&gt;" with
   * "c=biws,r=&lt;nonce&gt;,p=&lt;b64 proof&gt;"; SecurityException if it is malformed or its
   * nonce does not extend the client's.
   */
  public String createClientFinalMessage(String serverFirst)
  {
    if (clientFirstBare == null)
    {
      throw new SecurityException("SCRAM client-first message not sent");
    }
    String nonce = null;
    String salt = null;
    int iterations = -1;
    for (String attr : (serverFirst == null ? "" : serverFirst).split(","))
    {
      if (attr.startsWith("r="))
      {
        nonce = attr.substring(2);
      }
      else if (attr.startsWith("s="))
      {
        salt = attr.substring(2);
      }
      else if (attr.startsWith("i="))
      {
        iterations = parseInt(attr.substring(2));
      }
    }
    if (nonce == null || salt == null || iterations <= 0)
    {
      throw new SecurityException("Malformed SCRAM server-first message: " + serverFirst);
    }
    if (!nonce.startsWith(clientNonce) || nonce.length() == clientNonce.length())
    {
      throw new SecurityException("SCRAM server nonce does not extend the client nonce");
    }
    byte[] saltBytes;
    try
    {
      saltBytes = Base64.getDecoder().decode(salt);
    }
    catch (IllegalArgumentException e)
    {
      throw new SecurityException("SCRAM salt is not Base64: " + salt, e);
    }

    saltedPassword = bundle.saltedPassword(password, saltBytes, iterations);
    String withoutProof = "c=biws,r=" + nonce;
    byte[] authMessage = (clientFirstBare + "," + serverFirst + "," + withoutProof).getBytes(StandardCharsets.UTF_8);
    byte[] clientKey = bundle.hmac(saltedPassword, "Client Key".getBytes(StandardCharsets.UTF_8));
    byte[] signature = bundle.hmac(bundle.hash(clientKey), authMessage);
    for (int i = 0; i < clientKey.length; i++)
    {
      clientKey[i] ^= signature[i];
    }
    serverSignature = bundle.hmac(bundle.hmac(saltedPassword, "Server Key".getBytes(StandardCharsets.UTF_8)), authMessage);
    return withoutProof + ",p=" + Base64.getEncoder().encodeToString(clientKey);
  }

  /**
   * A copy of the salted password (after createClientFinalMessage), else null.
   */
  public SecretBytes getSaltedPassword()
  {
    return saltedPassword == null ? null : new SecretBytes(saltedPassword, false);
  }

  /**
   * Verify the server-final message "v=&lt;b64 server signature&gt;" (SecurityException if it
   * is wrong or "e=&lt;error&gt;"), then clear the exchange's secrets.
   */
  public void processServerFinalMessage(String serverFinal)
  {
    try
    {
      if (serverSignature == null)
      {
        throw new SecurityException("SCRAM client-final message not sent");
      }
      if (serverFinal == null || !serverFinal.startsWith("v="))
      {
        throw new SecurityException("SCRAM server error: " + serverFinal);
      }
      byte[] v;
      try
      {
        v = Base64.getDecoder().decode(serverFinal.substring(2));
      }
      catch (IllegalArgumentException e)
      {
        throw new SecurityException("SCRAM server signature is not Base64", e);
      }
      if (!MessageDigest.isEqual(v, serverSignature))
      {
        throw new SecurityException("SCRAM server signature does not verify");
      }
    }
    finally
    {
      if (saltedPassword != null)
      {
        Arrays.fill(saltedPassword, (byte)0);
      }
      saltedPassword = null;
      serverSignature = null;
    }
  }

  private static int parseInt(String s)
  {
    try
    {
      return Integer.parseInt(s);
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }

  private final ScramAlgorithmBundle bundle;
  private final String user;
  private final String password;
  private String clientNonce;
  private String clientFirstBare;
  private byte[] saltedPassword;
  private byte[] serverSignature;
}
