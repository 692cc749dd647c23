/*
 * Base for requests to the daemon's "/crypto" path. The constructor appends "?action=" and the
 * value of getAction. Subclass constructors and getMessageString overrides then append
 * "&key=value" pairs through add. All pairs accumulate in one builder, so every add is permanent.
 * The stored shared key is only held here; subclasses pass it to the interface's prepareMessage.
 */
package com.tridium.npsdk.test.http.message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.baja.nre.security.SharedSecretKey;

public class CryptoServletMessage
    extends DaemonMessage
    implements EncryptableDaemonMessage
{
    public CryptoServletMessage()
    {
        // getAction runs from this constructor, before any subclass fields are initialized, so
        // overrides should return constants. Example: ResetUserKeyStoreMessage yields
        // "/crypto?action=resetUserKeyStore".
        message.append("?action=").append(getAction());
    }

    public String getAction()
    {
        return "sendAliases";
    }

    @Override
    public boolean isStateChangeMessage() { return false; }
    @Override
    public String getMessageString()
    {
        return message.toString();
    }

    protected void add(String key, String value)
    {
        add(key, value, EncodingMask.key_and_value);
    }

    /**
     * The mask selects which side is URL-encoded. Callers pass key when the value is already
     * encoded, as the output of prepareMessage is. Example: add("alias", "a b") appends
     * "&alias=a+b".
     */
    protected void add(String key, String value, EncodingMask encodingMask)
    {
        switch (encodingMask)
        {
            case none:
                message.append("&").append(key).append("=").append(value);
                break;
            case key:
                message.append("&").append(encode(key)).append("=").append(value);
                break;
            case value:
                message.append("&").append(key).append("=").append(encode(value));
                break;
            case key_and_value:
                message.append("&").append(encode(key)).append("=").append(encode(value));
                break;
            default:
                break;
        }
    }

    /**
     * A null value becomes an empty string, so the pair is written as "key=" and not "key=null".
     * If UTF-8 is rejected, it retries with the default charset and returns null only if that also
     * fails.
     */
    private static String encode(String value)
    {
        String encodedValue = "";
        if (value != null) try
        {
            encodedValue = URLEncoder.encode(value, ENC);
        }
        catch (UnsupportedEncodingException ex)
        {
            try
            {
                encodedValue = URLEncoder.encode(value, Charset.defaultCharset().displayName());
            }
            catch (UnsupportedEncodingException e2)
            {
                return null;
            }
        }
        return encodedValue;
    }

    protected enum EncodingMask
    {
        none,
        key,
        value,
        key_and_value
    }

    @Override
    public boolean requiresSharedKey()
    {
        // Always false here, whereas EncryptableXmlResponseMessage reports true while no key is
        // set. The key-using subclasses shown receive the key in their constructors.
        return false;
    }

    @Override
    public void setSharedKey(SharedSecretKey sharedSecretKey)
    {
        this.sharedSecretKey = sharedSecretKey;
    }

    private final StringBuilder message = new StringBuilder("/crypto");
    private static final String ENC = "UTF-8";
    protected SharedSecretKey sharedSecretKey;
}
