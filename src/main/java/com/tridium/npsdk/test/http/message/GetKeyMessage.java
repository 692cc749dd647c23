package com.tridium.npsdk.test.http.message;

import com.tridium.nre.security.SecretChars;

import javax.baja.nre.security.SharedSecretKey;

/**
 * GetKeyMessage sends the HTTP request to ask the Daemon process
 * to get a key from the keystore given the alias
 */
public class GetKeyMessage
        extends KeyStoreMessage
{
    /**
     * Instantiate a GetKeyMessage
     * @param keyStoreType The type of keyStore
     * @param alias The alias for the key being retrieved
     * @param password Password for the key in the keystore
     * @param sharedKey The shared key for relaying password over the network
     */
    public GetKeyMessage(String keyStoreType, String alias, char[] password, SharedSecretKey sharedKey)
    {
        super(keyStoreType);
        add("alias", alias);
        this.sharedSecretKey = sharedKey;
        // A null or empty password sends no passwd parameter.
        if (password != null && password.length > 0)
        {
            this.password = new SecretChars(password, false);
        }
    }

    /**
     * The shared key must be non-null even without a password, since its name is always appended.
     * The password is encrypted, closed and cleared on the first call only.
     */
    @Override
    public synchronized String getMessageString()
    {
        add("sharedKeyName", sharedSecretKey.getName());
        if(password != null)
        {
            add("passwd", prepareMessage(password, sharedSecretKey), EncodingMask.key);
            password.close();
            password = null;
        }
        return super.getMessageString();
    }

    @Override
    public String getAction()
    {
        return "getKey";
    }

    private SecretChars password;
}
