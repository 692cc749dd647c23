package com.tridium.npsdk.test.http.message;

import javax.baja.nre.security.SharedSecretKey;

/**
 * Builds its whole query string by hand in getMessageString. Only the shared key name and the
 * prepared password encodings are appended.
 */
public class SystemPasswordMessage
       extends EncryptableXmlResponseMessage
{
    public SystemPasswordMessage()
    {
    }
    /**
     * The no-arg constructor leaves both encodings null. Its message is then just "systempw" and
     * it is not a state change.
     */
    @Override
    public boolean requiresSharedKey()
    {
        return false;
    }

    public SystemPasswordMessage(String newPassword, String oldPassword, boolean checkIfValid, SharedSecretKey sharedSecretKey)
    {
        super();
        this.sharedSecretKey = sharedSecretKey;
        
        // A null password stays null and is never prepared.
        newPasswordEncoding = (newPassword == null) ? null : prepareMessage(newPassword);
        oldPasswordEncoding = (oldPassword == null) ? null : prepareMessage(oldPassword);
        this.checkIfValid = checkIfValid;
    }

    @Override
    public String getMessageString()
    {
        final StringBuilder messageString = new StringBuilder();
        messageString.append("systempw");
        //Don't include a password update if both passwords are not given.
        //Also, if this is meant to check for validity, this should not look
        //to do a password update even if two passwords were given.
        if (checkIfValid)
        {
            // In check mode only one password is sent, and the old one wins when both are given.
            // For example: "systempw?check=true&oldSystemPassword=<enc>&sharedKeyName=<name>".
            messageString.append("?check=true");
            if (oldPasswordEncoding != null)
            {
                messageString.append("&").append("oldSystemPassword").append("=")
                    .append(oldPasswordEncoding);
                // sharedSecretKey must be non-null whenever a password was given, or this throws.
                messageString.append("&").append("sharedKeyName")
                    .append("=").append(sharedSecretKey.getName());
            }
            else if (newPasswordEncoding != null)
            {
                messageString.append("&").append("systemPassword")
                    .append("=").append(newPasswordEncoding);
                messageString.append("&").append("sharedKeyName")
                    .append("=").append(sharedSecretKey.getName());
            }
        }
        else if (newPasswordEncoding != null && oldPasswordEncoding != null)
        {
            // An update needs both passwords. With only one, the result is the bare "systempw".
            messageString.append("?update=true");
        
            messageString.append("&").append("oldSystemPassword").append("=")
            .append(oldPasswordEncoding);
            messageString.append("&").append("sharedKeyName").append("=")
            .append(sharedSecretKey.getName());

            messageString.append("&").append("systemPassword").append("=")
            .append(newPasswordEncoding);
        }
        return messageString.toString();
    }
    
    @Override
    public boolean isStateChangeMessage()
    {
        //Only if a password change/update is getting done do we want to describe
        //this message as a state change message.
        if (oldPasswordEncoding == null && newPasswordEncoding == null) return false;
        return !checkIfValid;
    }
    
    private String oldPasswordEncoding;
    private String newPasswordEncoding;
    private boolean checkIfValid;
}
