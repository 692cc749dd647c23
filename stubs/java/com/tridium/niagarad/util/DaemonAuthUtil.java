package com.tridium.niagarad.util;

/**
 * Stand-in for Niagara's DaemonAuthUtil (a proprietary niagarad class): the
 * platform daemon's authentication types, named {@code <scheme>/<domain>}:
 * native domains check the operating system's accounts, file domains the
 * daemon's own user file.
 */
public final class DaemonAuthUtil
{
  private DaemonAuthUtil()
  {
  }

  /**
   * True for a type whose accounts are kept in a file.
   */
  public static boolean isFileScheme(String type)
  {
    return type.endsWith("file");
  }

  /**
   * True for a type whose accounts are the operating system's.
   */
  public static boolean isNativeScheme(String type)
  {
    return type.endsWith("native");
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * Every authentication type a platform daemon may report.
   */
  public static final String[] knownAuthenticationTypes =
  {
    "basic/native", "basic/file",
    "scram-sha512/native", "scram-sha512/file",
    "scram-glibc-sha256/native", "scram-glibc-sha256/file",
    "scram-glibc-sha512/native", "scram-glibc-sha512/file"
  };
}
