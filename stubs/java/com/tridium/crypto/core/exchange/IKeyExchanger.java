package com.tridium.crypto.core.exchange;

import com.tridium.nre.security.SecretBytes;

/**
 * Stand-in for Niagara crypto-core's IKeyExchanger (a proprietary interface): the client
 * side of a password-authenticated key exchange, run after SCRAM on the same connection.
 */
public interface IKeyExchanger
{
  /**
   * Prepare the exchange.
   */
  void init();

  /**
   * Start the exchange from the SCRAM salted password; return the client's public value.
   */
  byte[] doInitialStep(SecretBytes saltedPassword);

  /**
   * First call: the server's public value in, the client's evidence out. Second call:
   * the server's evidence in (verified, SecurityException if wrong), null out.
   */
  byte[] doExchangeStep(byte[] in);

  /**
   * The session key once the exchange succeeded, else null.
   */
  byte[] getKey();
}
