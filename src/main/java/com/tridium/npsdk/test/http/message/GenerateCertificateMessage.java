/*
 * Sends a "generateCert" request carrying certificate parameters. The parameters are encoded to a
 * string and held as UTF-8 secret bytes until the first getMessageString call. That call encrypts
 * them with the shared key and appends them with the key name.
 */
package com.tridium.npsdk.test.http.message;

import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.nre.security.SecretBytes;

import java.nio.charset.StandardCharsets;

import javax.baja.nre.security.SharedSecretKey;

/**
 * Message to generate certs
 */
public class GenerateCertificateMessage
    extends KeyStoreMessage
{
    public GenerateCertificateMessage(String keyStoreType, NCertificateParameters parameters, SharedSecretKey sharedSecretKey)
    {
        super(keyStoreType);
        this.sharedSecretKey = sharedSecretKey;
        try
        {
            // If encoding throws, the field stays null, and the request is sent without certParams
            // or sharedKeyName.
            this.certParams = SecretBytes.fromString(parameters.encodeToString(), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            // leave certParams null, so no parameters are sent
        }
    }

    @Override
    public synchronized String getMessageString()
    {
        if (certParams != null)
        {
            add("certParams", prepareMessage(certParams, sharedSecretKey), EncodingMask.key);
            add("sharedKeyName", sharedSecretKey.getName());
            // Closing and clearing after the first call means later calls return the same query
            // without appending the parameters again.
            certParams.close();
            certParams = null;
        }
        return super.getMessageString();
    }

    @Override
    public boolean isStateChangeMessage() { return true; }
    @Override
    public String getAction()
    {
        return "generateCert";
    }

/// Attributes
    private SecretBytes certParams;
}
