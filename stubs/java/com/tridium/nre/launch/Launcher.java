package com.tridium.nre.launch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Stand-in for the Niagara launcher (a proprietary host program): started by
 * the script bin/nre, which sets niagara.home, niagara.user.home,
 * niagara.platform.provider and java.library.path; it calls the static
 * Main(String[]) of the class named by the first argument with the rest.
 */
public final class Launcher
{
  private Launcher()
  {
  }

  /**
   * Run the named class's static Main(String[]).
   */
  public static void main(String[] args)
    throws Throwable
  {
    if (args.length == 0)
    {
      System.err.println("usage: nre <class> [args]");
      System.exit(1);
    }
    Method main = Class.forName(args[0]).getMethod("Main", String[].class);
    try
    {
      main.invoke(null, (Object)Arrays.copyOfRange(args, 1, args.length));
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
  }
}
