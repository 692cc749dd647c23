package com.tridium.npsdk.test.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an HTTP/1.1 chunked message body (RFC 9112 section 7.1): hex size lines
 * (extensions ignored), chunk data, the last chunk and the trailer section. It reads
 * nothing past the end of the message, so the connection can carry the next response.
 */
public class ChunkedInputStream
  extends InputStream
{
  /**
   * Decode the chunked body that in is positioned at.
   */
  public ChunkedInputStream(InputStream in)
  {
    this.in = in;
  }

////////////////////////////////////////////////////////////////
// InputStream
////////////////////////////////////////////////////////////////

  /**
   * Read one decoded byte, -1 after the last chunk.
   */
  @Override
  public int read() throws IOException
  {
    if (!nextChunk())
    {
      return -1;
    }
    int b = in.read();
    if (b < 0)
    {
      throw new IOException("Premature end of chunked body");
    }
    remaining--;
    return b;
  }

  /**
   * Read decoded bytes from the current chunk, -1 after the last chunk.
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    if (len == 0)
    {
      return 0;
    }
    if (!nextChunk())
    {
      return -1;
    }
    // Read no more than the rest of this chunk, so the next size line is never returned as data.
    // The min is at most len, so the cast to int cannot overflow.
    int n = in.read(b, off, (int)Math.min(len, remaining));
    if (n < 0)
    {
      throw new IOException("Premature end of chunked body");
    }
    remaining -= n;
    return n;
  }

////////////////////////////////////////////////////////////////
// Chunks
////////////////////////////////////////////////////////////////

  /**
   * Make sure the current chunk has data left; false at the end of the body.
   */
  private boolean nextChunk() throws IOException
  {
    if (done)
    {
      return false;
    }
    if (remaining > 0)
    {
      return true;
    }
    // Each chunk's data is followed by a CRLF, which readLine returns as an empty line. The first
    // size line has no data before it, so started skips this check.
    if (started && !readLine().isEmpty())
    {
      throw new IOException("Missing CRLF after chunk data");
    }
    started = true;
    String line = readLine();
    int semi = line.indexOf(';');
    String size = (semi < 0 ? line : line.substring(0, semi)).trim();
    try
    {
      // The size is hex with any extension after ';' dropped. For example, "1a;name=x" gives 26
      // bytes.
      remaining = Long.parseLong(size, 16);
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Bad chunk size line: " + line);
    }
    if (remaining > 0)
    {
      return true;
    }
    // A size of 0 marks the last chunk. The trailer fields end with an empty line, and reading
    // that line leaves in at the start of whatever follows the body.
    while (!readLine().isEmpty())
    {
      // skip trailer fields
    }
    done = true;
    return false;
  }

  /**
   * Read a line ending in LF (CR stripped).
   */
  private String readLine() throws IOException
  {
    StringBuilder line = new StringBuilder();
    int c;
    // End of stream inside a line throws, because a chunked body must end with the last chunk and
    // the trailer.
    while ((c = in.read()) != '\n')
    {
      if (c < 0)
      {
        throw new IOException("Premature end of chunked body");
      }
      if (c != '\r')
      {
        line.append((char)c);
      }
    }
    return line.toString();
  }

  private final InputStream in;
  private long remaining;
  private boolean started;
  private boolean done;
}
