package com.tridium.npsdk.test.http.message;

/**
 * Message to get intermediate status of a certificate generation job.
 */
public class CertGenerationStatusMessage
    extends KeyStoreMessage
{
    /**
     * requestId identifies the generation job to poll and is sent as its decimal string.
     */
    public CertGenerationStatusMessage(String keyStoreType, int requestId)
    {
        super(keyStoreType);
        add("requestId", String.valueOf(requestId));
    }

    @Override
    public String getAction()
    {
        return "genCertStatus";
    }
}
