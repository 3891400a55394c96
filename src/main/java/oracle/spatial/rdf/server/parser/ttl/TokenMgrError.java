package oracle.spatial.rdf.server.parser.ttl;

/**
 * Thrown when RDF data holds characters that form no token, or cannot be read.
 */
public class TokenMgrError extends Error
{
  private static final long serialVersionUID = 1L;

  /**
   * An unchecked Error, so the reading code need not declare it.
   */
  public TokenMgrError(String message)
  {
    super(message);
  }
}
