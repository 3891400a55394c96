package oracle.soda;

import java.io.Closeable;

/**
 * The documents of a read operation, one at a time.
 */
public interface OracleCursor extends Closeable
{
  /**
   * Call before next. The cursor must be closed when done.
   */
  boolean hasNext() throws OracleException;

  /**
   * The next document, or null when there is none.
   */
  OracleDocument next() throws OracleException;
}
