package oracle.json.common;

/**
 * Thrown when a URL query string cannot be parsed.
 */
@SuppressWarnings("serial")
public class ArgumentParseException extends Exception
{
  /**
   * Messages built while parsing include the undecoded name or value text.
   */
  public ArgumentParseException(String message)
  {
    super(message);
  }
}
