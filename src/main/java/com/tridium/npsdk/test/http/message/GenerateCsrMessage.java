/*
 * Requests a certificate signing request for one alias in the given keystore. The alias is added
 * in the constructor. The optional password is held as a secret until getMessageString encrypts it
 * with the shared key.
 */
package com.tridium.npsdk.test.http.message;

import com.tridium.nre.security.SecretChars;

import javax.baja.nre.security.SharedSecretKey;

/**
 * Message to request a certificate signing request (CSR) for a given alias
 */
public class GenerateCsrMessage
    extends KeyStoreMessage
{
    public GenerateCsrMessage(String keyStoreType, String alias, String passwd, SharedSecretKey sharedSecretKey)
    {
        super(keyStoreType);
        add("alias", alias);
        // With a null password, neither passwd nor sharedKeyName is ever appended.
        if (passwd != null)
        {
            this.password = SecretChars.fromString(passwd);
        }
        this.sharedSecretKey = sharedSecretKey;
    }

    @Override
    public synchronized String getMessageString()
    {
        if (password != null)
        {
            add("passwd", prepareMessage(password, sharedSecretKey), EncodingMask.key);
            add("sharedKeyName", sharedSecretKey.getName());
            // Closing and clearing after the first use stops later calls from appending the
            // password again.
            password.close();
            password = null;
        }
        return super.getMessageString();
    }

    @Override
    public String getAction()
    {
        return "generateCsr";
    }
    @Override
    public boolean isStateChangeMessage() { return true; }

    private SecretChars password = null;
}
