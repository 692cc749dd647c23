/*
 * Sends "/crypto?action=resetUserKeyStore" with no parameters, marked as changing platform state.
 */
package com.tridium.npsdk.test.http.message;

public class ResetUserKeyStoreMessage extends CryptoServletMessage
{
    @Override
    public String getAction()
    {
        return "resetUserKeyStore";
    }

    @Override
    public boolean isStateChangeMessage() { return true; }
}
