package com.tridium.npsdk.test.http.message;

import com.tridium.npsdk.test.http.HttpUtil;
import com.tridium.nre.auth.UserAccount;

/**
 * AddUserMessage sends the HTTP request to ask the \a Daemon process
 * to add a new user account.
 *
 * The password can optionally be flagged as a hash.
 */
public class AddUserMessage
        extends EncryptableXmlResponseMessage
{
    public AddUserMessage(UserAccount account)
    {
        this(account, false);
    }

    public AddUserMessage(UserAccount account, boolean sendAsHash)
    {
        this.account = account;
        this.sendAsHash = sendAsHash;
    }

    /**
     * The user name and password are encrypted with the shared key, while the comment is only
     * URL-encoded. A key must be set through setSharedKey before this runs, since its name is
     * appended.
     */
    @Override
    public String getMessageString()
    {
        StringBuilder buf = new StringBuilder("acctmgt?update=adduser&user=");
        buf.append(prepareMessage(account.getFullyQualifiedName()));
        buf.append("&comment=");
        buf.append(HttpUtil.encodeUrl(account.getComment()));
        buf.append("&password=");
        buf.append(prepareMessage(account.getPassword()));
        // Tells the daemon whether the password field already holds a hash rather than plain text.
        buf.append("&hash=").append(sendAsHash ? "true" : "false");
        buf.append("&").append("sharedKeyName").append("=");
        buf.append(sharedSecretKey.getName());
        return buf.toString();
    }

    @Override
    public boolean isStateChangeMessage() { return true; }

/// Access
    public UserAccount getAccount() { return account; }

/// Attributes
    private final boolean sendAsHash;
    private final UserAccount account;
}
