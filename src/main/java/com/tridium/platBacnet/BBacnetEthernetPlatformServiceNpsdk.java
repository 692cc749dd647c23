/*
 * Command-line test driver for the native Ethernet calls reached through
 * BacnetEthernetAdapterNpsdk. Main turns five arguments into a BEthernetPortParameters, installs a
 * NiagaraPolicy and calls runTests, which loads the platethernet library, lists the machine's
 * adapters and validates the arguments against that list. It then drives an adapter created with a
 * null name, first through its Java methods and then through its native entry points, expecting
 * bad input to throw or return -1. Finally it opens the named adapter, sends one hand-built frame,
 * lets a listener print whatever frames arrive for five seconds, cleans up and exits with 7 if any
 * check failed, else 0.
 */
package com.tridium.platBacnet;

import com.tridium.nre.security.policy.NiagaraPolicy;

import java.security.AccessController;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.util.Vector;

public class BBacnetEthernetPlatformServiceNpsdk
{

  public BBacnetEthernetPlatformServiceNpsdk(BEthernetPortParameters portParameters)
  {
    this.portParameters = portParameters;
  }

  public static void Main(String[] args)
  {
    // Requires exactly five arguments; any other count prints usage and exits with 1.
    if (args.length != 5)
    {
      usage();
      System.exit(1);
    }

    System.out.println("class=" + BBacnetEthernetPlatformServiceNpsdk.class.getName());

    String adapterName = args[0];
    String frameDestination = args[1];
    EthernetFilter frameType = EthernetFilter.getEthernetFrameType(args[2]);
    // Boolean.parseBoolean yields true only for "true" in any letter case, so any other text
    // quietly means no VLAN tag.
    boolean useVlanTag = Boolean.parseBoolean(args[3]);
    String framePayload = args[4];

    System.out.println( "Running Ethernet API test with following parameters: \n" +
      " adapterName      = " + adapterName +"\n" +
      " frameDestination = " + frameDestination+"\n" +
      " frameType        = " + frameType+"\n" +
      " useVlanTag       = " + useVlanTag+"\n" +
      " framePayload     = " + framePayload+"\n\n");

    BEthernetPortParameters portParameters = new BEthernetPortParameters(adapterName, frameDestination,
      frameType, useVlanTag, framePayload);

    BBacnetEthernetPlatformServiceNpsdk ethernetApiTester = new BBacnetEthernetPlatformServiceNpsdk(portParameters);
    NiagaraPolicy niagaraPolicy = new NiagaraPolicy();
    // The policy is set after construction but before runTests, so it covers the library load and
    // every native call.
    Policy.setPolicy(niagaraPolicy);
    ethernetApiTester.runTests();

    System.exit(0);
  }

  public static void usage()
  {
    System.out.println();
    System.out.println( "usage:\n" +
      "  test_ethernet <adapterName> <frameDestination> <frameType> <useVlanTag> <framePayload>\n" +

      "    <adapterName>: The name of the Ethernet adapter to send/receive Ethernet frames\n" +
      "    <frameDestination>: The MAC address to use as the destination for assembled Ethernet frame\n" +
      "    <frameType>: Desired Ethernet frame protocol type - BACNET or PROFINET\n" +
      "    <useVlanTag>: Use a 802.1Q VLAN tag in the assembled Ethernet frame (PROFINET only)\n" +
      "    <framePayload>: Hexadecimal string specifying Layer 2 Ethernet frame payload\n\n"
    );
    System.out.println();
  }

  /////////////////////////////////////////////////////////////////
  // Output routines
  /////////////////////////////////////////////////////////////////

  /**
   * Display a message that indicates the named method failed with
   * the specified explanatory text.
   */
  private static void fail(String nativeMethod, String err)
  {
    // Unlike the ACE driver, this fail keeps no shared state; runTests tracks failures in its own
    // local flag.
    System.out.println("Ethernet API Test Failed:" + "\n  method=" + nativeMethod + "\n  error=" + err);
  }

  /**
   * Display a message that indicates the named method succeeded with
   * the specified explanatory text.
   */
  private static void pass(String nativeMethod, String results)
  {
    System.out.println("Ethernet API Test Passed:" + "\n  method=" + nativeMethod + "\n  result=" + results);
  }

  /////////////////////////////////////////////////////////////////
  // Testing of load library routines
  /////////////////////////////////////////////////////////////////

  /**
   * This method is only used for testing purposes.
   */
  protected boolean loadLibraries()
  {
    if (nativesLoaded)
      return true;

    // Printed on every call that actually tries a load, to help diagnose a library that cannot be
    // found.
    System.out.println("java.library.path=" + System.getProperty("java.library.path"));

    // Any Throwable from the load, such as UnsatisfiedLinkError, is caught and printed, so the
    // method returns false rather than throwing.
    return AccessController.doPrivileged((PrivilegedAction<Boolean>) () ->
    {
      try
      {
        System.out.println("Loading ether native library");
        System.loadLibrary("platethernet");
        nativesLoaded = true;
      }
      catch (Throwable e)
      {
        System.err.println("ERROR: Cannot load ether native library");
        e.printStackTrace();
      }
      System.out.println("library loaded=" + nativesLoaded);
      return nativesLoaded;
    });
  }
  private boolean nativesLoaded;

  /**
   * Run the tests against all of the native methods.
   */
  public void runTests()
  {
    // Set by every failed check and turned into exit code 7 at the end.
    boolean failure = false;

    ///////////////////////////
    // load the native library
    ///////////////////////////
    if (!loadLibraries())
    {
      fail("System.loadLibrary()", "Could not load Ethernet natives");
      // Exits with 7 immediately because every later step needs the native library.
      System.exit(7);
    }
    pass("loadLibraries", "Ethernet native library loaded");

    // The three vectors are filled in parallel by queryForAdapters, and entries at the same index
    // describe the same adapter.
    Vector<String> allTitles = new Vector<>();
    Vector<String> allDescriptions = new Vector<>();
    Vector<String> allNames = new Vector<>();
    try
    {
      queryForAdapters(allTitles, allDescriptions, allNames);
      pass("queryForAdapters0", "Adapters loaded");
      System.out.println("[TestCommDriver] Current Ethernet adapter lists:");
      for (int i = 0; i < allTitles.size(); ++i)
      {
        System.out.println("[TestCommDriver]   " + i + " title='" + allTitles.get(i) + "' desc='" + allDescriptions.get(i) + "' name='" + allNames.get(i) + "'");
      }
    }
    catch (Exception e)
    {
      fail("queryForAdapters0", "Failed to query for adapters");
      failure = true;
      e.printStackTrace();
    }

    // Check if any suitable adapters exist on this machine. If not, discontinue
    if (allNames.isEmpty())
    {
      System.out.println("[TestCommDriver] No Ethernet adapters detected, test discontinued");
      System.exit(failure ? 7 : 0);
    }

    if (!allNames.contains(portParameters.getAdapterName()))
      throw new IllegalArgumentException("Invalid test adapter name " + portParameters.getAdapterName() + ", use one of listed 'name' values");

    // VLAN tagging is accepted only for PROFINET frames.
    if (portParameters.getUseVlanTag() && portParameters.getFrameType() == EthernetFilter.BACNET)
      throw new IllegalArgumentException("VLAN tagging not supported with BACnet frames!");

    byte[] destinationAddress = NpsdkUtil.hexStringToBytes(portParameters.getFrameDestination());
    // The destination must decode to exactly 6 bytes, one MAC address, because it fills frame
    // bytes 0 to 5.
    if (destinationAddress.length != 6)
      throw new IllegalArgumentException("Invalid destination frame string, must be hex string, length must be 12");

    // Stays all zeros unless getAddress fills it later, in which case the sent frame carries a
    // zero source address.
    byte[] macAddress = new byte[6];

    // A null adapter name builds an adapter with no real device behind it, used for the negative
    // tests below.
    BacnetEthernetAdapterNpsdk adapter = openAdapter(null, portParameters.getFrameType());
    BacnetEthernetAdapterNpsdk.printErrors = false;

    System.out.println("[TestCommDriver] Testing the 'null' adapter...");

    String commonError = "Failed to get Exception on null adapter using function ";

    //open
    try
    {
      // Each of these four calls must throw on the null adapter; reaching the fail line means it
      // returned normally.
      adapter.open();
      fail("open0", commonError + "open");
      failure = true;
    }
    catch (Exception e)
    {
    }
    //getAddress
    try
    {
      adapter.getAddress(macAddress);
      fail("getAddress0", commonError + "getAddress");
      failure = true;
    }
    catch (Exception e)
    {
    }
    //commStart
    try
    {
      adapter.commStart();
      fail("commStart (Java)", commonError + "commStart");
      failure = true;
    }
    catch (Exception e)
    {
    }
    //startReception
    try
    {
      adapter.startReception();
      fail("startReception (Java)", commonError + "startReception");
      failure = true;
    }
    catch (Exception e)
    {
    }
    //all the rest of the functions that should be no-ops
    try
    {
      // All of these must return normally on the null adapter; any exception ends the whole run
      // with a RuntimeException.
      adapter.run();
      adapter.send(new byte[60], 60);
      adapter.sendPacket(new byte[60]);
      adapter.receivePacket(new byte[60]);
      adapter.stopReception();
      adapter.commStop();
      adapter.commCleanup();
      adapter.close();
    }
    catch (Exception e)
    {
      throw new RuntimeException("Unexpected exception on no-op adapter operation with 'null' adapter", e);
    }

    System.out.println("[TestCommDriver] Tests for 'null' adapter complete");

    // Restored to true once the null-adapter phase ends.
    BacnetEthernetAdapterNpsdk.printErrors = true;

    // call the native methods directly with a null adapter and see what they do
    System.out.println("[TestCommDriver] Testing the 'null' adapter passed to native layer...");

    //getAddress0
    try
    {
      // The first call that throws skips the rest, so fail is reached only if both bad calls
      // return normally.
      adapter.getAddress0(null, new byte[6]);
      adapter.getAddress0("foo", null);

      fail("getAddress0", "Failed to throw exception on bad arguments to getAddress0!");
      failure = true;
    }
    catch (Exception e)
    {
    }

    //bacnetOpen0
    try
    {
      // Each bad argument set must return -1; an exception is also accepted, since the catch block
      // ignores it.
      if ( (adapter.bacnetOpen0(null, 2048, "()") != -1) ||
        (adapter.bacnetOpen0("foo", -1, "()") != -1) ||
        (adapter.bacnetOpen0("foo", -1, null) != -1) )
      {
        fail("bacnetOpen0", "Failed to return -1 on bad arguments to bacnetOpen0!");
        failure = true;
      }
    }
    catch (Exception e)
    {
    }
    //bacnetRead0
    try
    {
      // Each bad read gets its own try block so both cases are checked independently.
      adapter.bacnetRead0(10, null);

      fail("bacnetRead0", "Failed to throw IllegalStateException on bad arguments to bacnetRead0!");
      failure = true;
    }
    catch (Exception e)
    {
    }
    try
    {
      adapter.bacnetRead0(-1, new byte[60]);

      fail("bacnetRead0", "Failed to throw IllegalStateException on bad arguments to bacnetRead0!");
      failure = true;
    }
    catch (Exception e)
    {
    }
    //bacnetWrite0
    try
    {
      // Fail is reported only if all four calls return, so any one exception passes the whole
      // group.
      adapter.bacnetWrite0(-1, new byte[60], 60);
      adapter.bacnetWrite0(10, null, 60);
      adapter.bacnetWrite0(10, new byte[60], -1);
      adapter.bacnetWrite0(10, new byte[60], 60);

      fail("bacnetWrite0", "Failed to throw exception on bad arguments to bacnetWrite0!");
      failure = true;
    }
    catch (Exception e)
    {
    }
    //bacnetClose0
    try
    {
      // Only proves that closing an invalid handle does not let an exception escape; the result is
      // not checked.
      adapter.bacnetClose0(-1);
    }
    catch (Exception e)
    {
    }

    System.out.println("[TestCommDriver] Tests for 'null' adapter passed to native layer complete");

    System.out.println("[TestCommDriver] Testing the with provided '" + portParameters.getAdapterName() + "' adapter");
    try
    {
      // Replaces the null adapter; if openAdapter throws, the finally block cleans up the null
      // adapter instead.
      adapter = openAdapter(portParameters.getAdapterName(), portParameters.getFrameType());
      // The listener is registered before commStart, and the shared instance is the same object
      // the finally block removes.
      adapter.addListener(TestCommEthernetListener.TEST_LISTENER_INSTANCE);
      adapter.commStart();

      try
      {
        adapter.getAddress(macAddress);
      }
      catch (Exception e)
      {
        fail("getAddress (Java)", "Failed to get the MAC address of the requested adapter");
        failure = true;
      }

      byte[] payloadAsBytes = NpsdkUtil.hexStringToBytes(portParameters.getFramePayload());
      // Frame length is header plus optional 4-byte tag plus payload; with the 14-byte header the
      // inline comment gives and a 20-byte payload, an untagged frame is 34 bytes.
      int vlanTagSize = portParameters.getUseVlanTag() ? 4 : 0;
      byte[] frameAsBytes = new byte[EthernetConst.MAC_LAYER_HEADER_LENGTH + vlanTagSize + payloadAsBytes.length]; //ethernet header is 14 bytes, VLAN tag, if present, is 4 bytes
      System.out.println("[TestCommDriver] Prepared frame with length " + frameAsBytes.length);
      // This only logs; frameAsBytes itself is sent unpadded here, and pad is applied only to the
      // copy that is hex-dumped.
      if (frameAsBytes.length < EthernetConst.MIN_ETHER_LENGTH)
      {
        System.out.println("[TestCommDriver] Prepared Ethernet frame length " + frameAsBytes.length + " < " + EthernetConst.MIN_ETHER_LENGTH + ", frame will be padded to minimum length");
      }

      //setup the destination and source addresses
      frameAsBytes[0] = destinationAddress[0];
      frameAsBytes[1] = destinationAddress[1];
      frameAsBytes[2] = destinationAddress[2];
      frameAsBytes[3] = destinationAddress[3];
      frameAsBytes[4] = destinationAddress[4];
      frameAsBytes[5] = destinationAddress[5];
      frameAsBytes[6] = macAddress[0];
      frameAsBytes[7] = macAddress[1];
      frameAsBytes[8] = macAddress[2];
      frameAsBytes[9] = macAddress[3];
      frameAsBytes[10] = macAddress[4];
      frameAsBytes[11] = macAddress[5];
      // Bytes 0 to 5 hold the destination and 6 to 11 the source MAC; for BACnet, bytes 12 and 13
      // hold the payload length big-endian, so a 300-byte payload gives 0x01 and 0x2C, and only
      // the low 16 bits survive.
      if (portParameters.getFrameType() == EthernetFilter.BACNET)
      {
        frameAsBytes[12] = (byte)((payloadAsBytes.length & 0x0000FF00) >> 8);
        frameAsBytes[13] = (byte)(payloadAsBytes.length & 0x000000FF);
      }
      else if (portParameters.getFrameType() == EthernetFilter.PROFINET && portParameters.getUseVlanTag())
      {
        // An 802.1Q tag: TPID 0x8100 followed by a zero tag control field. For PROFINET without a
        // tag, bytes 12 and 13 are left zero by this code.
        frameAsBytes[12] = (byte)0x81;
        frameAsBytes[13] = (byte)0x00;
        frameAsBytes[14] = (byte)0x00;
        frameAsBytes[15] = (byte)0x00;
      }

      // The payload starts right after the header and the optional tag.
      System.arraycopy(payloadAsBytes, 0, frameAsBytes, EthernetConst.MAC_LAYER_HEADER_LENGTH + vlanTagSize, payloadAsBytes.length);
      try
      {
        adapter.sendPacket(frameAsBytes);
      }
      catch (Exception e)
      {
        fail("sendPacket (Java)", "Failed to send the packet as requested");
        failure = true;
      }
      System.out.println("[TestCommDriver] Packet Sent:");
      NpsdkUtil.hexDump((frameAsBytes.length < EthernetConst.MIN_ETHER_LENGTH ? pad(frameAsBytes) : frameAsBytes));

      //try to send an improperly sized packet
      try
      {
        // A 10000-byte frame must be rejected with an exception.
        adapter.sendPacket(new byte[10000]);

        fail("sendPacket (Java)", "Failed to throw exception on invalid packet length 100000");
        failure = true;
      }
      catch (Exception e)
      {
      }

      //allow call backs to occur
      System.out.println("[TestCommDriver] Waiting a few seconds for any packets that might arrive...");

      // Gives the listener five seconds to print any frames that arrive; an interrupted sleep is
      // ignored.
      try { Thread.sleep(5000); } catch (Exception e) {}

      System.out.println("[TestCommDriver] Reception pause complete, completing test");

    }
    finally
    {
      // Each cleanup step has its own try so a failure in one does not skip the others.
      try { adapter.removeListener(TestCommEthernetListener.TEST_LISTENER_INSTANCE); } catch (Exception e) {}
      try { adapter.commStop(); } catch (Exception e) {}
      try { adapter.commCleanup(); } catch (Exception e) {}
    }

    System.out.println("[TestCommDriver] Tests for '" + portParameters.getAdapterName() + "' adapter complete");

    // Every normal path through runTests ends here or at an earlier System.exit.
    System.exit(failure ? 7 : 0);
  }

  /**
   * Prints and hex-dumps each frame handed to it; one shared instance is used for both adding and
   * removing.
   */
  private static class TestCommEthernetListener
    implements EthernetListener
  {
    @Override
    public void receivePacket(byte[] packet, int packetLen)
    {
      System.out.println("[TestCommDriver] Received Packet, packet.length = " + packet.length + ", bytesRcvd = " + packetLen);
      // A negative length is logged but not dumped.
      if (packetLen < 0)
        return;

      // Dumps at most packet.length bytes, so a reported length larger than the array cannot read
      // past it.
      NpsdkUtil.hexDump(packet, 0, Math.min(packet.length, packetLen));

      if (packetLen > packet.length)
      {
        System.out.println("[TestCommDriver] WARNING: Received packet with less bytes (" + packet.length + ") then indicated in bytesRcvd (" + packetLen + ")");
      }
    }

    final static TestCommEthernetListener TEST_LISTENER_INSTANCE = new TestCommEthernetListener();
  }

  /////////////////////////////////////////////////////////////////
  // Tools
  /////////////////////////////////////////////////////////////////

  public static BacnetEthernetAdapterNpsdk openAdapter(String adapterName, EthernetFilter etherType)
  {
    // A thin factory; passing a null name produces the null adapter that the negative tests use.
    return new BacnetEthernetAdapterNpsdk(adapterName, etherType);
  }

  protected static void queryForAdapters(Vector<String> adapterTitles,
                                         Vector<String> adapterDescriptions,
                                         Vector<String> adapterNames)
    throws Exception
  {
    BacnetEthernetAdapterNpsdk.queryForAdapters(adapterTitles,
      adapterDescriptions,
      adapterNames);

    //adapter names may carry the pcap prefix, strip it so plain names are used
    for (int i = 0; i < adapterNames.size(); ++i)
    {
      String adapterName = adapterNames.get(i);
      if (adapterName != null && adapterName.startsWith(PCAP_ADAPTER_PREFIX))
      {
        String newAdapterName = adapterName.substring(PCAP_ADAPTER_PREFIX.length());
        adapterNames.setElementAt(newAdapterName, i);
      }
    }
  }

  /**
   * Copies the frame into a zero-filled array of MIN_ETHER_LENGTH; it is called only for shorter
   * frames, since a longer one would make arraycopy throw.
   */
  private static byte[] pad(byte[] packet)
  {
    byte[] padded = new byte[EthernetConst.MIN_ETHER_LENGTH];
    System.arraycopy(packet, 0, padded, 0, packet.length);
    return padded;
  }

  private final BEthernetPortParameters portParameters;
  private static final String PCAP_ADAPTER_PREFIX = "rpcap://";

}
