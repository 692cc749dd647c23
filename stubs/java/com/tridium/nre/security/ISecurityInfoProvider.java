package com.tridium.nre.security;

import java.io.File;

/**
 * Stand-in for Niagara's ISecurityInfoProvider (a proprietary NRE interface):
 * where the NRE keeps its security files.
 */
public interface ISecurityInfoProvider
{
  /**
   * The security directory (key material, key rings).
   */
  File getSecurityDir();
}
