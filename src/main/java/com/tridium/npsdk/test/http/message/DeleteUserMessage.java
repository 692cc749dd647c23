/*
 * Builds, in the constructor, the daemon query that deletes one user account. It uses "userid="
 * with the platform identifier when present, and "user=" with the fully qualified name otherwise,
 * both URL-encoded. The stored account is returned by getAccount, and the request is marked as a
 * state change.
 */
package com.tridium.npsdk.test.http.message;

import com.tridium.npsdk.test.http.HttpUtil;
import com.tridium.nre.auth.UserAccount;

/**
 * DeleteUserMessage sends the HTTP request to ask the \a Daemon process
 * to delete a user account
 */
public class DeleteUserMessage
    extends XmlResponseMessage
{
    public DeleteUserMessage(UserAccount acct)
    {
        account = acct;
        // The query is fixed here and is not rebuilt by getMessageString.
        buf = new StringBuilder("acctmgt?update=deluser&");
        if (acct.getPlatformIdentifier() == null)
        {
            buf.append("user=");
            buf.append(HttpUtil.encodeUrl(acct.getFullyQualifiedName()));
        }
        else
        {
            buf.append("userid=");
            buf.append(HttpUtil.encodeUrl(acct.getPlatformIdentifier()));
        }
    }

/// Access
    public UserAccount getAccount() { return account; }

    @Override
    public String getMessageString()
    {
        return buf.toString();
    }

    @Override
    public boolean isStateChangeMessage() { return true; }

/// Attributes
    private final StringBuilder buf;
    private final UserAccount account;
}
