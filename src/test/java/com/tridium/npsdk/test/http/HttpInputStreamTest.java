package com.tridium.npsdk.test.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/**
 * The response body streams that keep-alive connections rest on.
 */
public class HttpInputStreamTest
{
  /**
   * A chunked body (with a chunk extension and a trailer) decodes to its data,
   * and reading it leaves the next response on the connection untouched.
   */
  @Test
  public void chunkedBodyEndsAtItsLastChunk()
    throws Exception
  {
    // Chunk sizes are hex: 4 gives "Wiki" and 5 gives "pedia". The ";ext=1" extension and the
    // trailer are to be skipped, and the status line after the blank line belongs to the next
    // response.
    InputStream in = stream("4;ext=1\r\nWiki\r\n5\r\npedia\r\n0\r\nTrailer: x\r\n\r\nHTTP/1.1 200 OK");
    assertEquals("Wikipedia", text(new HttpInputStream(in, true)));
    // Reading the underlying stream again shows that the body decoder consumed nothing past the
    // blank line ending the chunked body.
    assertEquals("HTTP/1.1 200 OK", text(in));
  }

  /**
   * A body with a Content-Length ends after that many bytes.
   */
  @Test
  public void contentLengthBodyEndsAtItsLength()
    throws Exception
  {
    InputStream in = stream("HelloHTTP/1.1");
    // Here 5 is the body length, exactly "Hello". The rest must be left unread.
    assertEquals("Hello", text(new HttpInputStream(in, 5)));
    assertEquals("HTTP/1.1", text(in));
  }

  private static InputStream stream(String s)
  {
    // In US-ASCII one char is one byte, so the character counts in these tests equal the byte
    // lengths.
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
  }

  private static String text(InputStream in)
    throws Exception
  {
    return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
  }
}
