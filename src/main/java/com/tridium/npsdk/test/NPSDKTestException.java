/*
 * Unchecked exception type for the NPSDK test code, with constructors for no detail, a message, a
 * cause, or both.
 */
package com.tridium.npsdk.test;

public class NPSDKTestException
    extends RuntimeException
{
  ////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////


  /**
   *  @category Default Constructor
   *  @hidden
   */
  public NPSDKTestException() {}

  public NPSDKTestException(String message) { super(message); }

  public NPSDKTestException(Throwable cause) { super(cause); }

  public NPSDKTestException(String message, Throwable cause) { super(message, cause); }

}
