package com.tridium.platMstp;

import com.tridium.nre.security.policy.NiagaraPolicy;

import java.security.AccessController;
import java.security.Policy;
import java.security.PrivilegedAction;

/**
 * Class for testing native MSTP (wrapper component) interface.
 * 1. Loads and links native methods
 * 2. Open a serial port
 * 3. Register message listener
 * 4. Send a series of APDUs using sendFrame0()
 * 5. Wait for messages for a short time (to see if any received).
 * 6. Shuts down.
 */
public class BBacnetMstpPlatformServiceNpsdk
{
  private boolean nativesLoaded;

  private final String serPort;
  private final int baud;
  private final int tsAddr;
  private final int maxMaster;
  private final int maxInfoFrames;
  private final int numMessages;
  private final int dest;
  /**
   * Incremented only by the listener thread and read by the main thread after the sends. volatile
   * makes the latest count visible to the main thread.
   */
  private volatile int numReceivedFrames;

  public BBacnetMstpPlatformServiceNpsdk(String serPort,
                          int baud,
                          int tsAddr,
                          int maxMaster,
                          int maxInfoFrames,
                          int numMessages,
                          int dest)
  {
    this.serPort = serPort;
    this.baud = baud;
    this.tsAddr = tsAddr;
    this.maxMaster = maxMaster;
    this.maxInfoFrames = maxInfoFrames;
    this.numMessages = numMessages;
    this.dest = dest;
  }

  /**
   * Expects exactly seven arguments. The six numeric ones are parsed before any range check, so a
   * non-numeric value throws NumberFormatException instead of printing usage. maxInfoFrames and
   * numMsgs are not range-checked.
   */
  public static void Main(String[] args)
  {
    if (args.length != 7)
    {
      usage();
      System.exit(1);
    }

    System.out.println("class="+BBacnetMstpPlatformServiceNpsdk.class.getName());

    String serPortStr = args[0];
    int baudrate = Integer.parseInt(args[1]);
    int tsa = Integer.parseInt(args[2]);
    int mm = Integer.parseInt(args[3]);
    int mif = Integer.parseInt(args[4]);
    int numMsgs = Integer.parseInt(args[5]);
    int dest = Integer.parseInt(args[6]);

    // This node's address must be 0-254, while dest may be 0-255. maxMaster must be 1-255.
    if ((tsa < 0) || (tsa > 254) || (dest < 0) || (dest > 255) || (mm < 1) || (mm > 255))
    {
      usage();
      System.exit(1);
    }

    // Only the six baud rates listed in usage are accepted.
    if ((baudrate != 115200) &&
        (baudrate != 76800)  &&
        (baudrate != 57600) &&
        (baudrate != 38400) &&
        (baudrate != 19200) &&
        (baudrate != 9600))
    {
      usage();
      System.exit(1);
    }

    System.out.println("Running MSTP API test with following parameters: \n serPort            = "+serPortStr+
                       "\n baud               = "+baudrate+
                       "\n addr               = "+tsa+
                       "\n max master         = "+mm+
                       "\n max info frames    = "+mif+
                       "\n number of app msgs = "+numMsgs+
                       "\n dest addr          = "+dest+
                       "\n\nNOTE: this test requires the use of an external MSTP device properly configured to operate\n"+
                       "      at the desired test baudrate and with a known MSTP address\n");

    BBacnetMstpPlatformServiceNpsdk mstpApiTester = new BBacnetMstpPlatformServiceNpsdk(serPortStr,
                                                              baudrate,
                                                              tsa,
                                                              mm,
                                                              mif,
                                                              numMsgs,
                                                              dest);

    // setup platform security
    NiagaraPolicy niagaraPolicy = new NiagaraPolicy();
    Policy.setPolicy(niagaraPolicy);

    mstpApiTester.runTests();

    System.exit(0);
  }

  public static void usage()
  {
    System.out.println();
    System.out.println("usage:\n"+
                       "  test_mstp <serport> <baud> <tsAddr> <maxMaster> <maxInfoFrames> <numMsgs> <destAddr>\n"+
                       "    <serPort>: os specifics, such as /dev/ser2 or /dev/usbser2, etc\n"+
                       "    <baud>: must be 9600, 19200, 38400, 57600, 76800, or 115200\n"+
                       "    <tsAddr>: MSTP address of this (testing) node (0-254)\n"+
                       "    <maxMaster>: max master which a poll for master message from this node will poll for\n"+
                       "    <maxInfoFrames>: maximum number of frames to send before passing the token\n"+
                       "    <numMsgs>: application level messages (whois) to send for this test\n"+
                       "    <destAddr>: destination address of other node on the trunk (0-255)\n"+
                       "\n"+
                       "NOTE: This test requires the use of an external MSTP device properly configured to operate\n"+
                       "      at the desired test baudrate and with a known MSTP address\n");
    System.out.println();
  }

  private static void fail(String nativeMethod, String err)
  {
    System.out.println("MSTP API Test Failed:\n"+
                       "  method="+nativeMethod+"\n"+
                       "  error="+err);
  }

  private static void pass(String nativeMethod, String results)
  {
    System.out.println("MSTP API Test Passed:\n"+
                       "  method="+nativeMethod+"\n"+
                       "  result="+results);
  }

  /**
   * Succeeds at most once; a failed load is tried again on the next call. Throwable is caught so
   * that link errors are returned as false.
   */
  protected boolean loadLibraries()
  {
    if (nativesLoaded)
      return true;

    System.out.println(
      "java.library.path=" + System.getProperty("java.library.path"));

    return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
    {
      public Boolean run()
      {
        try
        {
          System.out.println("Loading mstpnpsdk native library");
          System.loadLibrary("mstpnpsdk");
          nativesLoaded = true;
        }
        catch (Throwable e)
        {
          System.out.println("Cannot load mstpnpsdk native library");
          e.printStackTrace();
        }
        System.out.println("library loaded=" + nativesLoaded);
        return nativesLoaded;
      }
    });
  }

  /**
   * Loads the natives, opens and configures the MSTP driver, sends the
   * requested number of WHOIS messages to the destination node while a
   * listener thread counts received frames, then closes the driver.
   * Exits the JVM with status 7 on failure, 0 otherwise.
   */
  public void runTests()
  {
    boolean failure = false;

    if (!loadLibraries())
    {
      fail("System.loadLibrary()", "Could not load MSTP natives");
      System.exit(7);
    }
    pass("loadLibraries", "MSTP native library loaded");

    init0();
    pass("init0", "MSTP native initialization successful");

    // open the device driver

    int handle = openDriver0(serPort, baud, tsAddr, maxMaster, maxInfoFrames);

    // -1 means the serial port could not be opened.
    if (handle == -1)
    {
      fail("openDriver0()", "Could not open MSTP port: "+serPort);
      System.exit(7);
    }

    // The driver already received these values at open; the setters below apply them again on the
    // handle. They run outside the try below, so an exception from them does not take the exit-7
    // path.
    pass("openDriver0", "handle="+handle);

    // set params

    setBaudRate0(handle, baud);
    pass("setBaudRate0", "handle="+handle);

    setAddress0(handle, tsAddr);
    pass("setAddress0", "handle="+handle);

    setMaxMaster0(handle, maxMaster);
    pass("setMaxMaster0", "handle="+handle);

    setMaxInfoFrames0(handle, maxInfoFrames);
    pass("setMaxInfoFrames0", "handle="+handle);

    // Listen for frames received on the trunk

    MstpTrunkListener listener = new MstpTrunkListener(handle);
    // Daemon thread, so a listener still inside rcvFrame0 does not keep the JVM alive.
    Thread rxThread = new Thread(listener, "mstpRx");
    rxThread.setDaemon(true);
    rxThread.start();

    // Gives the listener and the driver 5 s before the first send. An interruption only cuts the
    // wait short.
    try { Thread.sleep(5000); } catch (InterruptedException e) { }

    try
    {
      // The same 8-byte payload is sent on every try.
      byte[] whois = new byte[] { 0x01, 0x20, (byte)0xFF, (byte)0xFF, 0x00, (byte)0xFF, 0x10, 0x08 };

      for (int i = 0; i < numMessages; i++)
      {
        System.out.println("SEND WHOIS, try=" + i);
        byte[] tx = new byte[whois.length];
        System.arraycopy(whois, 0, tx, 0, whois.length);
        txWrite(handle, dest, tx, tx.length);
        // One second between sends, so a run lasts at least 5 + numMessages seconds.
        try { Thread.sleep(1000); } catch (InterruptedException e) { }
      }

      System.out.println("number of message sent = " +numMessages);
      System.out.println("number of messages received = " + numReceivedFrames);

      if (numReceivedFrames != numMessages)
      {
      }

      // closeDriver0 must come before cleanup0. Both are skipped if a send throws.
      closeDriver0(handle);
      pass("closeDriver0", "handle "+handle+" closed");

      cleanup0();
      pass("cleanup0", "handle "+handle+" closed");
    }
    catch (Exception e)
    {
      fail("general test failure", "Exception: "+e);
      e.printStackTrace();
      failure = true;
    }

    try
    {
      // The flag is set before the interrupt, so a frame returned after this point is not counted.
      // Errors here are ignored because the JVM exits next.
      listener.requestStop();
      rxThread.interrupt();
    }
    catch (Exception e)
    {
    }

    System.exit(failure?7:0);
  }

  /**
   * Transmit/write a packet over the RS485 bus.
   * @param destinationAddress The MSTP address of the destination node.
   * @param bufferToWrite The packet to transmit
   * @param bufferLength The length of the packet
   */
  private void txWrite(int handle, int destinationAddress, byte[] bufferToWrite, int bufferLength)
  {
    System.out.println("write " + bufferLength + " bytes [" + bytesToHexString(bufferToWrite, bufferLength) + "] to " + Integer.toHexString(destinationAddress));

    // The native receives an array exactly bufferLength long. A bufferLength larger than the
    // source array throws IndexOutOfBoundsException.
    byte[] sendBufferCopy;
    sendBufferCopy = new byte[bufferLength];
    System.arraycopy(bufferToWrite, 0, sendBufferCopy, 0, bufferLength);

    final boolean dataExpectingReply = false;

    // Only the low 8 bits of the address are sent, e.g. 255 becomes (byte) 0xff. DER false means
    // no reply is expected.
    sendFrame0(handle, (byte) (destinationAddress & 0xff), sendBufferCopy, dataExpectingReply);
    pass("sendFrame0", "wrote "+bufferLength+" bytes to "+Integer.toHexString(destinationAddress)+", DER="+dataExpectingReply);
  }

  /**
   * null gives "null", and an empty array or len 0 gives "". len must not exceed b.length.
   * Example: {0x01, 0x20} gives "0120".
   */
  public static String bytesToHexString(byte[] b, int len)
  {
    boolean first = true;
    String delimeter = "";
    
    if (b == null)
    {
      return "null";
    }
    
    if (b.length == 0)
    {
      return "";
    }

    if (len==0)
    {
      return "";
    }
    
    StringBuilder s = new StringBuilder();
    
    for (int i = 0; i < len; i++)
    {
      if (!first)
        s.append(delimeter);
      if ((b[i] & 0xff) < 0x10)
        s.append("0");
      s.append(Integer.toHexString(b[i] & 0xff));
      first = false;
    }
    
    return s.toString();
  }  

  /**
   * Initializes the native MSTP layer.
   * Make sure this is called once before openDriver0().
   */
  private native boolean init0();

  /**
   * Cleans up the native MSTP layer.
   * Make sure this is called once after calling closeDriver0().
   */
  private native void cleanup0();

  /**
   * Creates a new serial driver object and opens the serial port.
   * @param port The serial port to open (i.e. /dev/ser2, /dev/modser0, \\.\COM1, etc)
   * @param baudRate 9600, 19200, 38400, 57600, 76800, or 115200
   * @param address The MSTP address of this device.
   * @param maxMaster  The master with the highest MAC address which will be polled by the token by this driver.
   * @param maxInfoFrames  The max number of frames a single node can transmit before passing the token.
   * @return the driver handle, or -1 if the port could not be opened
   */
  private native int openDriver0(String port, int baudRate, int address, int maxMaster, int maxInfoFrames);

  /**
   * Closes the specified serial driver object.
   * Make sure this is called once before calling cleanup0().
   */
  private native void closeDriver0(int handle);

  /**
   * Receives the next frame from the driver into the given frame object.
   */
  private native void rcvFrame0(int handle, MstpFrame frame);

  /**
   * transmit and send a packet of data
   * @param destination MAC address of the receiving device.
   * @param DER Whether this packet expects a reply.
   */
  private native void sendFrame0(int handle, byte destination, byte[] data, boolean DER);

  /**
   * Sets the local baudrate
   * @param baudrate 9600, 19200, 38400, 57600, 76800, or 115200
   * @param handle The specified driver handle.
   */
  private native void setBaudRate0(int handle, int baudrate);

  /**
   * Sets the maximum master address on the MSTP network.
   * @param max The master with the highest MAC address which will be polled by the token by this driver.
   * @param handle Specified driver handle.
   */
  private native void setMaxMaster0(int handle, int max);

  /**
   * Sets the maximum data frames this driver can send durring a token cycle.
   * @param max Max number to send.
   * @param handle The specified driver handle
   */
  private native void setMaxInfoFrames0(int handle, int max);

  /**
   * set this device's controller MAC / MSTP address
   * @param address the MSTP address
   */
  private native void setAddress0(int handle, int address);

  /**
   * get this device's controller MAC / MSTP address
   * @param handle
   * @return the MSTP address
   */
  private native int getAddress0(int handle);

  ///////////////////////////////////////////////////////////////////////
  // Classes
  ///////////////////////////////////////////////////////////////////////

  /**
   * Implementation of the MstpTrunkListener object that listens for all
   * MSTP messages received from the serial port.
   */
  private final class MstpTrunkListener
    implements Runnable
  {
    private MstpTrunkListener(int handle)
    {
      this.handle = handle;
    }

    /**
     * Receives one frame per pass into a fresh MstpFrame. Any exception, including one from null
     * frame data, ends the listener.
     */
    public void run()
    {
      System.out.println("MSTP trunk listener starting");

      while (!stopRequested)
      {
        try
        {
          MstpFrame frame = new MstpFrame();
          rcvFrame0(handle, frame);

          // A frame that returns after requestStop is dropped uncounted.
          if (!stopRequested)
          {
            System.out.println("Frame received");

            // Only this thread writes the counter, so the non-atomic increment has no competing
            // writer.
            numReceivedFrames++;
            System.out.println(" src addr = " + frame.getSrcAddr());
            System.out.println(" data = " + bytesToHexString(frame.getData(), frame.data.length));
            System.out.println(" der  = " + frame.getDataExpectingReply());
            continue;
          }
        }
        catch (Exception e)
        {
          // stop listening when a receive fails
        }
        // Reached on a stop request or a failed receive.
        break;
      }

      System.out.println("MSTP trunk listener done");
    }

    public void requestStop()
    {
      this.stopRequested = true;
    }

    /**
     * volatile so the loop sees the stop set by the main thread.
     */
    volatile boolean stopRequested;
    final int handle;
  }


}
