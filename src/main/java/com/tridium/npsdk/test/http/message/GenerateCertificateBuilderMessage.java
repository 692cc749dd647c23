/*
 * Sends a "generateCert" request whose certificate builder, key pair generator and password are
 * bundled together. The bundle is encoded to a string and kept as secret bytes until
 * getMessageString encrypts it with the shared key and appends it with the key name.
 */
package com.tridium.npsdk.test.http.message;

import com.tridium.crypto.core.cert.NKeyPairGenerator;
import com.tridium.crypto.core.cert.NX509CertificateBuilder;
import com.tridium.crypto.core.cert.NX509CertificateBuilderBundle;
import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecretChars;

import javax.baja.nre.security.SharedSecretKey;

/**
 * Message to generate certs using certificate builder logic.
 */
public class GenerateCertificateBuilderMessage
    extends KeyStoreMessage
{
    public GenerateCertificateBuilderMessage(String keyStoreType, NX509CertificateBuilder builder, NKeyPairGenerator keyPairGenerator, SecretChars password, SharedSecretKey sharedSecretKey)
    {
        super(keyStoreType);
        this.sharedSecretKey = sharedSecretKey;
        try
        {
            // If bundling or encoding throws, the field stays null, and the request is sent
            // without certBuilder or sharedKeyName.
            NX509CertificateBuilderBundle bundle = new NX509CertificateBuilderBundle(builder, keyPairGenerator, password);
            this.genCertMessage = SecretBytes.fromString(bundle.encodeToString());
        }
        catch (Exception e)
        {
            // leave genCertMessage null, so no certificate builder is sent
        }
    }

    @Override
    public synchronized String getMessageString()
    {
        // Synchronized so that concurrent calls cannot interleave their appends to the shared
        // query. The encrypted value is already URL-encoded, so only its key is encoded.
        if (genCertMessage != null)
        {
            add("certBuilder", prepareMessage(genCertMessage, sharedSecretKey), EncodingMask.key);
            add("sharedKeyName", sharedSecretKey.getName());
        }
        return super.getMessageString();
    }

    @Override
    public String getAction()
    {
        return "generateCert";
    }

    @Override
    public boolean isStateChangeMessage() { return true; }

/// Attributes
    private SecretBytes genCertMessage;
}
