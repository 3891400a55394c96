package oracle.spatial.rdf.server;

/**
 * An error found while translating, running or loading RDF data: an unsupported construct, a
 * model that cannot be updated, a bad bind value, a failure of the database underneath.
 */
public class RDFException extends Exception
{
  private static final long serialVersionUID = 1L;

  public RDFException(String message)
  {
    super(message);
  }

  /**
   * Keeps the underlying failure, for example one from the database, as the cause.
   */
  public RDFException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
