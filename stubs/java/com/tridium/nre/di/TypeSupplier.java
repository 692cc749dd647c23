package com.tridium.nre.di;

/**
 * Stand-in for Niagara's TypeSupplier (a proprietary NRE class): supplies the
 * instance of one type to an NreInstantiator.
 */
public interface TypeSupplier<T>
{
  /**
   * The type this supplier supplies.
   */
  Class<T> getType();

  /**
   * The instance of the type.
   */
  T get() throws NreInstantiationException;
}
