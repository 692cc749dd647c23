package javax.baja.xml;

/**
 * Stand-in for Niagara's javax.baja.xml.XText: character data inside an element.
 */
public class XText
{
  XText(String text)
  {
    this.text = text;
  }

  /**
   * The character data.
   */
  public String string()
  {
    return text;
  }

  private final String text;
}
