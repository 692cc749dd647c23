package javax.baja.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Niagara's javax.baja.xml.XWriter: a minimal UTF-8 XML writer.
 */
public class XWriter
{
  /**
   * A UTF-8 writer on the stream.
   */
  public XWriter(OutputStream out)
  {
    this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
  }

  /**
   * Append the text verbatim.
   */
  public XWriter w(String s)
    throws IOException
  {
    out.write(s);
    return this;
  }

  /**
   * Append name="value" with the value escaped.
   */
  public XWriter attr(String name, String value)
    throws IOException
  {
    out.write(name + "=\"" + escape(value) + "\"");
    return this;
  }

  /**
   * Flush to the stream.
   */
  public void flush()
  {
    try
    {
      out.flush();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Flush and close the stream.
   */
  public void close()
  {
    try
    {
      out.close();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The text with the XML special characters and non-printables escaped.
   */
  static String escape(String s)
  {
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray())
    {
      switch (c)
      {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default:
          if (c < 0x20)
          {
            sb.append("&#x").append(Integer.toHexString(c)).append(';');
          }
          else
          {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }

  private final Writer out;
}
