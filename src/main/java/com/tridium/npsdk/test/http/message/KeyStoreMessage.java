/*
 * Adds keyStoreType, and an alias with the second constructor, after the action. Subclasses that
 * do not override getAction send sendAliases.
 */
package com.tridium.npsdk.test.http.message;

public class KeyStoreMessage
        extends CryptoServletMessage
{
    public KeyStoreMessage(String keyStoreType)
    {
        add("keyStoreType", keyStoreType);
    }
    public KeyStoreMessage(String keyStoreType, String alias)
    {
        add("keyStoreType", keyStoreType);
        add("alias", alias);
    }
}
