package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.message.InitializeSharedSecretKeyMessage;

import javax.baja.nre.security.SharedSecretKey;

/**
 * Tests the shared key servlet: registering a shared secret key.
 */
public class SharedKeyServletTest extends NPSDKServletTest
{
  /**
   * Verify register - the daemon takes a new shared secret key.
   */
  public void verifyRegister()
  {
    try
    {
      // A plain request to / comes before the key is registered.
      session.sendMessage("/");
      key = session.generateSharedSecretKey(KEY_NAME);
      verify(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to register a shared secret key (" + e.getMessage() + ")");
    }
  }

  /**
   * Verify CSRF - registering a key without the CSRF token is forbidden.
   */
  public void verifyCsrf()
  {
    session.setMethod("GET");
    // The key from verifyRegister is used, so verifyRegister must run first. The URI has no CSRF
    // token, so 403 is the expected answer.
    session.setURI(new InitializeSharedSecretKeyMessage(key).getMessageString());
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
    finally
    {
      // The key is closed whether the check passed or not.
      key.close();
    }
  }

  public void test() throws NPSDKTestException
  {
    verifyRegister();
    verifyCsrf();
  }

  private static final String KEY_NAME = "npsdkSharedKeyTest";
  private SharedSecretKey key;
}
