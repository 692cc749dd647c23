package com.tridium.nre.security;

/**
 * Stand-in for Niagara's ISecurityInitializer (a proprietary NRE interface):
 * the type under which the NRE security initializer is registered with an
 * NreInstantiator.
 */
public interface ISecurityInitializer
{
  /**
   * The provider of security information (paths) of this initializer.
   */
  ISecurityInfoProvider getSecurityInfoProvider();
}
