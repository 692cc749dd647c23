package com.tridium.npsdk.test.http.message;

/**
 * This message is used to retrieve the process output from a given object
 * e.g. application, daemon.
 */
public class GetOutputMessage
  extends DaemonMessage
{

    /**
     * Subclasses must set path in their constructors, and getMessageString returns it unchanged.
     * follow and updatesOnly only mirror values already written into path.
     */
    protected StringBuilder path;
    protected boolean follow;
    protected boolean updatesOnly;

    public boolean getFollow() { return follow; }
    public boolean getUpdatesOnly() { return updatesOnly; }

    @Override
    public String getMessageString()
    {
        return path.toString();
    }
}
