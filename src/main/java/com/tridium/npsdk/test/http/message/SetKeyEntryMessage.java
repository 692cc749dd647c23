/*
 * Builds a POST request that stores a key, with an optional certificate chain, under an alias in a
 * daemon key store. One constructor takes raw key bytes and the other a Key plus an optional
 * password. write sends the key, encrypted with the shared secret key, and the chain as a keyEntry
 * XML body. getMessageString adds the shared key name and the password as request parameters.
 */
package com.tridium.npsdk.test.http.message;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.NKey;
import com.tridium.npsdk.test.http.HttpUtil;
import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecretChars;

import java.io.OutputStream;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.baja.nre.security.SharedSecretKey;
import javax.baja.xml.XWriter;

public class SetKeyEntryMessage
       extends KeyStoreMessage
{
    public SetKeyEntryMessage(String daemonkeyStorePlaceHolder, String alias, byte[] rawKey, X509Certificate[] chain,
        SharedSecretKey sharedSecretKey)
    {
        super(daemonkeyStorePlaceHolder);
        
        add("alias", alias);
        this.alias = alias;
        // Cloning the arrays keeps later changes the caller makes to its own arrays out of the
        // message, though the certificate objects themselves are shared.
        this.chain = chain.clone();
        this.rawKey = rawKey.clone();
        this.password = null;
        this.sharedSecretKey = sharedSecretKey;
    }

    public SetKeyEntryMessage(String daemonkeyStorePlaceHolder, String alias, Key key, char[] password,
        X509Certificate[] chain, SharedSecretKey sharedSecretKey)
    {
        super(daemonkeyStorePlaceHolder);
        
        add("alias", alias);
        this.alias = alias;
        this.chain = chain.clone();
        this.key = key;
        // A null password leaves the field null, so getMessageString sends no passwd parameter.
        if (null != password) this.password = new SecretChars(password, false);
        this.sharedSecretKey = sharedSecretKey;
    }

    @Override
    public String getAction()
    {
        return "setKeyEntry";
    }

    @Override
    public String getMethod()
    {
        return "POST";
    }

    @Override
    public boolean isStateChangeMessage()
    {
        return true;
    }
    
    @Override
    public void write(OutputStream out)
    {
        XWriter xml = null;
        try
        {
            xml = new XWriter(out);
            xml.w("<keyEntry ").attr("alias", alias).w(">");
            // The raw-byte constructor never sets key and the Key constructor never sets rawKey,
            // so at most one key element is written.
            if (null != rawKey)
            {
                xml.w("<key>");
                try(SecretBytes secretBytes = new SecretBytes(rawKey, true))
                {
                    xml.w(Base64.getEncoder().encodeToString(sharedSecretKey.encrypt(secretBytes)));
                }
                xml.w("</key>");
            }
            else if (null != key)
            {
                xml.w("<key>");
                try
                {
                    // NKey serializes the Key, the inherited prepareMessage processes it with the
                    // shared key, and HttpUtil.decodeUrl runs on the result before it becomes the
                    // element text.
                    String keyEncoding = prepareMessage(NKey.encodeToString(key), sharedSecretKey);
                    keyEncoding = HttpUtil.decodeUrl(keyEncoding);
                    xml.w(keyEncoding);
                }
                catch (Exception e) { /* should not occur */ }
                xml.w("</key>");
            }
            // An empty chain leaves out the certChain element; otherwise each certificate gets its
            // own element in array order.
            if ((null != chain) && (chain.length > 0))
            {
                xml.w("<certChain>");
                for (X509Certificate link : chain)
                {
                    xml.w("<certificate>");
                    try
                    {
                        xml.w(CertUtils.encodeX509Certificate(link));
                    }
                    catch (Exception e) { /* should not occur */ }
                    xml.w("</certificate>");
                }
                xml.w("</certChain>");
            }
            xml.w("</keyEntry>");
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (null != xml)
            {
                xml.flush();
                xml.close();
            }
        }
    }

    @Override
    public synchronized String getMessageString()
    {
        // These parameters must be added before the parent builds the string, or they would be
        // missing from its output.
        add("sharedKeyName", sharedSecretKey.getName());
        if (null != password && password.size() > 0)
        {
            String encodedPassword = prepareMessage(password, sharedSecretKey);
            encodedPassword = HttpUtil.decodeUrl(encodedPassword);
            add("passwd", encodedPassword);
            // Closing and nulling the password after its first use makes later calls skip this
            // block.
            password.close();
            password = null;
        }
        return super.getMessageString();
    }

    private final String alias;
    private final X509Certificate[] chain;
    private Key key;
    private byte[] rawKey;
    private SecretChars password;
}
