package com.tridium.nre.auth;

/**
 * Stand-in for Niagara's NativeAccount (a proprietary NRE class): a platform (operating
 * system) account known by name and, if known, by its platform id (uid / gid).
 */
public class NativeAccount
{
  /**
   * An account named fullyQualifiedName, with platform id platformIdentifier (null if unknown).
   */
  public NativeAccount(String fullyQualifiedName, String platformIdentifier)
  {
    this.fullyQualifiedName = fullyQualifiedName;
    this.platformIdentifier = platformIdentifier;
  }

  /**
   * The account name as the daemon knows it.
   */
  public String getFullyQualifiedName()
  {
    return fullyQualifiedName;
  }

  /**
   * The platform id, or null when unknown (requests then name the account).
   */
  public String getPlatformIdentifier()
  {
    return platformIdentifier;
  }

  private final String fullyQualifiedName;
  private final String platformIdentifier;
}
