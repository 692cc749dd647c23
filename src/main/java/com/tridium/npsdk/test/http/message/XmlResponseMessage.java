/*
 * Base for daemon GET requests whose reply is an XML element. The caller stores the parsed reply
 * or an error text through the setters, and getStatus derives the request state from them.
 */
package com.tridium.npsdk.test.http.message;

import javax.baja.xml.XElem;

public abstract class XmlResponseMessage
       extends DaemonMessage
{
    @Override
    public final String getMethod()
    {
        return "GET";
    }

    public XElem getResponse()
    {
        return response;
    }

    public void setResponse(XElem value)
    {
        response = value;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String value)
    {
        errorMessage = value;
    }

    public int getStatus()
    {
        // Error text always gives STATUS_ERROR; with no error text, a reply element named "error"
        // also gives 2, and a missing reply gives 1.
        if (errorMessage == null)
        {
            if (response == null) return STATUS_INCOMPLETE;
            if ("error".equals(response.name())) return STATUS_ERROR;
            return STATUS_SUCCESS;
        }
        return STATUS_ERROR;
    }

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_INCOMPLETE = 1;
    public static final int STATUS_ERROR = 2;

    private XElem response;
    private String errorMessage;
}
