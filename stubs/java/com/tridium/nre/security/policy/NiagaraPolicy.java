package com.tridium.nre.security.policy;

import java.security.AllPermission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;

/**
 * Stand-in for Niagara's NiagaraPolicy (a proprietary NRE class): a security
 * policy that grants every permission to every protection domain.
 */
public class NiagaraPolicy
  extends Policy
{
  /**
   * Return a collection holding AllPermission.
   */
  @Override
  public PermissionCollection getPermissions(ProtectionDomain domain)
  {
    Permissions permissions = new Permissions();
    permissions.add(new AllPermission());
    return permissions;
  }

  /**
   * Every permission is implied.
   */
  @Override
  public boolean implies(ProtectionDomain domain, java.security.Permission permission)
  {
    return true;
  }
}
