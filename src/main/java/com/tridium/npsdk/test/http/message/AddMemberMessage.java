/*
 * Builds the daemon account-management query that adds one user to one group, and keeps both
 * accounts for the getters. The query is built once in the constructor. Each account is named by
 * its platform identifier when it has one, and by its fully qualified name otherwise. Every value
 * is URL-encoded through HttpUtil, and the request is marked as changing platform state.
 */
package com.tridium.npsdk.test.http.message;

import com.tridium.npsdk.test.http.HttpUtil;
import com.tridium.nre.auth.GroupAccount;
import com.tridium.nre.auth.UserAccount;

/**
 * AddMemberMessage sends the HTTP request to ask the \a Daemon process
 * to add a member to a group
 */
public class AddMemberMessage
    extends XmlResponseMessage
{
    public AddMemberMessage(GroupAccount groupAccount, UserAccount userAccount)
    {
        this.userAccount = userAccount;
        this.groupAccount = groupAccount;
        // The query text is copied in here, so later changes to either account object do not
        // change what getMessageString returns.
        buf = new StringBuilder("acctmgt?update=addgrpmbr&");
        // Example: a group with no platform identifier gives "group=<encoded name>". A group with
        // one gives "groupid=<encoded id>".
        if (groupAccount.getPlatformIdentifier() == null)
        {
            buf.append("group=");
            buf.append(HttpUtil.encodeUrl(groupAccount.getFullyQualifiedName()));
        }
        else
        {
            buf.append("groupid=");
            buf.append(HttpUtil.encodeUrl(groupAccount.getPlatformIdentifier()));
        }
        // The member follows the same rule, as "member=" or "memberid=".
        if (userAccount.getPlatformIdentifier() == null)
        {
            buf.append("&member=");
            buf.append(HttpUtil.encodeUrl(userAccount.getFullyQualifiedName()));
        }
        else
        {
            buf.append("&memberid=");
            buf.append(HttpUtil.encodeUrl(userAccount.getPlatformIdentifier()));
        }
    }

    @Override
    public String getMessageString()
    {
        return buf.toString();
    }

    @Override
    public boolean isStateChangeMessage() { return true; }

/// Access
    public UserAccount getUserAccount() { return userAccount; }
    public GroupAccount getGroupAccount() { return groupAccount; }

/// Attributes
    private final StringBuilder buf;
    private final UserAccount userAccount;
    private final GroupAccount groupAccount;
}
