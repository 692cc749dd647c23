package com.tridium.nre.security.policy;

import java.security.Permission;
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
   * Every permission is implied.
   */
  @Override
  public boolean implies(ProtectionDomain domain, Permission permission)
  {
    return true;
  }
}
