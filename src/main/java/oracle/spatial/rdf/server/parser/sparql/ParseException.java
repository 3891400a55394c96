package oracle.spatial.rdf.server.parser.sparql;

/**
 * Thrown when a SPARQL query or update does not follow the grammar, or uses a construct that the
 * rewrites reject.
 */
public class ParseException extends Exception
{
  /**
   * Fixed value; this class adds no fields of its own to serialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The no-argument form carries no message.
   */
  public ParseException()
  {
    super();
  }

  public ParseException(String message)
  {
    super(message);
  }
}
