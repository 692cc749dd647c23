package javax.baja.xml;

/**
 * Stand-in for Niagara's javax.baja.xml.XException: the unchecked exception
 * of the XML parser and of XElem's typed attribute getters.
 */
public class XException
  extends RuntimeException
{
  /**
   * An exception with a message.
   */
  public XException(String msg)
  {
    super(msg);
  }

  /**
   * An exception with a message and its cause.
   */
  public XException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
