package oracle.spatial.rdf.server;

/**
 * An expression applies a function or operator to arguments of a kind it does not take.
 */
public class TypeException extends RDFException
{
  /**
   * Fixed value; this class adds no fields of its own to serialize.
   */
  private static final long serialVersionUID = 1L;

  public TypeException(String message)
  {
    super(message);
  }
}
