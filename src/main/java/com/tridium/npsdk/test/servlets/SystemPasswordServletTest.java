package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.message.SystemPasswordMessage;

import javax.baja.nre.security.SharedSecretKey;
import javax.baja.xml.XElem;

/**
 * Tests the system passphrase servlet; stops the test run if the default
 * system passphrase is found on the platform.
 */
public class SystemPasswordServletTest extends NPSDKServletTest
{
  @Override
  public void setup() throws Exception
  {
    try
    {
      super.setup();
      // A failure here, including in super.setup, ends the run through the catch below.
      xmlResponse = session.sendMessage(new SystemPasswordMessage());
      rc = session.getLastMessageSc();
    }
    catch (Throwable t)
    {
      exitTestWithMessage("ERROR: Failed to setup system passphrase servlet test (" + t.getMessage() + "), can not determine default system passphrase status");
    }
  }

  /**
   * Verify SC - the system passphrase servlet answers OK with an XML document.
   */
  public void verifySc()
  {
    verify(rc == 200, "Invalid status code (" + rc + ")");
    verify(xmlResponse != null, "No XML response");
  }

  /**
   * Verify XML - read-only and default flags of the system passphrase.
   */
  public void verifyXml()
  {
    verify("systemPassword".equals(xmlResponse.name()), "XML root is not systemPassword");
    String readonly = xmlResponse.get("readonly", null);
    verify(readonly != null, "systempw servlet is missing the 'readonly' property");
    // The runner's static field takes the flag for use outside this test.
    NiagaraDaemonServletTestRunner.isSystemPassphraseReadonly = Boolean.parseBoolean(readonly);

    // A missing default attribute counts as false. A true value stops the run.
    if (xmlResponse.getb("default", false))
    {
      exitTestWithMessage("ERROR: The default system passphrase was found on this platform, test can not continue!" +
        "\n#        Please use Workbench to update the system passphrase and restart.");
    }
  }

  /**
   * Verify failure - an update without the CSRF token is forbidden.
   */
  public void verifyFailure()
  {
    session.setMethod("GET");
    // The update goes without a CSRF token, so 403 is the expected answer.
    session.setURI("/systempw?update=true");
    try
    {
      session.connect().checkStatus(403);
      verify(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
  }

  /**
   * Verify check - the daemon accepts the system passphrase given to the
   * test; this needs a shared key, without one the check is left out.
   */
  public void verifyCheck()
  {
    SharedSecretKey key;
    try
    {
      // Without a key the check is skipped with a note and is not counted as a failure.
      key = session.generateSharedSecretKey("systemPassphraseCheck");
    }
    catch (Exception e)
    {
      System.out.println("  NOTE: no shared key (" + e.getMessage() + "), system passphrase not checked");
      return;
    }
    try
    {
      // An exception is only printed; the last status code decides the verify below.
      session.sendMessage(new SystemPasswordMessage(null, NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE, true, key));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // The key is closed before the verify, whatever the send did.
    key.close();
    verify(session.getLastMessageSc() == 200, "System passphrase check failed (status " + session.getLastMessageSc() + "), system_passphrase not valid?");
  }

  public void test() throws NPSDKTestException
  {
    // Only verifySc and verifyXml end the run on failure. verifyFailure and verifyCheck report
    // their failures as usual.
    try
    {
      verifySc();
      verifyXml();
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      exitTestWithMessage("ERROR: Failed to pass system passphrase servlet test (" + t.getMessage() + "), can not determine default system passphrase status!");
    }
    verifyFailure();
    verifyCheck();
  }

  private XElem xmlResponse;
  private int rc;
}
