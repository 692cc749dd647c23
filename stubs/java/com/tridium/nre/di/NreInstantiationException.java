package com.tridium.nre.di;

/**
 * Stand-in for Niagara's NreInstantiationException (a proprietary NRE class):
 * an NreInstantiator could not create an instance.
 */
public class NreInstantiationException
  extends Exception
{
  /**
   * Exception with a message and its cause.
   */
  public NreInstantiationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
