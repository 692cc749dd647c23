package javax.baja.nre.security;

import com.tridium.nre.security.EncryptionAlgorithmBundle;
import com.tridium.nre.security.SecretBytes;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Niagara's SharedSecretKey (a proprietary baja class): a named key shared
 * with the daemon, derived from the session key of the SRP-6 key exchange.
 *
 * With a fresh random 16-byte salt and IV: key = HmacSHA256(sessionKey, salt | UTF-8(name)),
 * cut to the bundle's key size; the verification message is the encryption of UTF-8(name);
 * encrypt uses the bundle's cipher (AES/CBC/PKCS5Padding) with that key and IV. The daemon
 * receives name, salt, IV and verification message (InitializeSharedSecretKeyMessage) and
 * derives and checks the same key.
 */
public class SharedSecretKey
  implements AutoCloseable
{
  /**
   * Derive a key named name from sessionKey for the bundle's cipher.
   */
  public SharedSecretKey(String name, byte[] sessionKey, EncryptionAlgorithmBundle bundle) throws Exception
  {
    this.name = name;
    this.bundle = bundle;
    SecureRandom random = new SecureRandom();
    salt = new byte[16];
    random.nextBytes(salt);
    iv = new byte[bundle.getIvBytes()];
    random.nextBytes(iv);

    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(sessionKey, "HmacSHA256"));
    mac.update(salt);
    byte[] derived = mac.doFinal(name.getBytes(StandardCharsets.UTF_8));
    key = Arrays.copyOf(derived, bundle.getKeyBits() / 8);
    Arrays.fill(derived, (byte)0);
  }

  /**
   * The name the key is registered under on the daemon.
   */
  public String getName()
  {
    return name;
  }

  /**
   * The key-derivation salt.
   */
  public byte[] getSalt()
  {
    return salt.clone();
  }

  /**
   * The cipher IV.
   */
  public byte[] getIV()
  {
    return iv.clone();
  }

  /**
   * The key name encrypted with the key: proves the key to the daemon.
   */
  public byte[] getVerificationMessage() throws Exception
  {
    try (SecretBytes text = SecretBytes.fromString(name))
    {
      return encrypt(text);
    }
  }

  /**
   * Encrypt value with this key.
   */
  public byte[] encrypt(SecretBytes value) throws Exception
  {
    Cipher cipher = Cipher.getInstance(bundle.getTransformation());
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, bundle.getKeyAlgorithm()), new IvParameterSpec(iv));
    return cipher.doFinal(value.get());
  }

  /**
   * Zero the key.
   */
  @Override
  public void close()
  {
    Arrays.fill(key, (byte)0);
  }

  private final String name;
  private final EncryptionAlgorithmBundle bundle;
  private final byte[] salt;
  private final byte[] iv;
  private final byte[] key;
}
