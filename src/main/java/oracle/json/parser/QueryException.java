package oracle.json.parser;

/**
 * A filter specification that cannot be compiled.
 */
@SuppressWarnings("serial")
public class QueryException extends Exception
{
  public QueryException(String message)
  {
    super(message);
  }
}
