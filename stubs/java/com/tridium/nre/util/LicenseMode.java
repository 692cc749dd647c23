package com.tridium.nre.util;

/**
 * Stand-in for Niagara's LicenseMode (a proprietary NRE enum): how the host
 * is licensed.
 */
public enum LicenseMode
{
  PERPETUAL,
  SUBSCRIPTION
}
