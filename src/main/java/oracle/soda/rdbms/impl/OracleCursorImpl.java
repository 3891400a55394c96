/*
 * Wraps a query's open statement and result set as a document iterator. hasNext moves the result
 * set at most once per document and caches the answer in pending. next consumes that answer and
 * has the operation builder turn the current row into a document. A limit set by setLimit ends
 * iteration early, and close releases both JDBC objects.
 */
package oracle.soda.rdbms.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.json.util.JsonByteArray;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;

/**
 * The documents of a query, read from its result set one row at a time.
 */
public class OracleCursorImpl implements OracleCursor
{
  private final OracleOperationBuilderImpl operation;
  private final String sql;
  private PreparedStatement stmt;
  private ResultSet rs;
  /**
   * Null means the next row has not been fetched yet; otherwise this holds the result of rs.next
   * for the row not yet consumed.
   */
  private Boolean pending = null;
  /**
   * A negative limit means no limit.
   */
  private long limit = -1;
  private long returned = 0;

  OracleCursorImpl(OracleOperationBuilderImpl operation, String sql, PreparedStatement stmt, ResultSet rs)
  {
    this.operation = operation;
    this.sql = sql;
    this.stmt = stmt;
    this.rs = rs;
  }

  /**
   * The SQL text of the query as a JSON string.
   */
  public byte[] getQuery()
  {
    JsonByteArray out = new JsonByteArray();
    out.appendValue(sql);
    return out.toArray();
  }

  /**
   * Skips rows before the first document returned.
   */
  public void skipRows(long skip) throws OracleException
  {
    // Each pass moves to a row through hasNext and clears pending, dropping the row unread.
    // Skipped rows don't count toward the limit, and the loop stops early at the end of the rows.
    for (long i = 0; i < skip && hasNext(); i++)
      pending = null;
  }

  /**
   * Returns at most limit documents from here on.
   */
  public void setLimit(int limit)
  {
    this.limit = limit;
    // Resetting the count makes the limit apply from this call onward.
    this.returned = 0;
  }

  @Override
  public boolean hasNext() throws OracleException
  {
    // After close, or once the limit is reached, this answers false without touching the result
    // set.
    if (rs == null || (limit >= 0 && returned >= limit))
      return false;
    if (pending == null)
    {
      try
      {
        pending = rs.next();
      }
      catch (SQLException e)
      {
        throw new OracleException(e);
      }
    }
    return pending;
  }

  @Override
  public OracleDocument next() throws OracleException
  {
    // At the end this returns null instead of throwing.
    if (!hasNext())
      return null;
    pending = null;
    returned++;
    try
    {
      return operation.readDocument(rs);
    }
    catch (SQLException e)
    {
      throw new OracleException(e);
    }
  }

  @Override
  public void close() throws IOException
  {
    try
    {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
    }
    catch (SQLException e)
    {
      throw new IOException(e);
    }
    finally
    {
      // Both fields are cleared even when closing fails, so later calls see an exhausted cursor.
      rs = null;
      stmt = null;
    }
  }

  @Override
  public String toString()
  {
    return new String(getQuery(), StandardCharsets.UTF_8);
  }
}
