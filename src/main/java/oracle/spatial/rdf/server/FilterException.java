package oracle.spatial.rdf.server;

/**
 * A FILTER or other expression that cannot be translated to SQL.
 */
public class FilterException extends RDFException
{
  private static final long serialVersionUID = 1L;

  /**
   * Carries only a message; no cause is chained to it.
   */
  public FilterException(String message)
  {
    super(message);
  }
}
