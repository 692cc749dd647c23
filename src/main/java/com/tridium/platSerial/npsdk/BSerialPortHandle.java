package com.tridium.platSerial.npsdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Forwards each call to the wrapped port. After close() the reference is dropped, and every later
 * call, including a second close(), throws RuntimeException("Port closed").
 */
public class BSerialPortHandle
{

  public BSerialPortHandle(BSerialPortNpsdk port)
  {
    this.port = port;
  }

  /**
   * Guard run first by every forwarding method. A null port means the handle was closed or was
   * built with null.
   */
  private void validatePort()
  {
    if (port == null) throw new RuntimeException("Port closed");
  }

  public void close()
  {
    // Checked first so a repeated close() throws here instead of failing inside a null port.
    validatePort();
    port.close();
    // Cleared only after port.close() returns. If that call throws, the handle keeps the port and
    // close() can be retried.
    port = null;
  }

  public String getOsPortName()
  {
    validatePort();
    return port.getOsPortName();
  }

  public String getOwner()
  {
    validatePort();
    return port.getOwner();
  }

  /**
    * Start sending a continuous Break on the serial port.
    * Stop the break after specified duration of time.
    *
    * @param duration The amount of time to send the break,
    *       in milliseconds.
    * @throws RuntimeException If the port is closed.
    */
  public void sendBreak(int duration)
  {
    validatePort();
    port.sendBreak(duration);
  }

  /**
    * Set the port flowcontrol Mode.
    *
    * @param flowcontrol the control mode to set.
    * @throws RuntimeException If the port is closed.
    */
  public void setFlowControlMode(BSerialFlowControlMode flowcontrol)
    throws UnsupportedOperationException
  {
    // The handle adds no checks of its own. A null or unsupported mode goes straight to the port,
    // which may throw UnsupportedOperationException.
    validatePort();
    port.setFlowControlMode(flowcontrol);
  }

  public BSerialFlowControlMode getFlowControlMode()
  {
    validatePort();
    return port.getFlowControlMode();
  }

  public BSerialBaudRate getBaudRate()
  {
    validatePort();
    return port.getBaudRate();
  }

  public BSerialDataBits getDataBits()
  {
    validatePort();
    return port.getDataBits();
  }

  public BSerialStopBits getStopBits()
  {
    validatePort();
    return port.getStopBits();
  }

  public BSerialParity getParity()
  {
    validatePort();
    return port.getParity();
  }

  public void setSerialPortParams(BSerialBaudRate baudrate,
                                BSerialDataBits databits,
                                BSerialStopBits stopbits,
                                BSerialParity parity
                                )
    throws UnsupportedOperationException
  {
    validatePort();
    // All four parameters are passed together in one call rather than set one at a time.
    port.setSerialPortParams(baudrate,
                             databits,
                             stopbits,
                             parity
                             );
  }

  public void setDTR(boolean state)
  {
    validatePort();
    port.setDTR(state);
  }

  public boolean isDTR()
  {
    validatePort();
    return port.isDTR();
  }

  public void setRTS(boolean state)
  {
    validatePort();
    port.setRTS(state);
  }

  public boolean isRTS()
  {
    validatePort();
    return port.isRTS();
  }

  public boolean isCTS()
  {
    validatePort();
    return port.isCTS();
  }

  public boolean isDSR()
  {
    validatePort();
    return port.isDSR();
  }

  public boolean isRI()
  {
    validatePort();
    return port.isRI();
  }

  public boolean isCD()
  {
    validatePort();
    return port.isCD();
  }

  /**
    * Enable the receive threshold and set it's value.
    *
    * @param threshold
    *   The size of the receive buffer in bytes.
    * @throws UnsupportedOperationException If not supported.
    */
  public void enableReceiveThreshold(int threshold)
    throws UnsupportedOperationException
  {
    validatePort();
    port.enableReceiveThreshold(threshold);
  }

  /**
    * Disable the receive threshold.
    *
    * @see #enableReceiveThreshold
    */
  public void disableReceiveThreshold()
  {
    validatePort();
    port.disableReceiveThreshold();
  }

  public boolean isReceiveThresholdEnabled()
  {
    validatePort();
    return port.isReceiveThresholdEnabled();
  }

  public int getReceiveThreshold()
    throws UnsupportedOperationException
  {
    validatePort();
    return port.getReceiveThreshold();
  }

  /**
    * Enable the receive timeout and set its value in milliseconds.
    *
    * @param timeout
    *   The receive timeout in milliseconds.
    * @throws UnsupportedOperationException If not supported.
    */
  public void enableReceiveTimeout(int timeout)
    throws UnsupportedOperationException
  {
    validatePort();
    port.enableReceiveTimeout(timeout);
  }

  public void disableReceiveTimeout()
  {
    validatePort();
    port.disableReceiveTimeout();
  }

  /**
    * Return true if the receive timeout is enabled.
    */
  public boolean isReceiveTimeoutEnabled()
  {
    validatePort();
    return port.isReceiveTimeoutEnabled();
  }

  /**
    * Return the receive timeout in milliseconds.The method
    * {@link #isReceiveTimeoutEnabled isReceiveTimeoutEnabled()}
    * will indicate if the timeout is enabled or not.
    */
  public int getReceiveTimeout()
    throws UnsupportedOperationException
  {
    // Returns the stored value whether or not the timeout is enabled. Check
    // isReceiveTimeoutEnabled() to know if it applies.
    validatePort();
    return port.getReceiveTimeout();
  }

  public InputStream getInputStream()
    throws IOException
  {
    validatePort();
    return port.getInputStream();
  }

  public OutputStream getOutputStream()
    throws IOException
  {
    validatePort();
    return port.getOutputStream();
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private BSerialPortNpsdk port;
}
