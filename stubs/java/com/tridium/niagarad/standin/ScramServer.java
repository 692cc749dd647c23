package com.tridium.niagarad.standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.Sha2Crypt;

/**
 * Server side of SCRAM-GLIBC-SHA512 (RFC 5802 with HmacSHA512 / SHA-512, no channel
 * binding) for the stand-in Niagara daemon (see NiagaraDaemon), which stands in for
 * niagarad's SCRAM platform authentication. The salted password is the glibc $6$ crypt
 * string of the password: Sha2Crypt.sha512Crypt(password, "$6$rounds=i$salt"), its
 * UTF-8 bytes the HMAC key; s= carries Base64(salt).
 */
final class ScramServer
{
  /**
   * Store the user and the keys derived from the password with a fresh salt.
   */
  ScramServer(String user, String password)
  {
    this.user = user;
    StringBuilder salt = new StringBuilder();
    for (int i = 0; i < 16; i++)
    {
      salt.append(SALT_CHARS.charAt(RANDOM.nextInt(SALT_CHARS.length())));
    }
    this.salt = Base64.getEncoder().encodeToString(salt.toString().getBytes(StandardCharsets.UTF_8));
    byte[] saltedPassword = Sha2Crypt.sha512Crypt(password.getBytes(StandardCharsets.UTF_8),
      "$6$rounds=" + ROUNDS + "$" + salt).getBytes(StandardCharsets.UTF_8);
    storedKey = sha512(hmac(saltedPassword, "Client Key"));
    serverKey = hmac(saltedPassword, "Server Key");
  }

////////////////////////////////////////////////////////////////
// Handshake
////////////////////////////////////////////////////////////////

  /**
   * One exchange on one connection: the client-first message starts it.
   */
  final class Handshake
  {
    /**
     * Answer a client-first message ("n,,n=user,r=cnonce"); null if it is
     * malformed or names another user.
     */
    String serverFirst(String clientFirst)
    {
      if (clientFirst == null || !clientFirst.startsWith("n,,n="))
      {
        return null;
      }
      String bare = clientFirst.substring(3);
      int r = bare.indexOf(",r=");
      if (r < 0 || !user.equals(bare.substring(2, r).replace("=2C", ",").replace("=3D", "=")))
      {
        return null;
      }
      byte[] snonce = new byte[18];
      RANDOM.nextBytes(snonce);
      nonce = bare.substring(r + 3) + Base64.getUrlEncoder().encodeToString(snonce);
      String first = "r=" + nonce + ",s=" + salt + ",i=" + ROUNDS;
      authMessage = bare + "," + first;
      return first;
    }

    /**
     * Check a client-final message ("c=biws,r=nonce,p=proof"); the server-final
     * message ("v=signature") if the proof is right, else null.
     */
    String serverFinal(String clientFinal)
    {
      if (nonce == null || clientFinal == null)
      {
        return null;
      }
      int p = clientFinal.lastIndexOf(",p=");
      if (p < 0 || !clientFinal.substring(0, p).equals("c=biws,r=" + nonce))
      {
        return null;
      }
      String message = authMessage + "," + clientFinal.substring(0, p);
      byte[] clientKey;
      try
      {
        clientKey = Base64.getDecoder().decode(clientFinal.substring(p + 3));
      }
      catch (IllegalArgumentException e)
      {
        return null;
      }
      byte[] signature = hmac(storedKey, message);
      if (clientKey.length != signature.length)
      {
        return null;
      }
      for (int i = 0; i < clientKey.length; i++)
      {
        clientKey[i] ^= signature[i];
      }
      if (!MessageDigest.isEqual(sha512(clientKey), storedKey))
      {
        return null;
      }
      verified = true;
      return "v=" + Base64.getEncoder().encodeToString(hmac(serverKey, message));
    }

    /** True once the client's proof was checked. */
    boolean verified;
    private String nonce;
    private String authMessage;
  }

////////////////////////////////////////////////////////////////
// Crypto
////////////////////////////////////////////////////////////////

  private static byte[] hmac(byte[] key, String text)
  {
    try
    {
      Mac mac = Mac.getInstance("HmacSHA512");
      mac.init(new SecretKeySpec(key, "HmacSHA512"));
      return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] sha512(byte[] in)
  {
    try
    {
      return MessageDigest.getInstance("SHA-512").digest(in);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static final int ROUNDS = 5000;
  private static final String SALT_CHARS = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
  private static final SecureRandom RANDOM = new SecureRandom();

  private final String user;
  private final String salt;
  private final byte[] storedKey;
  private final byte[] serverKey;
}
