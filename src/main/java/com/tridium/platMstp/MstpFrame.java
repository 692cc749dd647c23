/*
 * Holds one MSTP frame: a source address, a payload and a data-expecting-reply flag. The
 * constructor, setData and getData all clone the array, so callers never share the stored payload.
 * The no-argument constructor leaves data null until it is set, and same-package code reads the
 * protected field directly.
 */
package com.tridium.platMstp;

public class MstpFrame
{
  public MstpFrame()
  {
  }

  public MstpFrame(byte srcAddr, byte[] data, boolean dataExpectingReply)
  {
    this.srcAddr = srcAddr;

    // Keep a private copy of the array
    this.data = data.clone();
    this.dataExpectingReply = dataExpectingReply;
  }

  public byte getSrcAddr()
  {
    return this.srcAddr;
  }

  public void setSrcAddr(byte srcAddr)
  {
    this.srcAddr = srcAddr;
  }

  public byte[] getData()
  {
    return this.data.clone();
  }

  public void setData(byte[] data)
  {
    // Keep a private copy of the array
    this.data = data.clone();
  }

  public boolean getDataExpectingReply()
  {
    return this.dataExpectingReply;
  }

  public void setDataExpectingReply(boolean dataExpectingReply)
  {
    this.dataExpectingReply = dataExpectingReply;
  }

  private byte srcAddr;
  protected byte[] data;
  private boolean dataExpectingReply;
}
