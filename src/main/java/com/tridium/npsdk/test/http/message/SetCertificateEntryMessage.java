/*
 * Builds a POST request that stores one X.509 certificate under an alias in a daemon key store.
 * The constructor hands the key-store argument to KeyStoreMessage and registers the alias as a
 * request parameter through add. write then streams the body as a keyEntry XML element that holds
 * the encoded certificate. isStateChangeMessage reports true for every instance.
 */
package com.tridium.npsdk.test.http.message;

import com.tridium.crypto.core.cert.CertUtils;

import java.io.OutputStream;
import java.security.cert.X509Certificate;

import javax.baja.xml.XWriter;

public class SetCertificateEntryMessage
       extends KeyStoreMessage
{
    public SetCertificateEntryMessage(String daemonkeyStorePlaceHolder, String alias, X509Certificate certificate)
    {
        super(daemonkeyStorePlaceHolder);
        
        add("alias", alias);
        this.alias = alias;
        this.certificate = certificate;
    }

    @Override
    public String getAction()
    {
        return "setCertificateEntry";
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
        // Declared outside the try so the finally block can flush and close whatever writer was
        // opened, even when a write step throws.
        XWriter xml = null;
        try
        {
            xml = new XWriter(out);
            xml.w("<keyEntry ").attr("alias", alias).w(">");
            xml.w("<certificate>");
            try
            {
                // If encoding throws, the exception is caught here and the certificate element is
                // written with no text.
                xml.w(CertUtils.encodeX509Certificate(certificate));
            }
            catch (Exception e) { /* should not occur */ }
            xml.w("</certificate>");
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

    private final String alias;
    private final X509Certificate certificate;
}
