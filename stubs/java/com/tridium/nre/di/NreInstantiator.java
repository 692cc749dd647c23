package com.tridium.nre.di;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Niagara's NreInstantiator (a proprietary NRE class): a registry
 * of suppliers that creates instances by type.
 */
public class NreInstantiator
{
  /**
   * Register a supplier under its type.
   */
  public synchronized void addSupplier(TypeSupplier<?> supplier)
  {
    suppliers.put(supplier.getType(), supplier);
  }

  /**
   * The instance of the type, created by its supplier on the first call.
   */
  public synchronized <T> T instance(Class<T> type)
    throws NreInstantiationException
  {
    TypeSupplier<?> supplier = suppliers.get(type);
    if (supplier == null)
    {
      throw new NreInstantiationException("No supplier for " + type.getName(), null);
    }
    return type.cast(supplier.get());
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final Map<Class<?>, TypeSupplier<?>> suppliers = new HashMap<>();
}
