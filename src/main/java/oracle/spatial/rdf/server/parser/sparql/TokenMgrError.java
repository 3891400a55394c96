package oracle.spatial.rdf.server.parser.sparql;

/**
 * Thrown when the SPARQL text holds a character sequence that forms no token.
 */
public class TokenMgrError extends Error
{
  private static final long serialVersionUID = 1L;

  /**
   * This extends Error, so handlers for ParseException or Exception do not catch it.
   */
  public TokenMgrError(String message)
  {
    super(message);
  }
}
