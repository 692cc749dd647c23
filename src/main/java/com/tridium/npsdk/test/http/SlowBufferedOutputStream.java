package com.tridium.npsdk.test.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * A socket output stream that simulates a slow client: the first flush (the request's
 * header block) goes out at full speed, every byte after it is sent on its own at
 * HttpConnection.slowPostPutTrafficBytesPerSecond.
 */
public class SlowBufferedOutputStream
  extends BufferedOutputStream
{
  /**
   * Throttle writes to out.
   */
  public SlowBufferedOutputStream(OutputStream out)
  {
    super(out);
  }

////////////////////////////////////////////////////////////////
// OutputStream
////////////////////////////////////////////////////////////////

  @Override
  public synchronized void write(int b) throws IOException
  {
    if (!throttle)
    {
      super.write(b);
      return;
    }
    pause();
    out.write(b);
    out.flush();
  }

  @Override
  public synchronized void write(byte[] b, int off, int len) throws IOException
  {
    for (int i = 0; i < len; i++)
    {
      write(b[off + i]);
    }
  }

  @Override
  public synchronized void flush() throws IOException
  {
    super.flush();
    throttle = true;
  }

  /**
   * Wait one byte's time at the configured rate.
   */
  private static void pause() throws InterruptedIOException
  {
    double rate = HttpConnection.slowPostPutTrafficBytesPerSecond;
    if (rate <= 0)
    {
      return;
    }
    try
    {
      Thread.sleep((long)(1000 / rate));
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while throttling");
    }
  }

  private boolean throttle;
}
