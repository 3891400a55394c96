/*
 * Collects the criteria and options of one operation on a collection and turns them into one SQL
 * statement on its table. appendWhere builds the where clause and fills binds and tree, which
 * bindWhere then binds in the same order, so each statement is built with appendWhere before it is
 * prepared and bound with bindWhere after. Reads go through buildQuery and getCursor, which hands
 * the statement and result set to OracleCursorImpl, and readDocument turns each row into a
 * document, applying an optional projection. Writes check that the collection is writable, bind
 * their set values before the where values, and commit through the database.
 */
package oracle.soda.rdbms.impl;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.common.Message;
import oracle.json.parser.AndORTree;
import oracle.json.parser.QueryException;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;

/**
 * An operation on the documents of a collection, turned into one SQL statement on the
 * collection's table. The key criteria bind their values; a filter (query by example) is
 * compiled by AndORTree into JSON_EXISTS conditions.
 */
public class OracleOperationBuilderImpl implements OracleOperationBuilder
{
  private final OracleCollectionImpl collection;
  /**
   * Read once at construction; every piece of SQL and every row read follows this descriptor.
   */
  private final CollectionDescriptor desc;

  private String key = null;
  private Set<String> keys = null;
  private OracleDocument filter = null;
  /**
   * A start key is ascending and exclusive unless startKey says otherwise.
   */
  private String startKey = null;
  private boolean startAscending = true;
  private boolean startInclusive = false;
  /**
   * Zero skip and negative limit mean no paging; either one, when set, turns on key ordering
   * unless orderByKey says otherwise.
   */
  private long skip = 0;
  private int limit = -1;
  /**
   * Null means not set, so buildQuery can tell an explicit false from the default.
   */
  private Boolean orderByKey = null;
  private Boolean keyAscending = null;
  private boolean headerOnly = false;
  private String hint = null;
  private boolean lock = false;
  private String version = null;
  private JsonObject projection = null;

  OracleOperationBuilderImpl(OracleCollectionImpl collection)
  {
    this.collection = collection;
    this.desc = collection.getOptions();
  }

  @Override
  public OracleOperationBuilder key(String key)
  {
    this.key = key;
    return this;
  }

  @Override
  public OracleOperationBuilder keys(Set<String> keys)
  {
    this.keys = keys;
    return this;
  }

  @Override
  public OracleOperationBuilder filter(OracleDocument filterSpecification) throws OracleException
  {
    this.filter = filterSpecification;
    return this;
  }

  @Override
  public OracleOperationBuilder startKey(String key, Boolean ascending, Boolean inclusive)
  {
    this.startKey = key;
    // A null ascending counts as true and a null inclusive as false; startKey("k5", null, null)
    // gives the condition key > ?.
    this.startAscending = (ascending == null) || ascending;
    this.startInclusive = (inclusive != null) && inclusive;
    return this;
  }

  @Override
  public OracleOperationBuilder skip(long skip)
  {
    this.skip = skip;
    return this;
  }

  @Override
  public OracleOperationBuilder limit(int limit)
  {
    this.limit = limit;
    return this;
  }

  @Override
  public OracleOperationBuilder orderByKey(boolean order)
  {
    this.orderByKey = order;
    return this;
  }

  /**
   * Orders by key, ascending for TRUE and descending for FALSE.
   */
  public OracleOperationBuilder keyOrder(Boolean ascending)
  {
    this.keyAscending = ascending;
    return this;
  }

  @Override
  public OracleOperationBuilder headerOnly()
  {
    this.headerOnly = true;
    return this;
  }

  @Override
  public OracleOperationBuilder hint(String hint)
  {
    this.hint = hint;
    return this;
  }

  @Override
  public OracleOperationBuilder lock()
  {
    this.lock = true;
    return this;
  }

  @Override
  public OracleOperationBuilder version(String version)
  {
    this.version = version;
    return this;
  }

  public OracleOperationBuilder project(OracleDocument spec) throws OracleException
  {
    return project(spec, false, false, false, false);
  }

  /**
   * Returns only the fields the specification includes ({"a": 1}) or all but those it excludes
   * ({"a": 0}); the key field "_id" stays unless excluded. The flags ask to keep the key field,
   * to allow paths, to reject arrays steps and to check the specification, and are accepted for
   * the forms this implementation reads.
   */
  public OracleOperationBuilder project(OracleDocument spec, boolean keepId, boolean allowPaths,
                                        boolean rejectArraySteps, boolean validate)
    throws OracleException
  {
    // The specification is read as a JSON object here, so one that is not a JSON object fails at
    // this call rather than when rows are read.
    this.projection = (spec == null) ? null : spec.getContentAs(JsonObject.class);
    return this;
  }

  /*--------------------------------------------------- SQL */

  private final List<Object> binds = new ArrayList<Object>();
  /**
   * Together with binds, holds the state of the last appendWhere that bindWhere reads; it is null
   * when there is no filter, and building another statement replaces it.
   */
  private AndORTree tree = null;

  private static String q(String name)
  {
    return CollectionDescriptor.quote(name);
  }

  private String table()
  {
    return q(desc.getTableName());
  }

  /**
   * Appends the where clause and collects its bind values.
   */
  private void appendWhere(StringBuilder sql) throws OracleException
  {
    // Reset first, so a builder used for several terminals carries no values over from an earlier
    // statement.
    binds.clear();
    tree = null;
    List<String> conds = new ArrayList<String>();
    String keyCol = q(desc.getKeyColumnName());
    // All conditions are joined with and, so key, keys, start key, version and filter each narrow
    // the same result.
    if (key != null)
    {
      conds.add(keyCol + " = ?");
      binds.add(key);
    }
    if (keys != null && !keys.isEmpty())
    {
      // Keys {a, b} give key in (?, ?) and add a and b to binds in the set's iteration order; an
      // empty set adds no condition.
      StringBuilder in = new StringBuilder(keyCol).append(" in (");
      boolean first = true;
      for (String k : keys)
      {
        in.append(first ? "?" : ", ?");
        first = false;
        binds.add(k);
      }
      conds.add(in.append(')').toString());
    }
    if (startKey != null)
    {
      // Ascending inclusive gives key >= ?, descending exclusive gives key < ?.
      conds.add(keyCol + (startAscending ? " >" : " <") + (startInclusive ? "= ?" : " ?"));
      binds.add(startKey);
    }
    // The version condition is dropped when the collection has no version column.
    if (version != null && desc.getVersionColumnName() != null)
    {
      conds.add(q(desc.getVersionColumnName()) + " = ?");
      binds.add(version);
    }
    if (filter != null)
    {
      try
      {
        // The tree is told whether content has JSON type and whether the collection is a duality
        // view, and generateJsonExists runs before appendFilterSpec reads it.
        tree = AndORTree.createTree(filter.getContentAs(JsonObject.class), desc.hasJsonType(), desc.isDualityView());
        tree.generateJsonExists();
        if (tree.hasFilterSpec())
        {
          StringBuilder spec = new StringBuilder();
          // The second argument is true only for content that is neither JSON type nor binary
          // format.
          tree.appendFilterSpec(spec, !desc.hasJsonType() && !desc.hasBinaryFormat(),
                                q(desc.getContentColumnName()), null, false);
          conds.add(spec.toString());
        }
        // Keys named in the filter become their own in list; their values are not put in binds but
        // bound from the tree by bindWhere after the filter's values.
        if (tree.hasKeys())
        {
          StringBuilder in = new StringBuilder(keyCol).append(" in (");
          boolean first = true;
          for (String k : tree.getKeys())
          {
            in.append(first ? "?" : ", ?");
            first = false;
          }
          conds.add(in.append(')').toString());
        }
      }
      catch (QueryException e)
      {
        throw new OracleException(e);
      }
    }
    // Conditions A and B give where A and B; no conditions give no where clause.
    for (int i = 0; i < conds.size(); i++)
      sql.append(i == 0 ? " where " : " and ").append(conds.get(i));
  }

  /**
   * Binds the values collected by appendWhere, starting after index; returns the last index.
   */
  private int bindWhere(PreparedStatement stmt, int index) throws SQLException
  {
    // Binding order matches the order of placeholders: plain values, then the filter's own values,
    // then the filter keys; every value in binds is a String.
    for (Object value : binds)
      stmt.setString(++index, (String) value);
    if (tree != null)
    {
      if (tree.hasFilterSpec())
        index = tree.bind((OraclePreparedStatement) stmt, index, collection.getDatabase().getJsonFactory());
      if (tree.hasKeys())
        for (String k : tree.getKeys())
          stmt.setString(++index, k);
    }
    return index;
  }

  private String selectList()
  {
    // Columns come in a fixed order, key, created, modified, version, media type and content,
    // which readDocument reads by position 1 to 6; an absent metadata column is selected as a null
    // varchar so the positions do not shift.
    StringBuilder sb = new StringBuilder(q(desc.getKeyColumnName()));
    for (String col : new String[] { desc.getCreationTimeColumnName(), desc.getLastModifiedColumnName(),
                                     desc.getVersionColumnName(), desc.getMediaTypeColumnName() })
      sb.append(", ").append(col == null ? "cast(null as varchar(255))" : q(col));
    // headerOnly leaves out the content, so only five columns are selected.
    if (!headerOnly)
      sb.append(", ").append(q(desc.getContentColumnName()));
    return sb.toString();
  }

  String buildQuery() throws OracleException
  {
    StringBuilder sql = new StringBuilder("select ");
    if (hint != null)
    {
      String h = hint;
      while (h.contains("*/"))
        h = h.replace("*/", "");
      sql.append("/*+ ").append(h).append(" */ ");
    }
    sql.append(selectList()).append(" from ").append(table());
    appendWhere(sql);
    // Key order applies when keyOrder was set, when orderByKey is true, or, if orderByKey was
    // never called, when skip or limit pages the result; limit(10) alone gives order by key asc.
    boolean paged = skip > 0 || limit >= 0;
    if (keyAscending != null || (orderByKey == null ? paged : orderByKey))
    {
      sql.append(" order by ").append(q(desc.getKeyColumnName()));
      // Without keyOrder the direction follows the start key's, so a descending start key also
      // sorts descending.
      boolean ascending = (keyAscending != null) ? keyAscending : startAscending;
      sql.append(ascending ? " asc" : " desc");
    }
    else if (tree != null && tree.hasOrderBy())
    {
      // The filter's own ordering is used only when key ordering was not chosen.
      sql.append(" order by ");
      tree.appendFilterSpecOrderBy(sql, q(desc.getContentColumnName()), null);
    }
    // Skip 20 and limit 10 give offset 20 rows fetch next 10 rows only; limit 0 fetches no rows.
    if (skip > 0)
      sql.append(" offset ").append(skip).append(" rows");
    if (limit >= 0)
      sql.append(" fetch next ").append(limit).append(" rows only");
    // for update locks the selected rows for the current transaction.
    if (lock)
      sql.append(" for update");
    return sql.toString();
  }

  /**
   * Reads the document of the current row of a query built here.
   */
  OracleDocument readDocument(ResultSet rs) throws SQLException, OracleException
  {
    // Positions follow selectList, including the null columns it selects for metadata the
    // collection lacks.
    String docKey = rs.getString(1);
    String created = OracleCollectionImpl.timestamp(rs.getTimestamp(2));
    String modified = OracleCollectionImpl.timestamp(rs.getTimestamp(3));
    String docVersion = rs.getString(4);
    String mediaType = rs.getString(5);
    byte[] content = null;
    if (!headerOnly)
    {
      String type = desc.getContentDataType();
      // Text column types are read as strings and kept as UTF-8 bytes; other types are read as raw
      // bytes.
      if (type.equals("CLOB") || type.equals("VARCHAR2"))
      {
        String text = rs.getString(6);
        content = (text == null) ? null : text.getBytes(StandardCharsets.UTF_8);
      }
      else
        content = rs.getBytes(6);
    }
    OracleDocumentImpl doc = new OracleDocumentImpl(docKey, docVersion, modified, created, content, mediaType);
    // Content of JSON type or binary format is marked binary so that text reads decode it through
    // a codec.
    boolean binary = desc.hasJsonType() || desc.hasBinaryFormat();
    if (binary)
      doc.setBinary();
    // Applied only to JSON documents that have content, so header-only rows and other media types
    // come back unprojected; the projected object is encoded again as an image for binary content
    // or as Unicode text otherwise.
    if (projection != null && content != null && doc.isJSON())
    {
      JsonObject projected = applyProjection(doc.getContentAs(JsonObject.class), projection, "");
      oracle.json.common.DocumentCodec<?> codec = collection.getDatabase().getCodecFactory().getCodec();
      codec.loadString(projected.toString());
      doc = new OracleDocumentImpl(docKey, docVersion, modified, created,
                                   binary ? codec.getImage() : codec.getUnicode(), mediaType);
      if (binary)
        doc.setBinary();
    }
    return doc;
  }

  /**
   * Include mode holds when any field other than _id has a true value, else exclude mode; dotted
   * paths reach nested objects by prefix. Example: {_id:1, a:{b:2, c:3}, d:4} with {"a.b":1} is
   * include mode and gives {_id:1, a:{b:2}}.
   */
  private static JsonObject applyProjection(JsonObject doc, JsonObject spec, String prefix)
  {
    boolean include = false;
    for (Map.Entry<String, JsonValue> e : spec.entrySet())
      if (!e.getKey().equals("_id") && isTrue(e.getValue()))
        include = true;
    JsonObjectBuilder out = Json.createObjectBuilder();
    for (Map.Entry<String, JsonValue> field : doc.entrySet())
    {
      String path = prefix + field.getKey();
      JsonValue rule = spec.get(path);
      boolean nested = false;
      for (String p : spec.keySet())
        if (p.startsWith(path + "."))
          nested = true;
      if (rule != null)
      {
        // A listed field is kept when its rule matches the mode; _id set true is kept even in
        // exclude mode, and _id set false is dropped.
        if (isTrue(rule) == include || (path.equals("_id") && isTrue(rule)))
          out.add(field.getKey(), field.getValue());
      }
      else if (nested && field.getValue() instanceof JsonObject)
        out.add(field.getKey(), applyProjection((JsonObject) field.getValue(), spec, path + "."));
      else if (!include || path.equals("_id"))
        out.add(field.getKey(), field.getValue());
    }
    return out.build();
  }

  private static boolean isTrue(JsonValue v)
  {
    // Only JSON true and non-zero numbers count as true; false, strings and null count as false.
    if (v == JsonValue.TRUE)
      return true;
    if (v instanceof jakarta.json.JsonNumber)
      return ((jakarta.json.JsonNumber) v).doubleValue() != 0;
    return false;
  }

  /*--------------------------------------------------- terminals */

  @Override
  public OracleCursor getCursor() throws OracleException
  {
    String sql = buildQuery();
    OracleDatabaseImpl db = collection.getDatabase();
    long start = System.nanoTime();
    PreparedStatement stmt = null;
    try
    {
      // Prepared through the database so cancelOperation can reach it while executeQuery runs.
      stmt = db.prepare(sql);
      bindWhere(stmt, 0);
      ResultSet rs = stmt.executeQuery();
      // On success the open statement and result set are handed to the cursor, which owns them
      // from here.
      return new OracleCursorImpl(this, sql, stmt, rs);
    }
    catch (SQLException e)
    {
      try
      {
        // On failure the statement is closed here, and a close error is attached to the query
        // error as suppressed.
        if (stmt != null)
          stmt.close();
      }
      catch (SQLException e2)
      {
        e.addSuppressed(e2);
      }
      throw new OracleException(e);
    }
    finally
    {
      // done() runs on success and failure alike, so the tracked statement is cleared as soon as
      // executeQuery returns.
      db.done(stmt);
      db.getMetrics().recordStatement(start);
    }
  }

  @Override
  public OracleDocument getOne() throws OracleException
  {
    OracleCursor cursor = getCursor();
    try
    {
      // Only the first row is read; the cursor is closed even when next() throws, and a close
      // IOException is rethrown wrapped.
      return cursor.next();
    }
    finally
    {
      try
      {
        cursor.close();
      }
      catch (IOException e)
      {
        throw new OracleException(e);
      }
    }
  }

  @Override
  public long count() throws OracleException
  {
    // Counts without ordering or paging, then applies skip and limit by arithmetic: 25 matches
    // with skip 20 and limit 10 give 5, with skip 30 give 0, and with skip 0 and limit 10 give 10.
    StringBuilder sql = new StringBuilder("select count(*) from ").append(table());
    appendWhere(sql);
    OracleDatabaseImpl db = collection.getDatabase();
    long start = System.nanoTime();
    try (PreparedStatement stmt = db.prepare(sql.toString()))
    {
      try
      {
        bindWhere(stmt, 0);
        try (ResultSet rs = stmt.executeQuery())
        {
          // count(*) returns one row, so the result of next() is not checked.
          rs.next();
          long total = rs.getLong(1) - skip;
          if (total < 0)
            total = 0;
          return (limit >= 0 && total > limit) ? limit : total;
        }
      }
      finally
      {
        db.done(stmt);
      }
    }
    catch (SQLException e)
    {
      throw new OracleException(e);
    }
    finally
    {
      db.getMetrics().recordStatement(start);
    }
  }

  /**
   * Binds the leading set values by Java type, byte arrays through the collection's content
   * binding, timestamps as timestamps and the rest as strings, then the where values after them,
   * runs the statement and commits when the database manages transactions.
   */
  private int update(String sql, Object... leading) throws OracleException
  {
    OracleDatabaseImpl db = collection.getDatabase();
    long start = System.nanoTime();
    try (PreparedStatement stmt = db.prepare(sql))
    {
      try
      {
        int index = 0;
        for (Object value : leading)
        {
          ++index;
          if (value instanceof byte[])
            collection.bindContent(stmt, index, (byte[]) value);
          else if (value instanceof Timestamp)
            stmt.setTimestamp(index, (Timestamp) value);
          else
            stmt.setString(index, (String) value);
        }
        bindWhere(stmt, index);
        int count = stmt.executeUpdate();
        // The commit sits inside the same try, so a failed commit also surfaces as OracleException
        // and still clears the tracked statement.
        db.commitIfNeeded();
        return count;
      }
      finally
      {
        db.done(stmt);
      }
    }
    catch (SQLException e)
    {
      throw new OracleException(e);
    }
    finally
    {
      db.getMetrics().recordStatement(start);
    }
  }

  @Override
  public int remove() throws OracleException
  {
    checkWritable();
    StringBuilder sql = new StringBuilder("delete from ").append(table());
    // With no criteria set the where clause is empty and every document of the collection is
    // deleted.
    appendWhere(sql);
    return update(sql.toString());
  }

  private void checkWritable() throws OracleException
  {
    if (desc.isReadOnly())
      throw new OracleException(Message.EX_READ_ONLY.get(collection.getName()));
  }

  /**
   * Appends the assignments of new metadata columns and collects their values.
   */
  private void appendMetadataSet(StringBuilder sql, List<Object> values, String newVersion, Timestamp now)
  {
    // Values are added in the order their placeholders are appended: last-modified, then version.
    if (desc.getLastModifiedColumnName() != null)
    {
      sql.append(", ").append(q(desc.getLastModifiedColumnName())).append(" = ?");
      values.add(now);
    }
    if (desc.getVersionColumnName() != null)
    {
      sql.append(", ").append(q(desc.getVersionColumnName())).append(" = ?");
      values.add(newVersion);
    }
  }

  @Override
  public OracleDocument replaceOneAndGet(OracleDocument document) throws OracleException
  {
    checkWritable();
    // A key is required, but any other criteria set on the builder are still added to the where
    // clause.
    if (key == null)
      throw new OracleException(Message.EX_KEY_MUST_NOT_BE_NULL.get(collection.getName()));
    // The document is converted to its stored form first, and the new version is computed from
    // those stored bytes.
    byte[] content = collection.storedContent(document);
    String newVersion = collection.newVersion(content);
    Timestamp now = Timestamp.from(Instant.now());
    List<Object> values = new ArrayList<Object>();
    StringBuilder sql = new StringBuilder("update ").append(table()).append(" set ")
      .append(q(desc.getContentColumnName())).append(" = ?");
    // The values list follows the set clause: content, then the metadata columns, then the media
    // type.
    values.add(content);
    appendMetadataSet(sql, values, newVersion, now);
    if (desc.getMediaTypeColumnName() != null)
    {
      sql.append(", ").append(q(desc.getMediaTypeColumnName())).append(" = ?");
      values.add(document.getMediaType());
    }
    appendWhere(sql);
    // No updated row means no matching document, reported as null.
    if (update(sql.toString(), values.toArray()) == 0)
      return null;
    String ts = OracleCollectionImpl.timestamp(now);
    // A second, header-only read fetches the creation time, which the update leaves unchanged.
    OracleDocument current = collection.find().key(key).headerOnly().getOne();
    // The result carries no content, and version and last-modified are filled only when the
    // collection has those columns.
    return new OracleDocumentImpl(key, desc.getVersionColumnName() == null ? null : newVersion,
                                  desc.getLastModifiedColumnName() == null ? null : ts,
                                  current == null ? null : current.getCreatedOn(), null, document.getMediaType());
  }

  @Override
  public boolean replaceOne(OracleDocument document) throws OracleException
  {
    return replaceOneAndGet(document) != null;
  }

  @Override
  public boolean mergeOne(OracleDocument patch) throws OracleException
  {
    if (key == null)
      throw new OracleException(Message.EX_KEY_MUST_NOT_BE_NULL.get(collection.getName()));
    // Succeeds when at least one row was patched.
    return merge(patch).getSuccessfulCount() > 0;
  }

  /**
   * Applies a JSON merge patch to every matching document.
   */
  public WriteResult merge(OracleDocument patch) throws OracleException
  {
    checkWritable();
    String content = q(desc.getContentColumnName());
    List<Object> values = new ArrayList<Object>();
    StringBuilder sql = new StringBuilder("update ").append(table()).append(" set ")
      .append(content).append(" = JSON_MERGEPATCH(").append(content).append(", ?");
    // Without JSON type content, the patched value is returned as the content column's declared
    // type.
    if (!desc.hasJsonType())
      sql.append(" returning ").append(desc.getContentDataType());
    sql.append(')');
    values.add(patch.getContentAsString());
    // The new version is a random UUID without dashes in upper case, and every patched row gets
    // this same version and timestamp.
    appendMetadataSet(sql, values, UUID.randomUUID().toString().replace("-", "").toUpperCase(),
                      Timestamp.from(Instant.now()));
    appendWhere(sql);
    int count = update(sql.toString(), values.toArray());
    // Both counts of the result are the number of updated rows.
    return new WriteResult(count, count);
  }

  /**
   * The database's execution plan of the query, at the given level of detail.
   */
  public String explainPlan(String level, String format) throws OracleException
  {
    // Ties the explained plan to the DBMS_XPLAN read that follows; it is built from the clock in
    // hexadecimal.
    String statementId = "SODA" + Long.toHexString(System.nanoTime());
    OracleDatabaseImpl db = collection.getDatabase();
    try
    {
      // The query is rebuilt and its where values bound, so the plan is for the same statement
      // getCursor would run.
      try (PreparedStatement stmt = db.prepare("explain plan set statement_id = '" + statementId + "' for " + buildQuery()))
      {
        try
        {
          bindWhere(stmt, 0);
          stmt.execute();
        }
        finally
        {
          db.done(stmt);
        }
      }
      StringBuilder plan = new StringBuilder();
      // Prepared on the connection directly, so cancelOperation does not see the plan read.
      try (PreparedStatement stmt = db.getConnection().prepareStatement(
             "select PLAN_TABLE_OUTPUT from table(DBMS_XPLAN.DISPLAY('PLAN_TABLE', ?, ?))"))
      {
        stmt.setString(1, statementId);
        // Any level other than all, in any case, shows TYPICAL detail.
        stmt.setString(2, "all".equalsIgnoreCase(level) ? "ALL" : "TYPICAL");
        try (ResultSet rs = stmt.executeQuery())
        {
          while (rs.next())
            plan.append(rs.getString(1)).append('\n');
        }
      }
      return plan.toString();
    }
    catch (SQLException e)
    {
      throw new OracleException(e);
    }
  }
}
