package com.tridium.npsdk.test.http.message;

import com.tridium.npsdk.test.http.HttpUtil;

/**
 * This message is used to retrieve the process output from a given application.
 */
public class GetAppOutputMessage extends GetOutputMessage
{

    /**
     * appType names both the path and the parameter that carries the app name. For example, "x"
     * gives "x?action=getoutput&x=<name>&follow=false&updatesonly=false".
     */
    public GetAppOutputMessage(String appType, String appName, boolean follow, boolean updatesOnly)
    {
        this.follow = follow;
        this.updatesOnly = updatesOnly;
        path = new StringBuilder(appType);
        path.append("?action=getoutput");
        path.append("&").append(appType).append("=").append(HttpUtil.encodeUrl(appName));
        path.append("&follow=").append(follow);
        path.append("&updatesonly=").append(updatesOnly);
    }
}
