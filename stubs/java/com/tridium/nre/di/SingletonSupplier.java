package com.tridium.nre.di;

import java.lang.reflect.Constructor;

/**
 * Stand-in for Niagara's SingletonSupplier (a proprietary NRE class): creates
 * one instance of an implementation class, reflectively, through the
 * constructor that takes the given arguments.
 */
public class SingletonSupplier<T>
  implements TypeSupplier<T>
{
  /**
   * Supplier of type, implemented by impl, constructed with args.
   */
  public SingletonSupplier(Class<T> type, Class<? extends T> impl, Object... args)
  {
    this.type = type;
    this.impl = impl;
    this.args = args;
  }

  /**
   * The supplied type.
   */
  @Override
  public Class<T> getType()
  {
    return type;
  }

  /**
   * The single instance, created on the first call.
   */
  @Override
  public synchronized T get()
    throws NreInstantiationException
  {
    if (instance == null)
    {
      try
      {
        instance = findConstructor().newInstance(args);
      }
      catch (Exception e)
      {
        throw new NreInstantiationException("Cannot create " + impl.getName(), e);
      }
    }
    return instance;
  }

  private Constructor<? extends T> findConstructor()
    throws NoSuchMethodException
  {
    for (Constructor<?> c : impl.getConstructors())
    {
      Class<?>[] types = c.getParameterTypes();
      boolean matches = types.length == args.length;
      for (int i = 0; matches && i < types.length; i++)
      {
        matches = types[i].isInstance(args[i]);
      }
      if (matches)
      {
        return impl.getConstructor(types);
      }
    }
    throw new NoSuchMethodException(impl.getName() + " has no constructor for the given arguments");
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final Class<T> type;
  private final Class<? extends T> impl;
  private final Object[] args;
  private T instance;
}
