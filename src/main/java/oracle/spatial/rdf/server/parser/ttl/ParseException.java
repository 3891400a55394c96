package oracle.spatial.rdf.server.parser.ttl;

/**
 * Thrown when RDF data does not follow the Turtle, TriG or N-Triples grammar.
 */
public class ParseException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * The parser puts the line and column of the failure into the message.
   */
  public ParseException(String message)
  {
    super(message);
  }
}
