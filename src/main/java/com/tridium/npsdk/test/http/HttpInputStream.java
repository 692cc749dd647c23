package com.tridium.npsdk.test.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream with a set amount of content bytes
 *
 * 
 */
public class HttpInputStream
    extends InputStream
{
  private final InputStream in;
  private boolean finiteLength;
  private int maxBytes;
  private int bytesRead;

  /**
   * Create an HttpInputStream limited to a byte count
   */
  public HttpInputStream(InputStream in, int contentLength)
  {
    this.in = in;
    this.maxBytes = contentLength;
    // A negative content length means the length is unknown, and reads then pass through without a
    // limit.
    this.finiteLength = contentLength >= 0;
  }

  /**
   * Create an HttpInputStream, optionally decoding a chunked input stream
   */
  public HttpInputStream(InputStream in, boolean chunked)
  {
    // This form is never limited by a byte count. A chunked body is read through
    // ChunkedInputStream.
    this.finiteLength = false;
    if (chunked)
    {
      this.in = new ChunkedInputStream(in);
    }
    else
    {
      this.in = in;
    }
  }

  /**
   * Read bytes to the given buffer
   */
  public int read(byte[] b, int off, int len) throws IOException
  {
    if (finiteLength && bytesRead == maxBytes) return -1;
    int toRead = len;
    // Caps each read at the bytes left: with 100 declared and 90 already read, a 4096-byte request
    // reads at most 10.
    if (finiteLength) toRead = Math.min(maxBytes - bytesRead, toRead);
    int thisRead = in.read(b, off, toRead);
    if (finiteLength) bytesRead += thisRead;
    return thisRead;
  }

  public int read() throws IOException
  {
    if (finiteLength && bytesRead == maxBytes) return -1;
    int byteVal = in.read();
    if (finiteLength) ++bytesRead;
    return byteVal;
  }

  /**
   * Close the stream
   */
  public void close()
  {
    // Closing only marks the body as consumed, so later reads return -1. The underlying stream is
    // left open.
    finiteLength = true;
    bytesRead = maxBytes;
  }
}
