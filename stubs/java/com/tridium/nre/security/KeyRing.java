package com.tridium.nre.security;

/**
 * Stand-in for Niagara's KeyRing (a proprietary NRE class): a key ring that
 * KeyRingFactory has loaded, or created, from its files.
 */
public class KeyRing
{
  KeyRing()
  {
  }
}
