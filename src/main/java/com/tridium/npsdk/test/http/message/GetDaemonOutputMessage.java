package com.tridium.npsdk.test.http.message;

/**
 * This message is used to retrieve the daemon process output.
 */
public class GetDaemonOutputMessage extends GetOutputMessage
{

    /**
     * The booleans are written as text, for example
     * "getdaemonoutput?follow=true&updatesonly=false".
     */
    public GetDaemonOutputMessage(boolean follow, boolean updatesOnly)
    {
        this.follow = follow;
        this.updatesOnly = updatesOnly;
        path = new StringBuilder("getdaemonoutput");
        path.append("?follow=").append(follow);
        path.append("&updatesonly=").append(updatesOnly);
    }
}
