package oracle.soda;

/**
 * An error of the document store; when it comes from the database its cause is the SQLException
 * and its error code the database's.
 */
@SuppressWarnings("serial")
public class OracleException extends Exception
{
  private final int errorCode;

  public OracleException(String message)
  {
    // An error code of 0 means there is no database error code.
    this(message, 0);
  }

  public OracleException(String message, int errorCode)
  {
    super(message);
    this.errorCode = errorCode;
  }

  public OracleException(Throwable cause)
  {
    super(cause);
    // Only a SQLException cause passes on its code; any other cause gives 0.
    this.errorCode = (cause instanceof java.sql.SQLException)
      ? ((java.sql.SQLException) cause).getErrorCode() : 0;
  }

  public int getErrorCode()
  {
    return errorCode;
  }
}
