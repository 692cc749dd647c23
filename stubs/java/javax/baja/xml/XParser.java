package javax.baja.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for Niagara's javax.baja.xml.XParser: parses a whole XML document
 * into an XElem tree with the JDK's SAX parser (no DTD is ever loaded, no
 * external entity resolved; comments, processing instructions and
 * whitespace-only text are dropped).
 */
public class XParser
{
  private XParser(InputStream in)
  {
    this.in = in;
  }

  /**
   * A parser over XML bytes.
   */
  public static XParser make(InputStream in)
  {
    return new XParser(in);
  }

  /**
   * A parser over XML text.
   */
  public static XParser make(String xml)
  {
    return new XParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * A parser over an XML file.
   */
  public static XParser make(File f)
    throws IOException
  {
    return new XParser(new FileInputStream(f));
  }

  /**
   * Parse the document, close the stream and return its root element.
   */
  public XElem parse()
    throws Exception
  {
    try (InputStream is = in)
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = factory.newSAXParser();
      Builder builder = new Builder();
      parser.parse(new InputSource(is), builder);
      if (builder.root == null)
      {
        throw new XException("No root element");
      }
      return builder.root;
    }
  }

////////////////////////////////////////////////////////////////
// Builder
////////////////////////////////////////////////////////////////

  private static class Builder
    extends DefaultHandler
  {
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
    {
      flushText();
      XElem e = new XElem(localName.isEmpty() ? qName : localName);
      for (int i = 0; i < atts.getLength(); i++)
      {
        String n = atts.getLocalName(i);
        e.attrs.put(n.isEmpty() ? atts.getQName(i) : n, atts.getValue(i));
      }
      if (stack.isEmpty())
      {
        root = e;
      }
      else
      {
        stack.peek().content.add(e);
      }
      stack.push(e);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
      flushText();
      stack.pop();
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
      text.append(ch, start, length);
    }

    private void flushText()
    {
      if (!stack.isEmpty() && !text.toString().trim().isEmpty())
      {
        stack.peek().content.add(new XText(text.toString()));
      }
      text.setLength(0);
    }

    XElem root;
    private final Deque<XElem> stack = new ArrayDeque<>();
    private final StringBuilder text = new StringBuilder();
  }

  private final InputStream in;
}
