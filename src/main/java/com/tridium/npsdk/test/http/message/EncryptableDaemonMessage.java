/*
 * Defines how a daemon message encrypts one value with a shared secret key, and the methods
 * through which a key is checked and supplied. Strings and SecretChars are converted to
 * SecretBytes inside try-with-resources, so the temporary copies are closed once encryption
 * returns. Every path ends in the SecretBytes overload.
 */
package com.tridium.npsdk.test.http.message;

import com.tridium.npsdk.test.http.HttpUtil;
import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecretChars;

import java.util.Base64;

import javax.baja.nre.security.SharedSecretKey;

public interface EncryptableDaemonMessage
{
    default String prepareMessage(String plainTextMessage, SharedSecretKey sharedSecretKey)
    {
        try (SecretChars message = SecretChars.fromString(plainTextMessage); SecretBytes bytes = message.asSecretBytes())
        {
            return prepareMessage(bytes, sharedSecretKey);
        }
    }
    default String prepareMessage(SecretChars plainTextMessage, SharedSecretKey sharedSecretKey)
    {
        try (SecretBytes bytes = plainTextMessage.asSecretBytes())
        {
            return prepareMessage(bytes, sharedSecretKey);
        }
    }
    /**
     * The ciphertext is Base64-encoded and then URL-encoded, so callers append it with only the
     * key encoded. Any exception, including one from a null key, makes the method return null.
     */
    default String prepareMessage(SecretBytes plainTextMessage, SharedSecretKey sharedSecretKey)
    {
        try
        {
            return HttpUtil.encodeUrl(Base64.getEncoder().encodeToString(sharedSecretKey.encrypt(plainTextMessage)));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    boolean requiresSharedKey();
    void setSharedKey(SharedSecretKey sharedKey);
}
