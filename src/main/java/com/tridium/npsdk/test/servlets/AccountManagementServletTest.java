package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.message.AddMemberMessage;
import com.tridium.npsdk.test.http.message.AddUserMessage;
import com.tridium.npsdk.test.http.message.ChangePasswordMessage;
import com.tridium.npsdk.test.http.message.CheckUserMessage;
import com.tridium.npsdk.test.http.message.DeleteMemberMessage;
import com.tridium.npsdk.test.http.message.DeleteUserMessage;
import com.tridium.npsdk.test.http.message.XmlResponseMessage;
import com.tridium.nre.auth.GroupAccount;
import com.tridium.nre.auth.UserAccount;

import javax.baja.nre.security.SharedSecretKey;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Tests the account management servlet: adds a user, checks it, changes its
 * password, makes it a member of the admin group, then undoes all of it.
 */
public class AccountManagementServletTest extends NPSDKServletTest
{
  @Override
  public void setup() throws Exception
  {
    // super.setup() resets the verify count before the session request.
    super.setup();
    session.setMethod("GET");
    session.setURI("/auth");
    HttpConnection connection = session.connect();
    connection.checkOk();
    // The admin group's name and id come from the auth/admingroup element of the /auth response.
    // The add-member and delete-member steps need them.
    XElem admingroupElem = XParser.make(connection.getInputStream()).parse().elem("auth").elem("admingroup");
    adminGroup = new GroupAccount(admingroupElem.get("name"), admingroupElem.get("id"));
  }

  /**
   * Verify add user - the daemon adds the test user.
   */
  public void verifyAddUser()
  {
    verifyMessage(new AddUserMessage(user), "add user " + USER);
  }

  /**
   * Verify check user - the daemon accepts the test user's password.
   */
  public void verifyCheckUser()
  {
    try
    {
      // This key is used by both check-user steps and is closed after the user is deleted.
      key = session.generateSharedSecretKey("acctmgtTest");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // verify(false, ...) throws, so check user is never sent without a key.
      verify(false, "Failed to register a shared secret key (" + e.getMessage() + ")");
    }
    verifyMessage(new CheckUserMessage(user, key), "check user " + USER);
  }

  /**
   * Verify change password - the password changes, and the new one checks.
   */
  public void verifyChangePassword()
  {
    verifyMessage(new ChangePasswordMessage(user, PASSWORD, NEW_PASSWORD, false), "change the password of " + USER);
    // A new account object carries NEW_PASSWORD, because user still holds PASSWORD.
    verifyMessage(new CheckUserMessage(new UserAccount(USER, null, COMMENT, NEW_PASSWORD), key), "check the new password of " + USER);
  }

  /**
   * Verify add member - the test user joins the admin group.
   */
  public void verifyAddMember()
  {
    verifyMessage(new AddMemberMessage(adminGroup, user), "add " + USER + " to " + adminGroup.getFullyQualifiedName());
  }

  /**
   * Verify delete member - the test user leaves the admin group.
   */
  public void verifyDeleteMember()
  {
    verifyMessage(new DeleteMemberMessage(adminGroup, user), "remove " + USER + " from " + adminGroup.getFullyQualifiedName());
  }

  /**
   * Verify delete user - the daemon deletes the test user.
   */
  public void verifyDeleteUser()
  {
    verifyMessage(new DeleteUserMessage(user), "delete user " + USER);
    key.close();
  }

  /**
   * Send the message (the session adds the CSRF token and any shared key it
   * still needs) and verify that the daemon answers OK with no error.
   */
  private void verifyMessage(XmlResponseMessage message, String action)
  {
    try
    {
      session.sendMessage(message);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to " + action + " (" + e.getMessage() + ")");
    }
    // Both the HTTP status and the status inside the XML reply must report success.
    verify(session.getLastMessageSc() == 200 && message.getStatus() == XmlResponseMessage.STATUS_SUCCESS,
      "Failed to " + action + " (status " + session.getLastMessageSc() + ")");
  }

  /**
   * list() runs only methods whose names start with "test", so the verify steps run only from
   * here, in this order.
   */
  public void test() throws NPSDKTestException
  {
    // Accounts cannot be added when authentication is read-only, so the whole sequence is skipped.
    if (NiagaraDaemonServletTestRunner.isAuthenticationReadonly)
    {
      System.out.println("NOTE: Skipping account management tests, authentication declared readonly");
      return;
    }
    // Each step needs the one before it: the user must exist before it is checked, changed or
    // added to the group, and is deleted last.
    verifyAddUser();
    verifyCheckUser();
    verifyChangePassword();
    verifyAddMember();
    verifyDeleteMember();
    verifyDeleteUser();
  }

  private static final String USER = "npsdktest";
  private static final String COMMENT = "NPSDK account management test";
  private static final String PASSWORD = "Npsdk-Test-Pw-1";
  private static final String NEW_PASSWORD = "Npsdk-Test-Pw-2";

  private final UserAccount user = new UserAccount(USER, null, COMMENT, PASSWORD);
  private GroupAccount adminGroup;
  private SharedSecretKey key;
}
