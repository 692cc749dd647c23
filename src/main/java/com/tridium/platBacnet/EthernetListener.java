package com.tridium.platBacnet;

/**
 * Receives the packets that an Ethernet adapter reads.
 */
public interface EthernetListener
{
  /**
   * Called with each packet received; bytesReceived bytes of packet are valid.
   */
  void receivePacket(byte[] packet, int bytesReceived);
}
