package com.tridium.npsdk.test.http.message;

import java.io.OutputStream;

/**
 * The top-level class for a message sent to the Daemon.
 */
public abstract class DaemonMessage
{
/// Public
    /**
     * Return the actual message to send to the platform
     * @return Message string.
     */
    public abstract String getMessageString();

    /**
     * Method to handle any output that may need to be written out to
     * the socket before reading the response.
     * @param stream The outputStream on the connection
     */
    public void write(OutputStream stream)
    {
        // nothing to write by default
    }

/// HTTP details
    /**
     * Return the HTTP method ("GET", "POST"...). The base DaemonMessage class
     * returns "GET". Override this in subclasses to change the method used.
     * @return HTTP Method.
     */
    public String getMethod() { return "GET"; }

    /**
     * Return the flags for the daemon connection used to send this message.
     * @return The connection flags.
     */
    public int getConnectionFlags() { return 0; }

/// Whether this message modifies the platform state
    public boolean isStateChangeMessage() { return false; }
}
