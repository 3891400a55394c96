/*
 * summarize walks a cursor over the collection's find, optionally filtered, counting documents and
 * adding up their known content lengths. distinctStrict builds SQL that applies JSON_QUERY at a
 * path to the collection's content column, with a WHERE clause built from the filter when it has
 * one. It returns an iterator that owns the statement and result set until close. The public
 * distinct uses the variant without SQL DISTINCT, then counts how often each value occurs.
 */
package oracle.soda.rdbms.impl;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import oracle.json.common.DistinctValue;
import oracle.json.util.Pair;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;

/**
 * Aggregations over the documents of a collection: the count and size of the (filtered)
 * documents, and the distinct values at a path.
 */
public class CollectionAggregationImpl
{
  /**
   * An iterator over database results that must be closed.
   */
  public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable
  {
    /**
     * close is redeclared without a checked exception, so try-with-resources over this iterator
     * needs no catch.
     */
    @Override
    void close();
  }

  private final OracleCollectionImpl collection;

  public CollectionAggregationImpl(OracleCollectionImpl collection)
  {
    this.collection = collection;
  }

  /**
   * The number of documents matching the filter and the total length of their content in bytes.
   */
  public Pair<Long, Long> summarize(OracleDocument filter) throws OracleException
  {
    OracleOperationBuilderImpl builder = (OracleOperationBuilderImpl) collection.find();
    if (filter != null)
      builder.filter(filter);
    OracleCursor cursor = builder.getCursor();
    long count = 0;
    long size = 0;
    try
    {
      while (cursor.hasNext())
      {
        OracleDocument doc = cursor.next();
        count++;
        // Unknown lengths come back as -1 and add nothing, though the document still counts:
        // lengths 10, -1 and 5 give count 3 and size 15.
        int len = doc.getContentLength();
        if (len > 0)
          size += len;
      }
    }
    finally
    {
      // The cursor is closed even when reading fails.
      close(cursor);
    }
    return new Pair<Long, Long>(count, size);
  }

  private static void close(OracleCursor cursor) throws OracleException
  {
    try
    {
      cursor.close();
    }
    catch (IOException e)
    {
      // An IOException is not an SQLException, so the wrapped error has code 0.
      throw new OracleException(e);
    }
  }

  /**
   * The distinct values at the path, as JSON text with their number of documents.
   */
  public List<DistinctValue> distinct(String path, OracleDocument filter) throws OracleException
  {
    Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
    // With all set, the SQL has no DISTINCT and returns one row per document, so the map counts
    // repeats in first-seen order: values "a", "b", "a" give ("a", 2), ("b", 1).
    try (CloseableIterator<String> it = distinctStrict(path, filter, String.class, true))
    {
      while (it.hasNext())
      {
        String value = it.next();
        Integer n = counts.get(value);
        counts.put(value, n == null ? 1 : n + 1);
      }
    }
    List<DistinctValue> values = new ArrayList<DistinctValue>();
    for (Map.Entry<String, Integer> e : counts.entrySet())
      values.add(new DistinctValue(e.getKey(), e.getValue()));
    return values;
  }

  /**
   * Iterates over the distinct values at the path, each as an instance of the given class
   * (String for JSON text, or a type of the driver's JSON model).
   */
  public <T> CloseableIterator<T> distinctStrict(String path, OracleDocument filter, final Class<T> type)
    throws OracleException
  {
    return distinctStrict(path, filter, type, false);
  }

  private <T> CloseableIterator<T> distinctStrict(String path, OracleDocument filter, final Class<T> type,
                                                  boolean all)
    throws OracleException
  {
    CollectionDescriptor desc = collection.getOptions();
    // Only dot-separated names made of letters, digits, _ and $, not starting with a digit, pass:
    // "a.b_c" does, "a[0]" and "a.1" do not. The path is spliced into the SQL text below.
    if (!path.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*"))
      throw new OracleException(oracle.json.common.Message.EX_INVALID_ARG.get("path", path));
    StringBuilder where = new StringBuilder();
    final java.sql.PreparedStatement stmt;
    OracleDatabaseImpl db = collection.getDatabase();
    String content = CollectionDescriptor.quote(desc.getContentColumnName());
    // For path "price", String type and all false, this builds: select distinct
    // JSON_QUERY(content, '$.price' returning varchar2(4000) with wrapper) from table. WITH
    // WRAPPER always wraps the result in an array, so a scalar 5 comes back as "[5]".
    String sql = "select " + (all ? "" : "distinct ") + "JSON_QUERY(" + content + ", '$." + path + "' returning "
      + (type == String.class ? "varchar2(4000)" : "JSON") + " with wrapper) from "
      + CollectionDescriptor.quote(desc.getTableName());
    try
    {
      if (filter != null)
      {
        oracle.json.parser.AndORTree tree = oracle.json.parser.AndORTree.createTree(
          filter.getContentAs(jakarta.json.JsonObject.class), desc.hasJsonType(), desc.isDualityView());
        tree.generateJsonExists();
        if (tree.hasFilterSpec())
        {
          where.append(" where ");
          tree.appendFilterSpec(where, !desc.hasJsonType() && !desc.hasBinaryFormat(), content, null, false);
        }
        stmt = db.prepare(sql + where);
        if (tree.hasFilterSpec())
          tree.bind((oracle.jdbc.OraclePreparedStatement) stmt, 0, db.getJsonFactory());
      }
      else
        stmt = db.prepare(sql);
      final ResultSet rs = stmt.executeQuery();
      db.done(stmt);
      return new CloseableIterator<T>()
      {
        // Holds the result of rs.next until next consumes it, so repeated hasNext calls do not
        // skip rows; null means no row has been fetched yet.
        private Boolean pending = null;

        @Override
        public boolean hasNext()
        {
          try
          {
            if (pending == null)
              pending = rs.next();
            return pending;
          }
          catch (SQLException e)
          {
            // Iterator methods cannot throw checked exceptions, so SQL errors are rethrown
            // unchecked.
            throw new IllegalStateException(e);
          }
        }

        @Override
        public T next()
        {
          if (!hasNext())
            throw new NoSuchElementException();
          pending = null;
          try
          {
            // Strings are read as text; other types use JDBC getObject with a target class, and
            // type.cast checks the result.
            return type.cast(type == String.class ? rs.getString(1) : rs.getObject(1, type));
          }
          catch (SQLException e)
          {
            throw new IllegalStateException(e);
          }
        }

        @Override
        public void close()
        {
          try
          {
            // The result set is closed before its statement; failures here are thrown unchecked as
            // well.
            rs.close();
            stmt.close();
          }
          catch (SQLException e)
          {
            throw new IllegalStateException(e);
          }
        }
      };
    }
    catch (SQLException | oracle.json.parser.QueryException e)
    {
      // OracleException(Throwable) keeps the database error code of an SQLException; a
      // QueryException gets code 0.
      throw new OracleException(e);
    }
  }
}
