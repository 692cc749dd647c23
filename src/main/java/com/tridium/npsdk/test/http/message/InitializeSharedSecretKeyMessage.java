/*
 * Builds the "sharedKey" request that registers a shared secret key with the daemon by name. It
 * sends the key's salt, IV and verification message, each Base64-encoded and then URL-encoded. The
 * request is marked as changing platform state.
 */
package com.tridium.npsdk.test.http.message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;

import javax.baja.nre.security.SharedSecretKey;

public class InitializeSharedSecretKeyMessage extends DaemonMessage
{
    public InitializeSharedSecretKeyMessage(SharedSecretKey sharedKey)
    {
        this.sharedSecretKey = sharedKey;
    }

    @Override
    public boolean isStateChangeMessage() { return true; }

    @Override
    public String getMessageString()
    {
        try
        {
            // The result has the form "sharedKey?name=<name>&salt=...&iv=...&message=...". The
            // name is appended without encoding. Any exception, such as one from a null key, makes
            // the method return null.
            return new StringBuilder()
                    .append("sharedKey?name=").append(sharedSecretKey.getName()).append("&")
                    .append("salt").append("=").append(prepareBytes(sharedSecretKey.getSalt())).append("&")
                    .append("iv").append("=").append(prepareBytes(sharedSecretKey.getIV())).append("&")
                    .append("message").append("=").append(prepareBytes(sharedSecretKey.getVerificationMessage()))
                    .toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static String prepareBytes(byte[] message) throws UnsupportedEncodingException{
        // Base64 output can contain '+', '/' and '='. URL encoding turns these into %2B, %2F and
        // %3D so they survive in the query.
        return URLEncoder.encode(Base64.getEncoder().encodeToString(message), "UTF-8");
    }

    private final SharedSecretKey sharedSecretKey;
}
