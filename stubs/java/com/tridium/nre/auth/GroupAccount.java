package com.tridium.nre.auth;

/**
 * Stand-in for Niagara's GroupAccount (a proprietary NRE class): a platform group.
 */
public class GroupAccount
  extends NativeAccount
{
  /**
   * A group named fullyQualifiedName (platform id platformIdentifier, null if unknown).
   */
  public GroupAccount(String fullyQualifiedName, String platformIdentifier)
  {
    super(fullyQualifiedName, platformIdentifier);
  }
}
