package com.tridium.nre.platform;

/**
 * Stand-in for Niagara's PlatformUtil (a proprietary NRE class): the
 * process-wide platform provider, loaded once from the class named by the
 * system property niagara.platform.provider, and what kind of platform it is.
 */
public final class PlatformUtil
{
  private PlatformUtil()
  {
  }

  /**
   * The platform provider, created on the first call.
   */
  public static synchronized IPlatformProvider getPlatformProvider()
    throws ReflectiveOperationException
  {
    if (provider == null)
    {
      String name = System.getProperty("niagara.platform.provider");
      provider = (IPlatformProvider) Class.forName(name).getDeclaredConstructor().newInstance();
    }
    return provider;
  }

  /**
   * True if the provider is the NPSDK stand-in provider.
   */
  public static boolean isNpsdkPlatform()
  {
    return NPSDK_PROVIDER.equals(System.getProperty("niagara.platform.provider"));
  }

  /**
   * True on Tridium's own platforms, whose providers are any but the NPSDK
   * one (a vendor's port always runs the NPSDK provider).
   */
  public static boolean isTridiumPlatform()
  {
    String name = System.getProperty("niagara.platform.provider");
    return name != null && !name.equals(NPSDK_PROVIDER);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String NPSDK_PROVIDER = "com.tridium.nre.platform.NativePlatformProviderNpsdk";

  private static IPlatformProvider provider;
}
