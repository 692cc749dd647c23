package com.tridium.niagarad.app;

/**
 * Stand-in for Niagara's App (a proprietary niagarad class): the text of an
 * application's status value, as the daemon's station list reports it.
 */
public final class App
{
  private App()
  {
  }

  /**
   * Name of a status value; 1, 2 and 3 are the active statuses.
   */
  public static String statusValueToString(int status)
  {
    if (status < 0 || status >= STATUS_NAMES.length)
    {
      return "unknown(" + status + ")";
    }
    return STATUS_NAMES[status];
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static final String[] STATUS_NAMES =
  {
    "idle", "starting", "running", "stopping", "halted", "failed"
  };
}
