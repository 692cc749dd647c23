package com.tridium.platBacnet;

import java.util.Vector;

/**
 * This class handles all the low level details of the BACnet ethernet driver,
 * with wrapper methods to handle startup and shutdown,
 * sending and receiving packets,
 * and getting the MAC address of the adapter.
 */
public class BacnetEthernetAdapterNpsdk
        implements Runnable, EthernetConst
{

    private static final String E_BACNET_STACK_LINK_ETHERNET_DRIVER_OPEN_FAILED =
            "Ethernet driver failed to open";

    private static final String E_BACNET_STACK_LINK_ETHERNET_DRIVER_CLOSE_FAILED =
            "Ethernet driver failed to close";
    private static final String NONE_ADAPTER_NAME = "none";


    /**
     * Constructor
     *
     * @param adapterName name of the Ethernet adapter to attempt to open
     */
    public BacnetEthernetAdapterNpsdk(String adapterName)
    {
        this(adapterName, EthernetFilter.BACNET);
    }

    /**
     * Constructor
     *
     * @param adapterName name of the Ethernet adapter to attempt to open
     * @param etherType   Type of Ethernet Frame
     */
    public BacnetEthernetAdapterNpsdk(String adapterName, EthernetFilter etherType)
    {
        this.adapterName = adapterName;
        if (etherType == null)
        {
            throw new IllegalArgumentException("EtherType must be specified");
        }
        this.etherType = etherType;
    }

    /**
     * Returns the name of the Ethernet adapter.
     */
    public String getAdapterName()
    {
        return adapterName;
    }

    /**
     * Tell the base driver code to open the adapter with the
     * given name, request a packet receive buffer of the given
     * size, and attempt to filter only for packets that match the
     * given filter.
     */
    public void commStart()
    {
        try
        {
            System.out.println("Communications starting on Ethernet adapter '" + adapterName + '\'');
            this.open();
            System.out.println("Opened Ethernet device handle '" + deviceHandle + '\'');

            receptionThread = new Thread(this,
                    "EthRcv_" +
                    adapterName + '_' +
                    ++threadsStarted);
            System.out.println("Created Ethernet packet reception thread '" +
                    receptionThread.getName() + '\'');

            if (!receptionThread.isAlive())
            {
                // Cleared before start so that the wait below ends only when run() sets it.
                alive = false;
                receptionThread.setDaemon(true);
                receptionThread.start();
                activeReceptionThreadID = receptionThread.getId();
                int patience = 0;
                // Waits at most 20 x 250 ms = 5 s for run() to report that it is running.
                while (!alive && (patience++ < 20))
                {
                    try
                    {
                        Thread.sleep(250L);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                // For the "none" adapter open() leaves the handle at -1, so run() returns without
                // setting alive and this throws.
                if (!alive || !receptionThread.isAlive())
                {
                    throw new Exception("Ethernet reception thread failed to start in timely fashion");
                }
            }
            System.out.println("Communications started on Ethernet adapter '" + adapterName + '\'');
        }
        catch (Exception e)
        {
            if (printErrors)
            {
                System.err.println("ERROR: " +
                        E_BACNET_STACK_LINK_ETHERNET_DRIVER_OPEN_FAILED);
                e.printStackTrace();
            }
            // Open failures reach the caller unchecked, whatever the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Tell the base driver code to close the adapter, and interrupt
     * any threads that might be waiting.
     */
    public void commStop()
    {
        try
        {
            System.out.println("Communications stopping on Ethernet adapter '" + adapterName + '\'');
            // Sets done so the read loop exits on its next check, and closes the handle if it is
            // not already closed.
            stopReception();
            // Prevents run() from restarting reception after the read loop returns.
            alive = false;

            if (receptionThread != null)
            {
                receptionThread.interrupt();
                System.out.println("Stop requested for Ethernet packet reception thread '" +
                        receptionThread.getName() + '\'');
            }
            // Does nothing if stopReception already closed the handle. Covers the case where done
            // was already true and stopReception skipped closing.
            this.close();
            System.out.println("Closed Ethernet device handle");
            if (receptionThread != null)
            {
                System.out.println("Waiting for the reception thread to terminate...");
                // Waits at most TERMINATION_PAUSE_MS (10 s); a thread still blocked after that is
                // left running and only its reference is dropped.
                receptionThread.join(TERMINATION_PAUSE_MS);
                if (receptionThread.isAlive())
                {
                    System.out.println("Reception thread did not terminate in a timely fashion after close, abandoning thread");
                }
                receptionThread = null;
                // Clearing the ID makes an abandoned thread that later wakes fail its
                // active-thread checks and return instead of changing state.
                activeReceptionThreadID = 0;
                System.out.println("Reception thread terminated");
            }
            System.out.println("Communications stopped on Ethernet adapter '" + adapterName + '\'');
        }
        catch (Exception e)
        {
            if (printErrors)
            {
                System.err.println("ERROR: " +
                        E_BACNET_STACK_LINK_ETHERNET_DRIVER_CLOSE_FAILED);
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the Ethernet driver's thread and listener references to
     * allow garbage collection after the Ethernet driver has been
     * stopped.
     */
    public void commCleanup()
    {
        // Call only after commStop; a thread that is still running would lose its active-thread
        // status here.
        receptionThread = null;
        activeReceptionThreadID = 0;
        listener = null;
    }


    /**
     * Simply send the given packet to the Ethernet device via send.
     */
    public void sendPacket(byte[] packet)
            throws Exception
    {
        send(packet, packet.length);
    }


    /**
     * Matches "none" in any letter case; a null or empty name is not the none adapter.
     */
    public boolean isNoneAdapter()
    {
        return ((getAdapterName() != null) &&
                (!getAdapterName().isEmpty()) &&
                (getAdapterName().equalsIgnoreCase(NONE_ADAPTER_NAME)));
    }

    /**
     * Keep a reference to the listener that receives packets from this driver.
     */
    public void addListener(EthernetListener listener)
    {
        this.listener = listener;
    }

    /**
     * Clear the reference to the listener if it is the given one.
     */
    public void removeListener(EthernetListener listener)
    {
        // Compares by identity, so a different listener instance stays registered.
        if (this.listener == listener) this.listener = null;
    }


    /**
     * Start reading the given Ethernet adapter, and continue until
     * stopReception is called.  If the read ever returns an error
     * while reception is still active, pause RECEPTION_PAUSE_MS milliseconds,
     * then try to restart the read.  After the read has been stopped for
     * any reason, update state accordingly.
     */
    public void run()
    {
        // start reception thread only if handle is valid
        if (deviceHandle == -1)
        {
            if (printErrors)
            {
                System.err.println("ERROR: Ethernet packet reception thread can not run with closed device handle, stopping thread");
            }
            return;
        }
        alive = true;
        System.out.println("Ethernet packet reception thread '" +
                Thread.currentThread().getName() + "' starting");

        while (alive)
        {
            try
            {
                // Returns normally when reception is stopped or this thread has been superseded;
                // only the active thread may clear alive.
                startReception();
                // Check to ensure current thread is the active reception thread before
                // setting alive to false
                if (Thread.currentThread().getId() != activeReceptionThreadID)
                {
                    // A superseded thread leaves alive alone, because that flag now belongs to the
                    // newer thread.
                    System.out.println("Ethernet packet reception thread '" + Thread.currentThread().getId() +
                            " is no longer active, returning immediately");
                    return;
                }
                alive = false;
            }
            catch (IllegalStateException ise)
            {
                // Thrown when the handle is already closed at start; retrying would fail the same
                // way, so the loop ends.
                if (printErrors)
                {
                    System.err.println("ERROR: Fatal error in Ethernet packet reception, terminating reception loop");
                    ise.printStackTrace();
                }
                alive = false;
            }
            catch (Exception e)
            {
                if (printErrors)
                {
                    System.err.println("WARNING: Error in Ethernet packet reception");
                    e.printStackTrace();
                }
                // abort reception if the handle has been closed
                if (deviceHandle == -1)
                {
                    System.out.println("Reception thread read handle is closed after Exception, terminating reception loop");
                    alive = false;
                    break;
                }
                System.out.println("Restarting reception in " + RECEPTION_PAUSE_MS + " seconds...");
                try
                {
                    // RECEPTION_PAUSE_MS is 5000 ms. An interrupt from commStop ends the wait
                    // early, and the loop then sees alive false.
                    Thread.sleep(RECEPTION_PAUSE_MS);
                }
                catch (InterruptedException ie)
                {
                }
            }
        }
        try
        {
            // Makes sure done is set and the handle closed however the loop ended.
            stopReception();
        }
        catch (Exception e)
        {
            if (printErrors)
            {
                System.err.println("ERROR: Error stopping Ethernet packet reception");
                e.printStackTrace();
            }
        }
        System.out.println("Ethernet packet reception thread '" +
                Thread.currentThread().getName() + "' stopping");
    }


    /**
     * Pass this packet along to the listener.
     */
    public void receivePacket(byte[] packet)
    {
        receivePacket(packet, packet.length);
    }


    /**
     * Pass this packet along to the listener.
     */
    public void receivePacket(byte[] packet,
                              int bytesReceived)
    {
        try
        {
            // Listener exceptions are caught here so they cannot end the reception loop.
            if (listener != null) listener.receivePacket(packet, bytesReceived);
        }
        catch (Exception e)
        {
            if (printErrors)
            {
                System.err.println("ERROR: Error in Ethernet packet reception thread (receivePacket)");
                e.printStackTrace();
            }
        }
    }


    /**
     * If an Ethernet packet is smaller than the minimum Ethernet packet size,
     * return a new packet of the minimum size with the original packet copied
     * to the beginning of the new packet, since the original packet is too short
     * to be sent as is.
     */
    protected static byte[] pad(byte[] packet)
    {
        // The caller must pass a packet no longer than MIN_ETHER_LENGTH, otherwise arraycopy
        // throws.
        byte[] padded = new byte[MIN_ETHER_LENGTH];
        System.arraycopy(packet, 0, padded, 0, packet.length);
        return padded;
    }


    /**
     * Open the current Ethernet adapter.
     */
    protected void open()
            throws Exception
    {
        // only open adapter if it isn't already open
        if ((deviceHandle == -1) && (!isNoneAdapter()))
        {

            System.out.println("Opening Ethernet device '" + this.getAdapterName() + '\'');
            byte[] macAddress = new byte[ETHER_ADDR_LENGTH];
            getAddress(macAddress);
            // Frames sent from this adapter's own MAC are excluded, unless the reported address is
            // all zeros.
            String bpf = etherType.getBPF(macAddress, !NpsdkUtil.equals(macAddress, UNINITIALIZED_MAC_ADDRESS));
            System.out.println("Assigning Ethernet filter '" + bpf + '\'');
            deviceHandle = bacnetOpen0(this.getAdapterName(),
                    DEFAULT_RECEIVE_BUFFER_SIZE,
                    bpf);
            // The native open reports failure as -1, the same value that means "not open"
            // everywhere in this class.
            if (deviceHandle == -1)
                throw new RuntimeException("Cannot open adapter:" + this.getAdapterName());
            closed = false;
        }
    }


    /**
     * Start reading the current ethernet adapter, and continue until stopReception is called.
     */
    protected void startReception()
            throws Exception
    {
        if (deviceHandle == -1) throw new IllegalStateException("Cannot start reception on '"
                + this.getAdapterName() + "', handle is closed");
        done = false;
        int bytesRead;
        System.out.println("Ethernet adapter startReception on '" + this.getAdapterName() + '\'');

        byte[] packet = new byte[DEFAULT_RECEIVE_BUFFER_SIZE];
        while (!done)
        {
            bytesRead = this.read(packet);
            // prevent ghost threads from receiving a packet after acquiring the reception handle
            if (Thread.currentThread().getId() != activeReceptionThreadID)
            {
                System.out.println("Current reception thread '" + Thread.currentThread().getId() +
                        " is no longer active, ignoring read result and stopping startReception loop on '" +
                        this.getAdapterName() + '\'');
                return;
            }

            System.out.println("Read returned " + bytesRead + " bytes");


            // Stops on a stopReception request, the -2 stop result from the read, or a handle
            // closed while the read was blocked.
            if (done || (bytesRead == STOP_RECEPTION_LOOP) || (deviceHandle == -1))
            {
                System.out.println("Stopping startReception loop on '" + this.getAdapterName() + '\'');
                return;
            }

            // reject packets shorter than the minimum Ethernet frame
            if (bytesRead < MIN_ETHER_LENGTH)
            {
                if (printErrors)
                {
                    System.err.println("WARNING: Ethernet adapter '"
                            + this.getAdapterName()
                            + " read returned irregular sized packet with length = "
                            + bytesRead + ", ignoring");
                }
                // Short reads of zero or more bytes are skipped. Any other negative result throws,
                // so run() pauses and restarts reception.
                if (bytesRead >= 0) continue;
                throw new Exception("Irregular Ethernet packet, size = " + bytesRead);
            }

            // truncate the packet (if needed) to exclude padding bytes
            int len = ((packet[LLC_LENGTH_OFFSET] & 0xFF) << 8) | (packet[LLC_LENGTH_OFFSET + 1] & 0xFF);
            // A length field of 1500 or less is an 802.3 length, so header plus length marks the
            // real end of the frame and any padding after it is dropped; for example len 30 with
            // 60 bytes read keeps 44. Larger values are EtherTypes and leave the frame as read.
            if (len <= MAX_802_3_LENGTH && MAC_LAYER_HEADER_LENGTH + len < bytesRead)
            {
                bytesRead = MAC_LAYER_HEADER_LENGTH + len;
            }
            // The receive buffer is reused by the next read, so each listener gets its own copy.
            byte[] truncatedPacket = new byte[bytesRead];
            System.arraycopy(packet, 0, truncatedPacket, 0, bytesRead);

            // receive packet
            this.receivePacket(truncatedPacket, bytesRead);
        }
    }


    /**
     * Read a packet into the given byte array.
     */
    protected int read(byte[] packet)
            throws Exception
    {
        if (deviceHandle != -1) return bacnetRead0(deviceHandle, packet);
        return -1;
    }


    /**
     * Close the reading process, and close the Ethernet adapter.
     */
    protected void stopReception()
            throws Exception
    {
        if (!done && !closed)
        {
            System.out.println("Ethernet adapter stopReception on '" + this.getAdapterName() + '\'');
            done = true;
            this.close();
        }
    }


    /**
     * Simply send the given packet up to numBytes of it, to the hardware device.
     */
    protected void send(byte[] packet,
                        int numBytes)
            throws Exception
    {
        byte[] tempPacket = packet;
        int tempNumBytes = numBytes;
        // Does nothing when the adapter is closed or reception has been stopped.
        if (deviceHandle != -1 && !done)
        {
            // For example, a 20-byte packet is copied into a 60-byte array and sent as 60 bytes.
            // Otherwise numBytes is passed through unchanged.
            if (tempPacket.length < MIN_ETHER_LENGTH)
            {
                tempPacket = pad(tempPacket);
                tempNumBytes = MIN_ETHER_LENGTH;
            }
            System.out.println("preparing frame as type '" + etherType + '\'');
            // Writes into the caller's array unless it was padded; throws for frames outside
            // 60..1514 bytes (1518 with a VLAN tag).
            etherType.prepareFrame(tempPacket);
            System.out.println("sending: " + tempPacket.length + " bytes");
            bacnetWrite0(deviceHandle, tempPacket, tempNumBytes);
        }
    }


    protected void close()
            throws Exception
    {
        if (deviceHandle != -1)
        {
            if (!closed)
            {
                // Set before the native close so that a repeated call never closes the same handle
                // twice.
                closed = true;
                bacnetClose0(deviceHandle);
                deviceHandle = -1;
            }
        }
    }


    /**
     * Get the MAC address of the Ethernet device, which is then stored in
     * the provided macAddress array.  The macAddress array must be of the
     * proper size for an Ethernet MAC address.
     */
    public void getAddress(byte[] macAddress)
            throws Exception
    {
        if (macAddress == null)
        {
            throw new IllegalArgumentException("macAddress can not be null");
        }
        // macAddress must hold ETHER_ADDR_LENGTH (6) bytes; open() relies on this.
        getAddress0(this.getAdapterName(), macAddress);
        System.out.println("getAddress('" + this.getAdapterName() + "') macAddress = " + NpsdkUtil.toHexString(macAddress));
    }


    /***
     * Query the driver for a list of Ethernet adapters that can be
     * installed, and populate the provided adapter vectors with 3
     * strings for each adapter with the following descriptions, respectively:
     *    1) the adapter title
     *    2) the adapter description
     *    3) the unique name to make the adapter available to this interface
     */
    public static void queryForAdapters(Vector<String> adapterTitles,
                                        Vector<String> adapterDescriptions,
                                        Vector<String> adapterNames)
            throws Exception
    {
        queryForAdapters0(adapterTitles,
                adapterDescriptions,
                adapterNames);
    }

/////////////////////////////////////////////////////////////////
// Native methods
/////////////////////////////////////////////////////////////////

    native long bacnetOpen0(String adapterName,
                            int recvBufSize,
                            String bpf)
            throws Exception;


    native void bacnetClose0(long deviceHandle)
            throws Exception;


    native int bacnetRead0(long deviceHandle,
                           byte[] packet)
            throws Exception;


    native void bacnetWrite0(long deviceHandle,
                             byte[] packet,
                             int numBytes)
            throws Exception;


    native void getAddress0(String adapterName,
                            byte[] macAddress)
            throws Exception;


    static native void queryForAdapters0(Vector<String> adapterTitles,
                                         Vector<String> adapterDescriptions,
                                         Vector<String> adapterNames)
            throws Exception;


/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////


    private static final byte[] BCAST_MAC_ADDRESS = {-1, -1, -1, -1, -1, -1};
    private static final byte[] UNINITIALIZED_MAC_ADDRESS = {0, 0, 0, 0, 0, 0};

    private volatile boolean done;

    /**
     * Starts true because no handle is open yet.
     */
    private volatile boolean closed = true;
    private final String adapterName;
    /**
     * -1 means not open; open, read, send and close all test for it.
     */
    protected long deviceHandle = -1;
    private volatile boolean alive;
    private int threadsStarted;
    private Thread receptionThread;
    /**
     * 0 means no reception thread is active.
     */
    private long activeReceptionThreadID;
    private EthernetListener listener;
    protected EthernetFilter etherType;


    public static boolean printErrors = true;


    /**
     * Read result that tells the reception loop to stop safely and cleanly.
     */
    static final int STOP_RECEPTION_LOOP = -2;

    /**
     * Receive buffer size requested when opening the adapter.
     */
    static final int DEFAULT_RECEIVE_BUFFER_SIZE = 2048;

    /**
     * This constant amount of time (milliseconds) that we pause before restarting
     * the read loop after a read returns an error while reception
     * is still active.
     */
    static final int RECEPTION_PAUSE_MS = 5000;

    /**
     * This constant is milliseconds to wait on the reception thread to terminate. After
     * this period, the method returns, abandoning the thread.
     */
    static final int TERMINATION_PAUSE_MS = 10000;

}
