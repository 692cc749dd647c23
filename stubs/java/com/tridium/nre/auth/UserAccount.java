package com.tridium.nre.auth;

/**
 * Stand-in for Niagara's UserAccount (a proprietary NRE class): a platform user with a
 * comment and a clear-text password.
 */
public class UserAccount
  extends NativeAccount
{
  /**
   * A user named fullyQualifiedName (platform id platformIdentifier, null if unknown).
   */
  public UserAccount(String fullyQualifiedName, String platformIdentifier, String comment, String password)
  {
    super(fullyQualifiedName, platformIdentifier);
    this.comment = comment;
    this.password = password;
  }

  /**
   * The account comment (GECOS field).
   */
  public String getComment()
  {
    return comment;
  }

  /**
   * The clear-text password.
   */
  public String getPassword()
  {
    return password;
  }

  private final String comment;
  private final String password;
}
