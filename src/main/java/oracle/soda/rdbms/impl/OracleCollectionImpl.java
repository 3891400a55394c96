/*
 * Stores and administers one collection's documents in a table whose columns come from a
 * CollectionDescriptor. An insert builds one INSERT statement from the descriptor's optional
 * columns. For each document it then picks a key, converts the content to the column's form,
 * computes a version and binds the values in the order the SQL lists the columns. The statement is
 * released through the database object, which commits when needed. Queries and replacements go
 * through the operation builder from find, which saveAndGet tries before falling back to an
 * insert. Administration runs DDL for drop, truncate and JSON_VALUE indexes, and reads index
 * definitions back from the data dictionary.
 */
package oracle.soda.rdbms.impl;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.json.common.Message;
import oracle.json.util.ByteArray;
import oracle.soda.OracleCollection;
import oracle.soda.OracleCollectionAdmin;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;

/**
 * A collection stored in a table: one row per document, with the key, the time stamps, the
 * version and the content in the columns that the collection's metadata names.
 */
public class OracleCollectionImpl implements OracleCollection, OracleCollectionAdmin
{
  /**
   * Formats instants in UTC with six fractional digits and a literal Z.
   */
  static final DateTimeFormatter TIMESTAMP_FORMAT =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);

  /**
   * One generator is shared by key creation and by random versions.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private final OracleDatabaseImpl db;
  private final String name;
  private final CollectionDescriptor desc;

  OracleCollectionImpl(OracleDatabaseImpl db, String name, CollectionDescriptor desc)
  {
    this.db = db;
    this.name = name;
    this.desc = desc;
  }

  OracleDatabaseImpl getDatabase()
  {
    return db;
  }

  public CollectionDescriptor getOptions()
  {
    return desc;
  }

  /**
   * True when the content is kept in the strict JSON type.
   */
  public boolean getStrictMode()
  {
    return desc.hasJsonType();
  }

  /**
   * True when documents are keyed by the "_id" they carry.
   */
  public boolean usesObjectIdKeys()
  {
    // An exact comparison is enough because parse upper-cases the assignment method, so metadata
    // written as "embedded_oid" still matches.
    return "EMBEDDED_OID".equals(desc.getKeyAssignmentMethod());
  }

  @Override
  public OracleCollectionAdmin admin()
  {
    return this;
  }

  @Override
  public OracleOperationBuilder find()
  {
    return new OracleOperationBuilderImpl(this);
  }

  /*--------------------------------------------------- writes */

  static String timestamp(Timestamp ts)
  {
    // A null time stamp gives null, so absent column values pass through.
    return (ts == null) ? null : TIMESTAMP_FORMAT.format(ts.toInstant());
  }

  String newKey()
  {
    // Object-id keys use 12 random bytes and other keys 16; ByteArray.rawToHex turns the bytes
    // into text.
    byte[] raw = new byte[usesObjectIdKeys() ? 12 : 16];
    RANDOM.nextBytes(raw);
    return ByteArray.rawToHex(raw);
  }

  /**
   * The version of new content, by the collection's versioning method.
   */
  String newVersion(byte[] content)
  {
    String method = desc.getVersionMethod();
    // SHA256 and MD5 hash the stored bytes, so identical content gets an identical version. Any
    // other method, including the default UUID, and null content get 16 fresh random bytes, so
    // each write gets a new version.
    if (("SHA256".equals(method) || "MD5".equals(method)) && content != null)
    {
      try
      {
        MessageDigest md = MessageDigest.getInstance("SHA256".equals(method) ? "SHA-256" : "MD5");
        return ByteArray.rawToHex(md.digest(content));
      }
      catch (NoSuchAlgorithmException e)
      {
        // MD5 and SHA-256 are required on every Java platform, so this path turns a checked
        // exception into an unchecked one.
        throw new IllegalStateException(e);
      }
    }
    byte[] raw = new byte[16];
    RANDOM.nextBytes(raw);
    return ByteArray.rawToHex(raw);
  }

  /**
   * The bytes to store for the document, in the form of the content column.
   */
  byte[] storedContent(OracleDocument doc) throws OracleException
  {
    // The cast requires documents created by this implementation; any other OracleDocument throws
    // ClassCastException.
    OracleDocumentImpl impl = (OracleDocumentImpl) doc;
    boolean binaryColumn = desc.hasJsonType() || desc.hasBinaryFormat();
    // When the document's form already matches the column, or the content is not JSON, its bytes
    // are stored unchanged. For example, text JSON going into a BLOB with no format stays text.
    if (impl.isBinary() == binaryColumn || !impl.isJSON())
      return impl.isBinary() ? impl.getBinaryContentAsByteArray() : impl.getContentAsByteArray();
    // Reaching here means JSON whose form differs from the column. Text JSON bound for a binary
    // column is encoded by the codec.
    if (binaryColumn)
    {
      oracle.json.common.DocumentCodec<?> codec = db.getCodecFactory().getCodec();
      codec.loadString(impl.getContentAsString());
      return codec.getImage();
    }
    return impl.getContentAsByteArray();
  }

  void bindContent(PreparedStatement stmt, int index, byte[] content) throws SQLException
  {
    String type = desc.getContentDataType();
    // CLOB and VARCHAR2 columns are bound as a string decoded from UTF-8; BLOB and JSON columns
    // get the raw bytes.
    if (type.equals("CLOB") || type.equals("VARCHAR2"))
      stmt.setString(index, content == null ? null : new String(content, StandardCharsets.UTF_8));
    else
      stmt.setBytes(index, content);
  }

  /**
   * The key of a document to insert: its own for client-assigned keys, a new one otherwise.
   */
  private String keyFor(OracleDocument doc) throws OracleException
  {
    String key = doc.getKey();
    // A key carried by the document is used whatever the assignment method.
    if (key != null)
      return key;
    // Client-assigned collections need a key on every document; any other method gets a generated
    // one.
    if ("CLIENT".equals(desc.getKeyAssignmentMethod()))
      throw new OracleException(Message.EX_KEY_MUST_NOT_BE_NULL.get(name));
    return newKey();
  }

  private void checkWritable() throws OracleException
  {
    if (desc.isReadOnly())
      throw new OracleException(Message.EX_READ_ONLY.get(name));
  }

  /**
   * Columns are listed as key, creation time, last modified, version, media type, then content,
   * with each null column skipped. insertOne binds in this same order, so the two methods must
   * change together. With the default metadata and table T the result is: insert into "T" ("ID",
   * "CREATED_ON", "LAST_MODIFIED", "VERSION", "JSON_DOCUMENT") values (?, ?, ?, ?, ?).
   */
  String insertSQL()
  {
    StringBuilder cols = new StringBuilder(CollectionDescriptor.quote(desc.getKeyColumnName()));
    StringBuilder vals = new StringBuilder("?");
    for (String col : new String[] { desc.getCreationTimeColumnName(), desc.getLastModifiedColumnName(),
                                     desc.getVersionColumnName(), desc.getMediaTypeColumnName() })
    {
      if (col != null)
      {
        cols.append(", ").append(CollectionDescriptor.quote(col));
        vals.append(", ?");
      }
    }
    cols.append(", ").append(CollectionDescriptor.quote(desc.getContentColumnName()));
    vals.append(", ?");
    return "insert into " + CollectionDescriptor.quote(desc.getTableName()) + " (" + cols + ") values (" + vals + ")";
  }

  private OracleDocument insertOne(PreparedStatement stmt, OracleDocument doc) throws SQLException, OracleException
  {
    String key = keyFor(doc);
    byte[] content = storedContent(doc);
    // One instant fills both time columns, so a new document's creation and last-modified times
    // are equal.
    Timestamp now = Timestamp.from(Instant.now());
    // The version is computed even without a version column; it is bound and returned only when
    // the column exists.
    String version = newVersion(content);
    int i = 1;
    stmt.setString(i++, key);
    if (desc.getCreationTimeColumnName() != null)
      stmt.setTimestamp(i++, now);
    if (desc.getLastModifiedColumnName() != null)
      stmt.setTimestamp(i++, now);
    if (desc.getVersionColumnName() != null)
      stmt.setString(i++, version);
    if (desc.getMediaTypeColumnName() != null)
      stmt.setString(i++, doc.getMediaType());
    // Content is always the last parameter, at whatever index the optional columns left.
    bindContent(stmt, i, content);
    stmt.executeUpdate();
    String ts = timestamp(now);
    // The returned document carries only metadata: its content is null, and fields whose columns
    // don't exist are null.
    return new OracleDocumentImpl(key, desc.getVersionColumnName() == null ? null : version,
                                  desc.getLastModifiedColumnName() == null ? null : ts,
                                  desc.getCreationTimeColumnName() == null ? null : ts,
                                  null, doc.getMediaType());
  }

  @Override
  public void insert(OracleDocument document) throws OracleException
  {
    // A single insert runs the batch path with one document and discards the returned metadata.
    insertAndGet(document);
  }

  @Override
  public void insert(Iterator<OracleDocument> documents) throws OracleException
  {
    checkWritable();
    // Elapsed time is recorded in the outer finally, so failed inserts are measured too.
    long start = System.nanoTime();
    try (PreparedStatement stmt = db.prepare(insertSQL()))
    {
      try
      {
        while (documents.hasNext())
          insertOne(stmt, documents.next());
      }
      finally
      {
        // The statement is handed back to the database object even when a row fails; an exception
        // skips the commit below, and an SQLException surfaces as OracleException.
        db.done(stmt);
      }
      db.commitIfNeeded();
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
   * Inserts several documents and returns their keys and metadata in the same order.
   */
  public List<OracleDocument> insertAndGet(Iterator<OracleDocument> documents) throws OracleException
  {
    checkWritable();
    List<OracleDocument> result = new ArrayList<OracleDocument>();
    long start = System.nanoTime();
    try (PreparedStatement stmt = db.prepare(insertSQL()))
    {
      try
      {
        // Results are added in iterator order, so the nth result belongs to the nth input
        // document.
        while (documents.hasNext())
          result.add(insertOne(stmt, documents.next()));
      }
      finally
      {
        db.done(stmt);
      }
      db.commitIfNeeded();
    }
    catch (SQLException e)
    {
      throw new OracleException(e);
    }
    finally
    {
      db.getMetrics().recordStatement(start);
    }
    return result;
  }

  @Override
  public OracleDocument insertAndGet(OracleDocument document) throws OracleException
  {
    List<OracleDocument> docs = new ArrayList<OracleDocument>(1);
    docs.add(document);
    // The one-element list yields one result, taken at index 0.
    return insertAndGet(docs.iterator()).get(0);
  }

  @Override
  public OracleDocument saveAndGet(OracleDocument document) throws OracleException
  {
    // A keyed document is first offered as a replacement of the row with that key. A null result
    // means no row matched, and the document is inserted under its own key. A keyless document
    // always goes straight to an insert.
    if (document.getKey() != null)
    {
      OracleDocument replaced = find().key(document.getKey()).replaceOneAndGet(document);
      if (replaced != null)
        return replaced;
    }
    return insertAndGet(document);
  }

  /*--------------------------------------------------- administration */

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public String getDBObjectName()
  {
    return desc.getTableName();
  }

  @Override
  public OracleDocument getMetadata()
  {
    // Built from the descriptor's current fields, so the document includes defaults that parse
    // filled in.
    return db.createDocumentFromString(desc.toJSON());
  }

  @Override
  public boolean isReadOnly()
  {
    return desc.isReadOnly();
  }

  @Override
  public void drop() throws OracleException
  {
    try
    {
      // After the table is dropped, the descriptor row for this name is deleted and the change is
      // committed. The finally block removes the collection from the caches even when dropping
      // fails.
      db.execute("drop table " + CollectionDescriptor.quote(desc.getTableName()), false);
      try (PreparedStatement stmt = db.getConnection().prepareStatement(OracleDatabaseImpl.DELETE_DESCRIPTOR))
      {
        stmt.setString(1, name);
        stmt.executeUpdate();
      }
      db.commitIfNeeded();
    }
    catch (SQLException e)
    {
      throw new OracleException(e);
    }
    finally
    {
      db.removeCollectionFromCaches(this);
    }
  }

  @Override
  public void truncate() throws OracleException
  {
    // Truncation refuses read-only collections before any SQL runs.
    checkWritable();
    try
    {
      db.execute("truncate table " + CollectionDescriptor.quote(desc.getTableName()), false);
    }
    catch (SQLException e)
    {
      throw new OracleException(e);
    }
  }

  /**
   * Creates the index an index specification describes: {"name": ..., "unique": ...,
   * "fields": [{"path": ..., "datatype": ..., "order": ...}]}, each field indexed through
   * JSON_VALUE.
   */
  @Override
  public void createIndex(OracleDocument indexSpecification) throws OracleException
  {
    JsonObject spec = indexSpecification.getContentAs(JsonObject.class);
    // The specification needs a string "name" and a non-empty "fields" array; otherwise the error
    // names the missing part.
    if (spec == null || !(spec.get("name") instanceof JsonString))
      throw new OracleException(Message.EX_INDEX_SPEC.get("name"));
    JsonValue fields = spec.get("fields");
    if (!(fields instanceof JsonArray) || ((JsonArray) fields).isEmpty())
      throw new OracleException(Message.EX_INDEX_SPEC.get("fields"));
    StringBuilder sql = new StringBuilder("create ");
    // Only the JSON literal true makes the index unique.
    if (spec.get("unique") == JsonValue.TRUE)
      sql.append("unique ");
    sql.append("index ").append(CollectionDescriptor.quote(spec.getString("name")))
       .append(" on ").append(CollectionDescriptor.quote(desc.getTableName())).append(" (");
    boolean first = true;
    for (JsonValue f : (JsonArray) fields)
    {
      if (!(f instanceof JsonObject) || !(((JsonObject) f).get("path") instanceof JsonString))
        throw new OracleException(Message.EX_INDEX_SPEC.get("fields.path"));
      JsonObject field = (JsonObject) f;
      String path = field.getString("path");
      // The path must be dot-separated identifiers. For example "address.city" passes while "a[0]"
      // or "a b" fails, so no quote character can reach the SQL string literal it is placed in.
      if (!path.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*"))
        throw new OracleException(Message.EX_INDEX_SPEC.get(path));
      // The datatype defaults to varchar2, and any unrecognized type also becomes varchar2(2000).
      String type = field.getString("datatype", "varchar2");
      String returning = type.equalsIgnoreCase("number") ? "number"
        : type.equalsIgnoreCase("date") ? "date"
        : type.equalsIgnoreCase("timestamp") ? "timestamp" : "varchar2(2000)";
      if (!first)
        sql.append(", ");
      first = false;
      // For {"name":"i1","fields":[{"path":"a.b","datatype":"number","order":"desc"}]} on table T
      // with the default content column, this yields: create index "i1" on "T"
      // (JSON_VALUE("JSON_DOCUMENT", '$.a.b' returning number error on error null on empty) desc).
      sql.append("JSON_VALUE(").append(CollectionDescriptor.quote(desc.getContentColumnName()))
         .append(", '$.").append(path).append("' returning ").append(returning).append(" error on error null on empty)");
      if ("desc".equalsIgnoreCase(field.getString("order", "asc")))
        sql.append(" desc");
    }
    sql.append(')');
    try
    {
      db.execute(sql.toString(), false);
    }
    catch (SQLException e)
    {
      throw new OracleException(e);
    }
  }

  @Override
  public void dropIndex(String indexName) throws OracleException
  {
    dropIndexWithError(indexName, false, false);
  }

  /**
   * Drops the index; a missing index is an error only when errorIfMissing is set.
   */
  public void dropIndexWithError(String indexName, boolean force, boolean errorIfMissing) throws OracleException
  {
    try
    {
      db.execute("drop index " + CollectionDescriptor.quote(indexName) + (force ? " force" : ""), false);
    }
    catch (SQLException e)
    {
      // A missing index is recognized by Oracle error 1418 or SQL state 42X65. dropIndex(String)
      // passes errorIfMissing false, so it ignores a missing index, while any other failure is
      // always rethrown.
      boolean missing = e.getErrorCode() == 1418 || "42X65".equals(e.getSQLState());
      if (!missing || errorIfMissing)
        throw new OracleException(e);
    }
  }

  /**
   * Drops the index named in the specification.
   */
  public void dropIndex(OracleDocument indexSpecification) throws OracleException
  {
    JsonObject spec = indexSpecification.getContentAs(JsonObject.class);
    if (spec == null || !(spec.get("name") instanceof JsonString))
      throw new OracleException(Message.EX_INDEX_SPEC.get("name"));
    dropIndex(spec.getString("name"));
  }

  /**
   * Specifications of the indexes of the collection's table: name, uniqueness and the indexed
   * expressions.
   */
  public List<OracleDocument> listIndexes() throws OracleException
  {
    List<OracleDocument> result = new ArrayList<OracleDocument>();
    // The left join keeps indexes that have no expressions, which then get an empty fields array.
    // Ordering by name keeps each index's rows adjacent for the grouping loop below.
    String sql = "select i.INDEX_NAME, i.UNIQUENESS, e.COLUMN_EXPRESSION from USER_INDEXES i"
      + " left join USER_IND_EXPRESSIONS e on e.INDEX_NAME = i.INDEX_NAME"
      + " where i.TABLE_NAME = ? order by i.INDEX_NAME, e.COLUMN_POSITION";
    try (PreparedStatement stmt = db.getConnection().prepareStatement(sql))
    {
      stmt.setString(1, desc.getTableName());
      try (ResultSet rs = stmt.executeQuery())
      {
        String current = null;
        StringBuilder fields = null;
        boolean unique = false;
        while (true)
        {
          // The loop reads one step past the last row, so the final group is written when more
          // turns false.
          boolean more = rs.next();
          String indexName = more ? rs.getString(1) : null;
          if (current != null && (!more || !current.equals(indexName)))
          {
            // A group is closed when the name changes or the rows run out. For example, rows (IX1,
            // UNIQUE, e1), (IX1, UNIQUE, e2), (IX2, NONUNIQUE, null) give two documents: IX1 with
            // unique true and two expressions, and IX2 with unique false and no fields.
            result.add(db.createDocumentFromString("{\"name\":" + quoteJson(current) + ",\"unique\":" + unique
                                                   + ",\"fields\":[" + fields + "]}"));
            current = null;
          }
          if (!more)
            break;
          if (current == null)
          {
            current = indexName;
            // Uniqueness is read from the first row of each group.
            unique = "UNIQUE".equals(rs.getString(2));
            fields = new StringBuilder();
          }
          String expr = rs.getString(3);
          if (expr != null)
          {
            if (fields.length() > 0)
              fields.append(',');
            fields.append("{\"expression\":").append(quoteJson(expr)).append('}');
          }
        }
      }
    }
    catch (SQLException e)
    {
      throw new OracleException(e);
    }
    return result;
  }

  private static String quoteJson(String s)
  {
    // The string is written as a JSON string value by JsonByteArray.appendValue and decoded from
    // UTF-8.
    oracle.json.util.JsonByteArray out = new oracle.json.util.JsonByteArray();
    out.appendValue(s);
    return new String(out.toArray(), StandardCharsets.UTF_8);
  }
}
