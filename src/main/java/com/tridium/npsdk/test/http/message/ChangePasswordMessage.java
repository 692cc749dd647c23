/*
 * Builds the daemon request that changes an existing user's password. The user reference and both
 * passwords are encrypted with the shared secret key. The key must be supplied through
 * setSharedKey before getMessageString is called, and that method assembles a fresh query on each
 * call. The connection flags differ for a change to the current user.
 */
package com.tridium.npsdk.test.http.message;

import com.tridium.nre.auth.UserAccount;

/**
 * ChangePasswordMessage sends the HTTP request to ask the \a Daemon process
 * to change the password for an existing user
 */
public class ChangePasswordMessage
        extends EncryptableXmlResponseMessage
{
    public ChangePasswordMessage(UserAccount account, String oldPassword, String newPassword, boolean currentUser)
    {
        this.account = account;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.currentUser = currentUser;
    }

    @Override
    public String getMessageString()
    {
        // Without a key, neither the key name on the next line nor the encrypted fields could be
        // produced, so the method stops here.
        if(sharedSecretKey == null) throw new IllegalStateException("Attempting to generate message string without a shared key for encryption");
        StringBuilder buf = new StringBuilder("acctmgt?update=changepassword&");
        buf.append("sharedKeyName").append("=").append(sharedSecretKey.getName());
        // Unlike the group messages, the user reference is encrypted, whether it is the name or
        // the platform identifier.
        if (account.getPlatformIdentifier() == null) {
            buf.append("&user=");
            buf.append(prepareMessage(account.getFullyQualifiedName()));
        }
        else
        {
            buf.append("&userid=");
            buf.append(prepareMessage(account.getPlatformIdentifier()));
        }
        buf.append("&oldpassword=");
        buf.append(prepareMessage(oldPassword));
        buf.append("&newpassword=");
        buf.append(prepareMessage(newPassword));
        return buf.toString();
    }
    @Override
    public int getConnectionFlags()
    {
        // Returns 16 when currentUser was passed as true and 0 otherwise. The value goes to the
        // daemon connection used for this message.
        return currentUser ? 16 : 0;
    }

    @Override
    public boolean isStateChangeMessage() { return true; }

/// Access
    public UserAccount getAccount() { return account; }
    public String getNewPassword() { return newPassword; }
    public String getOldPassword() { return oldPassword; }

/// Attributes
    private final UserAccount account;
    private final String oldPassword;
    private final String newPassword;
    private final boolean currentUser;
}
