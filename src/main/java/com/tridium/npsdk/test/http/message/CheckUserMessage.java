package com.tridium.npsdk.test.http.message;

import com.tridium.nre.auth.UserAccount;

import javax.baja.nre.security.SharedSecretKey;

/**
 * CheckUserMessage sends the HTTP request to ask the \a Daemon process
 * to check whether user name and password is valid.
 */
public class CheckUserMessage
        extends EncryptableXmlResponseMessage
{
    /**
     * The key is supplied up front, so requiresSharedKey reports false from the start.
     * setSharedKey can still replace it.
     */
    public CheckUserMessage(UserAccount account, SharedSecretKey sharedSecretKey)
    {
        this.account = account;
        this.sharedSecretKey = sharedSecretKey;
    }

    /**
     * The user name and password are both encrypted. The key's name is sent unencrypted beside
     * them.
     */
    @Override
    public String getMessageString()
    {
        StringBuilder buf = new StringBuilder("acctmgt?check=true&user=");
        buf.append(prepareMessage(account.getFullyQualifiedName()));
        buf.append("&password=");
        buf.append(prepareMessage(account.getPassword()));
        buf.append("&").append("sharedKeyName").append("=");
        buf.append(sharedSecretKey.getName());
        return buf.toString();
    }
/// Access
    public UserAccount getAccount() { return account; }

/// Attributes
    private final UserAccount account;
}
