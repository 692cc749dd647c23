/*
 * Sends the same key entry request as SetKeyEntryMessage, with both constructors passing their
 * arguments through unchanged. Only the action name differs, so the body, parameters and password
 * handling are all inherited.
 */
package com.tridium.npsdk.test.http.message;

import java.security.Key;
import java.security.cert.X509Certificate;

import javax.baja.nre.security.SharedSecretKey;

public class SetKeyEntryWithResponseMessage
       extends SetKeyEntryMessage
{
    public SetKeyEntryWithResponseMessage(String daemonkeyStorePlaceHolder, String alias, byte[] rawKey,
        X509Certificate[] chain, SharedSecretKey sharedSecretKey)
    {
        super(daemonkeyStorePlaceHolder, alias, rawKey, chain, sharedSecretKey);
    }

    public SetKeyEntryWithResponseMessage(String daemonkeyStorePlaceHolder, String alias, Key key, char[] password,
        X509Certificate[] chain, SharedSecretKey sharedSecretKey)
    {
        super(daemonkeyStorePlaceHolder, alias, key, password, chain, sharedSecretKey);
    }

    @Override
    public String getAction()
    {
        return "setKeyEntryWithResponse";
    }
}
