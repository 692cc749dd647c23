package javax.baja.nre.security;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for Niagara's TlsCipherSuiteGroup (a proprietary baja type): a group of TLS
 * cipher suites, of which those this JDK supports are enabled.
 */
public class TlsCipherSuiteGroup
{
  /**
   * A group of the named suites, in order of preference.
   */
  public TlsCipherSuiteGroup(String... suites)
  {
    this.suites = suites.clone();
  }

  /**
   * The group's suites that the JDK's default SSLContext supports.
   */
  public String[] getEnabledCipherSuites()
  {
    try
    {
      List<String> supported = Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
      return Arrays.stream(suites).filter(supported::contains).toArray(String[]::new);
    }
    catch (Exception e)
    {
      throw new IllegalStateException("No default SSLContext", e);
    }
  }

  private final String[] suites;
}
