package javax.baja.nre.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Niagara's javax.baja.nre.util.ByteBuffer: a growable byte
 * buffer that can be written to and read from as streams.
 */
public class ByteBuffer
{
  /**
   * An empty buffer.
   */
  public ByteBuffer()
  {
    this(256);
  }

  /**
   * An empty buffer with the initial capacity.
   */
  public ByteBuffer(int initialCapacity)
  {
    bytes = new Bytes(initialCapacity);
  }

  /**
   * Append the low 8 bits of b.
   */
  public void write(int b)
  {
    bytes.write(b);
  }

  /**
   * Append all of b.
   */
  public void write(byte[] b)
  {
    bytes.write(b, 0, b.length);
  }

  /**
   * Append len bytes of b from off.
   */
  public void write(byte[] b, int off, int len)
  {
    bytes.write(b, off, len);
  }

  /**
   * Append the low byte of each char of s.
   */
  public void writeBytes(String s)
  {
    for (int i = 0; i < s.length(); i++)
    {
      bytes.write(s.charAt(i));
    }
  }

  /**
   * A copy of the bytes written so far.
   */
  public byte[] toByteArray()
  {
    return bytes.toByteArray();
  }

  /**
   * A stream reading the contents from the current read position.
   */
  public InputStream getInputStream()
  {
    return new InputStream()
    {
      @Override
      public int read()
      {
        return readPos < bytes.size() ? bytes.at(readPos++) : -1;
      }
    };
  }

  /**
   * A stream whose writes append to the buffer.
   */
  public OutputStream getOutputStream()
  {
    return bytes;
  }

  private static class Bytes
    extends ByteArrayOutputStream
  {
    Bytes(int size)
    {
      super(size);
    }

    synchronized int at(int i)
    {
      return buf[i] & 0xff;
    }
  }

  private final Bytes bytes;
  private int readPos;
}
