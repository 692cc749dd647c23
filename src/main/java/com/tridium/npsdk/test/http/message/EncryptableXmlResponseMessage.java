/*
 * Lets XML-response messages encrypt query values with the key held in the protected
 * sharedSecretKey field. Subclasses fill that field directly or through setSharedKey. The
 * one-argument prepareMessage overloads only pass the field to the interface's default methods.
 */
package com.tridium.npsdk.test.http.message;

import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecretChars;

import javax.baja.nre.security.SharedSecretKey;

public abstract class EncryptableXmlResponseMessage
    extends XmlResponseMessage
    implements EncryptableDaemonMessage
{
    protected String prepareMessage(String plainTextMessage)
    {
        return prepareMessage(plainTextMessage, sharedSecretKey);
    }
    protected String prepareMessage(SecretChars plainTextMessage)
    {
        return prepareMessage(plainTextMessage, sharedSecretKey);
    }
    protected String prepareMessage(SecretBytes plainTextMessage)
    {
        return prepareMessage(plainTextMessage, sharedSecretKey);
    }

    @Override
    public boolean requiresSharedKey()
    {
        // True while no key has been set, which signals that one must be supplied before the
        // message string is built.
        return sharedSecretKey == null;
    }

    @Override
    public void setSharedKey(SharedSecretKey sharedSecretKey)
    {
        this.sharedSecretKey = sharedSecretKey;
    }

    protected SharedSecretKey sharedSecretKey;
}
