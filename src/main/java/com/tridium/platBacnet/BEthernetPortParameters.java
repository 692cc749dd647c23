/*
 * Immutable holder for the five command-line settings of the Ethernet test, built once in Main and
 * read through getters by runTests.
 */
package com.tridium.platBacnet;

public class BEthernetPortParameters
{

  /**
   * Values are stored exactly as given, with no checks; runTests checks the adapter name,
   * destination length and VLAN combination itself.
   */
  public BEthernetPortParameters(String adapterName, String frameDestination, EthernetFilter frameType,
                                 boolean useVlanTag, String framePayload)
  {
    this.adapterName = adapterName;
    this.frameDestination = frameDestination;
    this.frameType = frameType;
    this.useVlanTag = useVlanTag;
    this.framePayload = framePayload;
  }

  public String getAdapterName()
  {
    return adapterName;
  }

  public String getFrameDestination()
  {
    return frameDestination;
  }

  public EthernetFilter getFrameType()
  {
    return frameType;
  }

  public boolean getUseVlanTag()
  {
    return useVlanTag;
  }

  public String getFramePayload()
  {
    return framePayload;
  }

  private final String adapterName;
  private final String frameDestination;
  private final EthernetFilter frameType;
  private final boolean useVlanTag;
  private final String framePayload;
}
