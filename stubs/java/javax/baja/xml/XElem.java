package javax.baja.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Niagara's javax.baja.xml.XElem: an element of a parsed XML
 * document, with its attributes and its content (elements and text).
 */
public class XElem
{
  XElem(String name)
  {
    this.name = name;
  }

////////////////////////////////////////////////////////////////
// Structure
////////////////////////////////////////////////////////////////

  /**
   * The element's local name.
   */
  public String name()
  {
    return name;
  }

  /**
   * The first child element with the name, or null.
   */
  public XElem elem(String name)
  {
    for (XElem e : elems())
    {
      if (e.name.equals(name))
      {
        return e;
      }
    }
    return null;
  }

  /**
   * All child elements in order.
   */
  public XElem[] elems()
  {
    List<XElem> list = new ArrayList<>();
    for (Object c : content)
    {
      if (c instanceof XElem)
      {
        list.add((XElem)c);
      }
    }
    return list.toArray(new XElem[0]);
  }

  /**
   * The child elements with the name, in order.
   */
  public XElem[] elems(String name)
  {
    List<XElem> list = new ArrayList<>();
    for (XElem e : elems())
    {
      if (e.name.equals(name))
      {
        list.add(e);
      }
    }
    return list.toArray(new XElem[0]);
  }

  /**
   * The first content child if it is text, else null.
   */
  public XText text()
  {
    return (!content.isEmpty() && content.get(0) instanceof XText) ? (XText)content.get(0) : null;
  }

  /**
   * The string of the first content child if it is text, else null.
   */
  public String string()
  {
    XText t = text();
    return t == null ? null : t.string();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * The attribute's value; XException if it is missing.
   */
  public String get(String name)
  {
    String v = attrs.get(name);
    if (v == null)
    {
      throw new XException("Missing attribute '" + name + "' in <" + this.name + ">");
    }
    return v;
  }

  /**
   * The attribute's value, or def if it is missing.
   */
  public String get(String name, String def)
  {
    String v = attrs.get(name);
    return v == null ? def : v;
  }

  /**
   * The attribute as a boolean ("true" or "false"); XException if missing or other.
   */
  public boolean getb(String name)
  {
    String v = get(name);
    if (v.equals("true"))
    {
      return true;
    }
    if (v.equals("false"))
    {
      return false;
    }
    throw new XException("Invalid boolean '" + name + "=" + v + "' in <" + this.name + ">");
  }

  /**
   * The attribute as a boolean, or def if it is missing.
   */
  public boolean getb(String name, boolean def)
  {
    return attrs.containsKey(name) ? getb(name) : def;
  }

  /**
   * The attribute as an int; XException if missing or unparsable.
   */
  public int geti(String name)
  {
    return (int)parse(name, Integer.MIN_VALUE, Integer.MAX_VALUE);
  }

  /**
   * The attribute as an int, or def if it is missing.
   */
  public int geti(String name, int def)
  {
    return attrs.containsKey(name) ? geti(name) : def;
  }

  /**
   * The attribute as a long; XException if missing or unparsable.
   */
  public long getl(String name)
  {
    return parse(name, Long.MIN_VALUE, Long.MAX_VALUE);
  }

  /**
   * The attribute as a long, or def if it is missing.
   */
  public long getl(String name, long def)
  {
    return attrs.containsKey(name) ? getl(name) : def;
  }

  private long parse(String name, long min, long max)
  {
    String v = get(name);
    try
    {
      long l = Long.parseLong(v.trim());
      if (l < min || l > max)
      {
        throw new NumberFormatException("out of range");
      }
      return l;
    }
    catch (NumberFormatException e)
    {
      throw new XException("Invalid number '" + name + "=" + v + "' in <" + this.name + ">", e);
    }
  }

////////////////////////////////////////////////////////////////
// Dump
////////////////////////////////////////////////////////////////

  /**
   * Print the element and its content as indented XML to standard output.
   */
  public void dump()
  {
    StringBuilder sb = new StringBuilder();
    dump(sb, "");
    System.out.print(sb);
  }

  private void dump(StringBuilder sb, String indent)
  {
    sb.append(indent).append('<').append(name);
    for (Map.Entry<String, String> a : attrs.entrySet())
    {
      sb.append(' ').append(a.getKey()).append("=\"").append(XWriter.escape(a.getValue())).append('"');
    }
    if (content.isEmpty())
    {
      sb.append("/>\n");
      return;
    }
    sb.append(">\n");
    for (Object c : content)
    {
      if (c instanceof XElem)
      {
        ((XElem)c).dump(sb, indent + "  ");
      }
      else
      {
        sb.append(indent).append("  ").append(XWriter.escape(((XText)c).string())).append('\n');
      }
    }
    sb.append(indent).append("</").append(name).append(">\n");
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final String name;
  final Map<String, String> attrs = new LinkedHashMap<>();
  final List<Object> content = new ArrayList<>();
}
