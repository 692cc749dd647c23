/*
 * Gives Java code access to a native serial device and tracks who owns the port through a per-port
 * lock file in the JVM temp directory. The two-argument constructor reads that file through
 * initOwner. lock rereads it with checkOwner and, if the port is free, writes "station:" plus the
 * owner into it; unlock deletes it. openPort stores the descriptor returned by open0, and the
 * configuration, signal and stream methods hand it to native calls. close releases the lock before
 * closing the descriptor, and the inner streams read the outer instance's fd, rcvTimeout and
 * rcvThreshold on every call.
 */
package com.tridium.platSerial.npsdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Objects;

/**
 * This class represents operating-system level driver access to a serial port.  Note the serial
 * port should be closed when the process using the port shuts down.  Failure to close the port
 * leaves its lock file in place, so the port stays 'owned' by the offending process.
 */
public class BSerialPortNpsdk
{
  /**
   * Constructor for serial provider driver access.
   */
  public BSerialPortNpsdk()
  {}

  /**
   * Constructor for serial provider driver access.
   */
  public BSerialPortNpsdk(String osName, int portIndex)
  {
    osPortName = osName;
    this.portIndex = portIndex;
    initOwner();
  }

  private static final String STATION_PREFIX = "station:";

  private String getLockFileName()
  {
    // The port index is the only part of the path that varies, so two instances with the same
    // index share one lock file; for example, a temp dir of /tmp and index 2 give
    // /tmp/niagara-ser2.owner.
    return TEMP_DIRECTORY + File.separatorChar + "niagara-ser" + getPortIndex() + ".owner";
  }

  /**
   * Establish a lock on a serial port for an owner.
   */
  public synchronized void lock(String owner) throws Exception
  {
    // Rereads the lock file first, so a file created by another process since construction makes
    // getOwner return that owner and the lock below is refused.
    checkOwner();

    if (BSerialPortPlatformServiceNpsdk.verbose)
      System.out.println("Attempting to lock " + getName() + " for owner " + owner);

    // Only the string "none", in any letter case, counts as free; checkOwner always leaves owner
    // set, so it is not null here.
    if ("none".equalsIgnoreCase(getOwner()))
    {
      // The fields are set before the file is written and are restored in the catch below if
      // creating or writing the file fails.
      this.owner = owner;
      locked = true;
      try
      {
        FileOutputStream fos;
        try
        {
          // Runs with this code's own permissions rather than the caller's when a security manager
          // is active; the wrapper exception is unwrapped so the outer catch reports the real
          // IOException message.
          fos = AccessController.doPrivileged((PrivilegedExceptionAction<FileOutputStream>) () -> new FileOutputStream(getLockFileName())); 
        }
        catch(PrivilegedActionException e)
        {
          throw e.getException();
        }
        
        // The file contains the prefix followed by the owner, so owner "abc" writes "station:abc";
        // checkOwner strips the prefix back off when it reads the file.
        fos.write((STATION_PREFIX + owner).getBytes(StandardCharsets.UTF_8));
        fos.close();
      }
      catch (Exception e)
      {
        this.owner = "none";
        locked = false;
        throw new Exception("Unable to create lock for " + getName() +
          " for owner " + owner + ": " + e.getMessage());
      }
      if (BSerialPortPlatformServiceNpsdk.verbose)
        System.out.println(getName() + " locked for owner " + owner);
    }
    else
    {
      throw new Exception("Unable to create lock for " + getName() +
        " for owner " + owner + ", already owned by " + getOwner());
    }
  }

  /**
   * Release a lock on a serial port.
   */
  public synchronized void unlock() throws Exception
  {
    if (BSerialPortPlatformServiceNpsdk.verbose)
      System.out.println("Attempting to unlock " + getName() + " as " + getOwner());

    // Only the locked flag is checked, not who asks; initOwner and checkOwner also set it whenever
    // a lock file exists.
    if (!locked)
    {
      throw new Exception("Unable to unlock " + getName() + ", " +
        getOwner() + " does not have the port lock");
    }
    // release lock file
    File file = new File(getLockFileName());
    // delete returns false when the file is missing or cannot be removed; the fields are then left
    // unchanged and the exception below is thrown.
    boolean result = AccessController.doPrivileged((PrivilegedAction<Boolean>) file::delete);

    if (result)
    {
      owner = "none";
      locked = false;
      if (BSerialPortPlatformServiceNpsdk.verbose)
        System.out.println(getName() + " unlocked");
    }
    else
    {
      throw new Exception("Unable to unlock " + getName() + ", failed to delete " + getLockFileName());
    }
  }

  /**
   * Set the driver owner to whoever owns the OS-level file lock we use.
   */
  public synchronized void initOwner()
  {
    // Declared outside the try so the finally block can close the stream on every path.
    FileInputStream fis = null;
    try
    {
      try
      {
        fis = AccessController.doPrivileged((PrivilegedExceptionAction<FileInputStream>) () -> new FileInputStream(getLockFileName()));
      }
      catch(PrivilegedActionException e)
      {
        throw e.getException();
      }
      
      StringBuilder buf = new StringBuilder();
      // Reads one byte at a time until end of file and casts each byte to a char.
      for (int c = fis.read(); c != -1; c = fis.read()) buf.append((char)c);
      // Trimming removes surrounding whitespace, and the two replaces also remove CR and LF inside
      // the text, so a file ending in a newline still matches the prefix test.
      String owner = buf.toString().trim();
      owner = NpsdkUtil.replace(owner, "\n", "");
      owner = NpsdkUtil.replace(owner, "\r", "");
      // At construction, a file carrying the prefix is treated as left over from a process that
      // did not close the port, and it is deleted. The result of delete is ignored, so the port
      // counts as free even if the file remains.
      if (owner.startsWith(STATION_PREFIX))
      {
        // this is a stale lock file, clean it up
        if (BSerialPortPlatformServiceNpsdk.verbose)
          System.out.println("Cleaning up old lock file " + getLockFileName() + ", old owner: " + owner);

        AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> new File(getLockFileName()).delete());
        locked = false;
        this.owner = "none";
      }
      else
      {
        // Content without the prefix is kept whole as the owner, and the port is marked locked.
        if (BSerialPortPlatformServiceNpsdk.verbose)
        {
          System.out.println("Can not initialize owner of " + getOsPortName() +
            ", port already owned by " + owner + ", lock file " + getLockFileName());
        }
        locked = true;
        this.owner = owner;
      }
    }
    catch (FileNotFoundException e)
    {
      // this is good, no one owns the port
      locked = false;
      this.owner = "none";  
    }
    catch (Exception e)
    {
      // Any read failure other than a missing file is logged, and the port counts as unowned.
      locked = false;
      this.owner = "none";
      System.err.println("Problem reading lock file for " + getOsPortName() + ": " + e);
    }
    finally
    {
      try
      {
        // Close failures are swallowed so that they cannot replace the ownership result set above.
        if (fis != null)
          fis.close();  // release file handle
      }
      catch (Exception e) { }
    }
  }

  /**
   * Check the driver owner to whoever owns the OS-level file lock we use.
   */
  public synchronized void checkOwner()
  {
    // Unlike initOwner, any existing lock file counts as owned here, with or without the prefix.
    FileInputStream fis = null;
    try
    {
      try
      {
        fis = AccessController.doPrivileged((PrivilegedExceptionAction<FileInputStream>) () -> new FileInputStream(getLockFileName()));
      }
      catch(PrivilegedActionException e)
      {
        throw e.getException();
      }
      
      StringBuilder buf = new StringBuilder();
      for (int c = fis.read(); c != -1; c = fis.read()) buf.append((char)c);
      String newOwner = buf.toString().trim();
      newOwner = NpsdkUtil.replace(newOwner, "\n", "");
      newOwner = NpsdkUtil.replace(newOwner, "\r", "");
      // Strips the prefix, so "station:abc" gives the owner "abc", the same form that lock
      // received.
      if (newOwner.startsWith(STATION_PREFIX))
        newOwner = newOwner.substring(STATION_PREFIX.length());
      locked = true;
      owner = newOwner;
    }
    catch (FileNotFoundException e)
    {
      // this is good, no one owns the port      
      locked = false;
      owner = "none";
    }
    catch (Exception e)
    {
      // A read failure is logged and treated as no owner, so lock can then go ahead and overwrite
      // the file.
      System.err.println("Problem reading lock file " + getLockFileName() + " for " + getName() + " defaulting to no ownership: " + e);
      locked = false;
      owner = "none";
    }
    finally
    {
      try
      {
        if (fis != null)
          fis.close();  // free file handle
      }
      catch (Exception e) { }
    }
  }

  /**
   * Open the underlying OS level device.
   */
  protected void openPort() throws Exception
  {
    if (BSerialPortPlatformServiceNpsdk.verbose)
      System.out.println("Opening " + getOsPortName() + "...");
    // A negative descriptor means the open failed; the verbose message is printed before the
    // check, so it also appears on failure.
    fd = open0(getOsPortName());
    if (BSerialPortPlatformServiceNpsdk.verbose)
      System.out.println("Port " + getOsPortName() + " is open, file descriptor is " + fd);
    if (fd < 0) throw new Exception("Error opening port: " + getOsPortName() + ", open returned " + fd);
  }

  /**
   * Close the underlying device port.
   */
  public void close()
  {
    try
    {
      // An unlock failure is only logged, so closePort still runs and the descriptor is released.
      unlock();
    }
    catch (Exception e)
    {
      System.err.println("Error closing port: " + e);
    }
    closePort();
  }

  /**
   * Close the underlying port. This is called from close. Subclasses can call this method to
   * close the port without releasing the owner lock.
   */
  protected void closePort()
  {
    if (BSerialPortPlatformServiceNpsdk.verbose)
      System.out.println("Closing " + getOsPortName() + ", file descriptor is " + fd + "...");

    // A descriptor of 0 (the field's default) counts as not open, so close before open is a no-op.
    // Resetting fd to 0 afterwards keeps a second close from calling close0 again.
    if (fd > 0)
    {
      close0(fd);
      fd = 0;
      if (BSerialPortPlatformServiceNpsdk.verbose)
        System.out.println("Port " + getOsPortName() + " is closed");
    }
    else
    {
      if (BSerialPortPlatformServiceNpsdk.verbose)
        System.out.println("Can not close port " + getOsPortName() + " invalid file descriptor"); 
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // Input / Output Stream Access
  /////////////////////////////////////////////////////////////////////////////

  public InputStream getInputStream()
    throws IOException
  {
    // The descriptor is checked only here; the returned stream reads the fd field on each call, so
    // after closePort it passes 0 to the native calls.
    if (fd > 0)
      return(new SerialInputStream());
    else
      throw new IOException("Can not obtain input stream, invalid file descriptor " + fd);
  }

  public OutputStream getOutputStream()
    throws IOException
  {
    if (fd > 0)
      return(new SerialOutputStream());
    else
      throw new IOException("Can not obtain output stream, invalid file descriptor " + fd);
  }

  /////////////////////////////////////////////////////////////////////////////
  // Serial port config options
  /////////////////////////////////////////////////////////////////////////////

  public void enableReceiveThreshold(int i) throws UnsupportedOperationException
  {
    // A threshold must be at least 1; -1 is the disabled marker that disableReceiveThreshold sets.
    if (i > 0)
      rcvThreshold = i;
    else
      throw new UnsupportedOperationException("Threshold must be >= 1");
  }

  public void disableReceiveThreshold()
  {
    rcvThreshold = -1;
  }

  public boolean isReceiveThresholdEnabled()
  {
    return (rcvThreshold >= 0);
  }

  public int getReceiveThreshold()
  {
    return rcvThreshold;
  }

  /**
   * Any value is stored; a negative value reads as disabled and 0 reads as enabled in
   * isReceiveTimeoutEnabled.
   */
  public void enableReceiveTimeout(int i) throws UnsupportedOperationException
  {
    rcvTimeout = i;
  }

  public void disableReceiveTimeout()
  {
    rcvTimeout = -1;
  }

  public boolean isReceiveTimeoutEnabled()
  {
    return (rcvTimeout >= 0);
  }

  public int getReceiveTimeout()
  {
    return rcvTimeout;
  }

  /**
   * These getters return the Java-side copies, which start at 9600 baud, 8 data bits, 1 stop bit
   * and no parity, and change only after a setter has reached its native call.
   */
  public BSerialBaudRate getBaudRate()
  {
    return baudrate;
  }

  public BSerialDataBits getDataBits()
  {
    return databits;
  }

  public BSerialStopBits getStopBits()
  {
    return stopbits;
  }

  public BSerialParity getParity()
  {
    return parity;
  }

  public void sendBreak(int duration)
  {
    // With no open descriptor the request is dropped without any error.
    if (fd <= 0) return;
    sendBreak0(fd, duration);
  }

  public void setFlowControlMode(BSerialFlowControlMode fc) throws UnsupportedOperationException
  {
    // If the port is not open the call returns silently and the cached mode stays unchanged.
    if (fd <= 0) return;
    setFlowControlMode0(fd, fc.getBits());
    flowControl = fc;
  }

  public BSerialFlowControlMode getFlowControlMode()
  {
    return flowControl;
  }

  public void setSerialPortParams(BSerialBaudRate baudRate, 
                                  BSerialDataBits dataBits, 
                                  BSerialStopBits stopBits, 
                                  BSerialParity parity) throws UnsupportedOperationException
  {
    if (fd <= 0) return;
    // Each setting is passed as its ordinal; the cached values are updated only after the native
    // call returns, so a call made while the port is closed changes nothing.
    setSerialPortParams0(fd, baudRate.getOrdinal(), dataBits.getOrdinal(), stopBits.getOrdinal(), parity.getOrdinal());
    baudrate = baudRate;
    databits = dataBits;
    stopbits = stopBits;
    this.parity = parity;
  }

  public void setDTR(boolean flag)
  {
    if (fd <= 0) return;
    setDTR0(fd, flag);
  }

  public boolean isDTR()
  {
    // Returns false when the port is not open, which cannot be told apart from the signal being
    // low; the status getters below behave the same way.
    return (fd > 0 && isDTR0(fd));
  }

  public void setRTS(boolean flag)
  {
    if (fd <= 0) return;
    setRTS0(fd, flag);
  }

  public boolean isRTS()
  {
    return (fd > 0 && isRTS0(fd));
  }

  public boolean isCTS()
  {
    return (fd > 0 && isCTS0(fd));
  }

  public boolean isDSR()
  {
    return (fd > 0 && isDSR0(fd));
  }

  public boolean isRI()
  {
    return (fd > 0 && isRI0(fd));
  }

  public boolean isCD()
  {
    return (fd > 0 && isCD0(fd));
  }

  ////////////////////////////////////////////////////////////////////////////////
  //  Inner Class - SerialInputStream
  ////////////////////////////////////////////////////////////////////////////////

  private class SerialInputStream extends InputStream
  {
    public int available() throws IOException
    {
      if (closed)
        throw new IOException("Input stream has been closed.");
      // A negative count from the native side is turned into an IOException.
      int i = available0(fd);
      if (i < 0)
        throw new IOException("Unable to read available bytes");
      return i;
    }

    public int read() throws IOException
    {
      if (closed)
        throw new IOException("Input stream has been closed.");
      // The current rcvTimeout is read on every call, so changes made after the stream was created
      // take effect at once.
      return read0(fd, rcvTimeout);
    }

    public int read(byte[] b) throws IOException
    {
      // Delegates so that the closed, null and bounds checks of the three-argument form apply.
      return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      if (closed)
        throw new IOException("Input stream has been closed.");
      Objects.requireNonNull(b, "Read buffer can not be null");
      if ((len < 0) || (off < 0))
        throw new IOException("Read offset (" + off + ") or length (" + len + ") less than zero");
      // For example, a 10-byte array with off 4 and len 6 passes this check, but len 7 is
      // rejected.
      if ((len + off) > b.length)
        throw new IOException("Read offset (" + off + ") + length (" + len + ") exceeds array length (" + b.length + ")");
      else
        return read0(fd, rcvTimeout, rcvThreshold, b, off, len);
    }

    public void close()
    {
      // Only marks this stream as closed; the descriptor stays open, and other streams and the
      // port itself keep working.
      closed = true;
    }

    /**
     * A per-stream flag, separate from the port's descriptor state.
     */
    boolean closed = false;
  }
  
  ////////////////////////////////////////////////////////////////////////////////
  //  Inner Class - SerialOutputStream
  ////////////////////////////////////////////////////////////////////////////////

  private class SerialOutputStream extends OutputStream
  {
    public void write(int b)
      throws IOException
    {
      if (closed)
        throw new IOException("Output stream has been closed.");
      // Like the reads, writes use the outer fd as it is at call time.
      write0(fd, b);
    }

    public void write(byte[] b)
      throws IOException
    {
      write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len)
      throws IOException
    {
      if (closed)
        throw new IOException("Output stream has been closed.");
      Objects.requireNonNull(b, "Write buffer can not be null");

      if ((len < 0) || (off < 0))
        throw new IOException("Write offset (" + off + ") or length (" + len + ") less than zero");
      if ((len + off) > b.length)
        throw new IOException("Write offset (" + off + ") + length (" + len + ") exceeds array length (" + b.length + ")");
      else
        write0(fd, b, off, len);
    }

    public void flush() throws IOException
    {
      if (closed)
        throw new IOException("Output stream has been closed.");
      // The flush is delegated to native code, which receives the current descriptor.
      flush0(fd);
    }

    public void close()
    {
      // Sets the flag only; the port is closed through the outer close or closePort.
      closed = true;
    }

    boolean closed = false;
  }
  
  ////////////////////////////////////////////////////////////////////////////////
  //  Native method declarations
  ////////////////////////////////////////////////////////////////////////////////
  
  private native int        open0(String devName);
  /**
   * The remaining natives all take a descriptor obtained from open0.
   */
  private native int        available0(int fd);
  private native void       close0(int fd);
  private native int        read0(int fd, int rcvTimeout);
  private native int        read0(int fd, int rcvTimeout, int rcvThreshold, byte[] buf, int off, int len);
  private native void       write0(int fd, int i);
  private native void       write0(int fd, byte[] b, int off, int len);
  private native void       flush0(int fd);
  private native void       setSerialPortParams0(int fd, int baudRate, int dataBits, int stopBits, int parity);
  private native boolean    isCD0(int fd);
  private native boolean    isCTS0(int fd);
  private native boolean    isDSR0(int fd);
  private native boolean    isDTR0(int fd);
  private native boolean    isRI0(int fd);
  private native boolean    isRTS0(int fd);
  private native void       setFlowControlMode0(int fd, int mode);
  private native void       setRTS0(int fd, boolean flag);
  private native void       setDTR0(int fd, boolean flag);
  private native void       sendBreak0(int fd, int duration);

  ////////////////////////////////////////////////////////////////////////////////
  // Member Variables
  ////////////////////////////////////////////////////////////////////////////////

  private BSerialBaudRate baudrate = BSerialBaudRate.baud9600;
  private BSerialDataBits databits = BSerialDataBits.dataBits8;
  private BSerialStopBits stopbits = BSerialStopBits.stopBit1;
  private BSerialParity parity = BSerialParity.none;
  private BSerialFlowControlMode flowControl = BSerialFlowControlMode.none;
  /**
   * -1 marks the receive threshold and timeout as disabled; both are passed to read0 on every
   * read.
   */
  private int rcvThreshold = -1;
  private int rcvTimeout = -1;

  public String getOsPortName()
  {
    return osPortName;
  }
  
  public void setOsPortName(String osPortName)
  {
    this.osPortName = osPortName;
  }
  
  public int getPortIndex()
  {
    return portIndex;
  }

  /**
   * The lock file path is built from this index, so changing it while locked makes unlock look for
   * a different file.
   */
  public void setPortIndex(int i)
  {
    this.portIndex = i;
  }

  /**
   * "none" means free; the value is null on an instance built with the no-argument constructor
   * until initOwner, checkOwner or lock runs.
   */
  public String getOwner()
  {
    return owner;
  }
  
  /**
   * Changes only the field; the lock file is left as it is.
   */
  public void setOwner(String s)
  {
    owner = s;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String s)
  {
    name = s;
  }

  private String name;
  private String osPortName;
  private int portIndex;
  private String owner;
  /**
   * True whenever a lock file was found or written, not only after this instance called lock;
   * protected so subclasses can read it.
   */
  protected boolean locked;

  /**
   * 0 means not open; openPort stores native results here, and closePort resets it to 0.
   */
  private int fd;

  /**
   * Read once at class load with this code's privileges, so later changes to the property do not
   * affect lock file paths.
   */
  private static final String TEMP_DIRECTORY = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("java.io.tmpdir"));
}
