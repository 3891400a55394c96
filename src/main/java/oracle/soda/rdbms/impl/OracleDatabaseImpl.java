/*
 * Gives access to the collections in one connection's schema, storing each collection's descriptor
 * as a JSON row in the catalog table, keyed by name. openCollection and createCollection look a
 * descriptor up first in the optional DescriptorCache and then in the catalog. They parse it into
 * a CollectionDescriptor and wrap it in an OracleCollectionImpl that shares this object. The
 * catalog table is created when the first collection is created, and catalog reads that fail with
 * an error isMissingTable matches are treated as finding nothing. Statements built by other
 * classes go through prepare() and done() so that cancelOperation() can reach the one running, and
 * each statement run here reports its time to the metrics collector.
 */
package oracle.soda.rdbms.impl;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.Message;
import oracle.json.common.MetricsCollector;
import oracle.soda.OracleCollection;
import oracle.soda.OracleDatabase;
import oracle.soda.OracleDatabaseAdmin;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.cache.DescriptorCache;
import oracle.sql.json.OracleJsonFactory;

/**
 * The document store of the schema of one connection. Each collection is a table; the
 * collections and their metadata are listed in USER_SODA_COLLECTIONS.
 */
public class OracleDatabaseImpl implements OracleDatabase, OracleDatabaseAdmin
{
  private static final Logger log = Logger.getLogger(OracleDatabaseImpl.class.getName());

  static final String CATALOG = "USER_SODA_COLLECTIONS";

  /**
   * URI_NAME is the primary key, so a second catalog row for the same collection name is rejected;
   * createCollection runs this before each new collection and ignores the object-exists error.
   */
  private static final String CREATE_CATALOG =
    "create table " + CATALOG + " (URI_NAME varchar2(255) not null, OBJECT_NAME varchar2(255) not null, "
    + "JSON_DESCRIPTOR clob not null, primary key (URI_NAME))";

  private static final String SELECT_DESCRIPTOR =
    "select JSON_DESCRIPTOR from " + CATALOG + " where URI_NAME = ?";

  /**
   * Sorted by name so that getCollectionNames can page by skip count or by start name over a
   * stable order.
   */
  private static final String SELECT_NAMES =
    "select URI_NAME from " + CATALOG + " order by URI_NAME";

  private static final String INSERT_DESCRIPTOR =
    "insert into " + CATALOG + " (URI_NAME, OBJECT_NAME, JSON_DESCRIPTOR) values (?, ?, ?)";

  static final String DELETE_DESCRIPTOR =
    "delete from " + CATALOG + " where URI_NAME = ?";

  private final OracleConnection conn;
  private final DescriptorCache cache;
  private final MetricsCollector metrics;
  private final JsonFactoryProvider jProvider;
  private final boolean avoidTxnManagement;
  private final DocumentCodecFactory codecFactory;
  /**
   * Replaceable through setJsonFactory; OracleOperationBuilderImpl passes it to the filter tree
   * when binding filter values.
   */
  private OracleJsonFactory jsonFactory = new OracleJsonFactory();
  /**
   * The statement last handed out by prepare(), read by cancelOperation() from another thread, so
   * it is volatile to make the latest assignment visible there; only one is tracked, and a later
   * prepare() replaces an earlier one.
   */
  private volatile Statement running = null;

  /**
   * With avoidTxnManagement set, the caller commits; otherwise writes are committed here when the
   * connection does not auto-commit.
   */
  public OracleDatabaseImpl(OracleConnection conn, DescriptorCache cache, MetricsCollector metrics,
                            JsonFactoryProvider jProvider, boolean avoidTxnManagement)
  {
    this.conn = conn;
    this.cache = cache;
    // A null collector or provider is replaced by a new default one, so later code calls them
    // without null checks.
    this.metrics = (metrics == null) ? new MetricsCollector() : metrics;
    this.jProvider = (jProvider == null) ? new JsonFactoryProvider() : jProvider;
    this.avoidTxnManagement = avoidTxnManagement;
    this.codecFactory = new DocumentCodecFactory(this.jProvider);
  }

  public Connection getConnection()
  {
    return conn;
  }

  public JsonFactoryProvider getJsonFactoryProvider()
  {
    return jProvider;
  }

  public DocumentCodecFactory getCodecFactory()
  {
    return codecFactory;
  }

  public void setJsonFactory(OracleJsonFactory jsonFactory)
  {
    // Null is ignored and the current factory is kept.
    if (jsonFactory != null)
      this.jsonFactory = jsonFactory;
  }

  public OracleJsonFactory getJsonFactory()
  {
    return jsonFactory;
  }

  MetricsCollector getMetrics()
  {
    return metrics;
  }

  @Override
  public OracleDatabaseAdmin admin()
  {
    // The same object serves both interfaces, so admin calls share the connection, cache and
    // running statement.
    return this;
  }

  /**
   * Prepares a statement that cancelOperation() can cancel while it runs.
   */
  PreparedStatement prepare(String sql) throws SQLException
  {
    // The statement is recorded before it runs, so a cancel can reach it while execution blocks;
    // callers pass it to done() when finished.
    PreparedStatement stmt = conn.prepareStatement(sql);
    running = stmt;
    return stmt;
  }

  void done(Statement stmt)
  {
    // Cleared only when the given statement is still the recorded one, so finishing an older
    // statement does not hide a newer one from cancelOperation.
    if (running == stmt)
      running = null;
  }

  /**
   * Cancels the statement running on this database, if any.
   */
  public boolean cancelOperation()
  {
    // Read once into a local, since another thread may clear the field between the null check and
    // the cancel.
    Statement stmt = running;
    if (stmt == null)
      return false;
    try
    {
      stmt.cancel();
      return true;
    }
    catch (SQLException e)
    {
      // A failed cancel is logged at fine level and reported as false, not thrown.
      log.fine(e.getMessage());
      return false;
    }
  }

  void commitIfNeeded() throws SQLException
  {
    // Nothing to do when the caller manages transactions or the connection commits each statement
    // itself.
    if (!avoidTxnManagement && !conn.getAutoCommit())
      conn.commit();
  }

  /*--------------------------------------------------- collections */

  @Override
  public OracleCollection openCollection(String name) throws OracleException
  {
    return openCollection(name, -1L);
  }

  /**
   * Opens the collection, taking its descriptor from the cache when it was stored there less than
   * cacheTimeout milliseconds ago.
   */
  public OracleCollection openCollection(String name, long cacheTimeout) throws OracleException
  {
    if (name == null)
      throw new OracleException(Message.EX_NULL_ARG.get("name"));
    // Without a cache, or when the cache has no fresh entry, the descriptor is read from the
    // catalog.
    CollectionDescriptor desc = (cache == null) ? null : cache.get(name, cacheTimeout);
    if (desc == null)
    {
      String metadata = loadDescriptor(name);
      // An unknown name, or a catalog table that does not exist, gives null rather than an
      // exception.
      if (metadata == null)
        return null;
      // Parsed with the current schema, which is null when the driver cannot report it, and cached
      // so the next open can skip the query.
      desc = CollectionDescriptor.parse(name, currentSchema(), metadata);
      if (cache != null)
        cache.put(name, desc);
    }
    return new OracleCollectionImpl(this, name, desc);
  }

  private String loadDescriptor(String name) throws OracleException
  {
    long start = System.nanoTime();
    // Prepared on the connection directly, not through prepare(), so cancelOperation does not see
    // this lookup.
    try (PreparedStatement stmt = conn.prepareStatement(SELECT_DESCRIPTOR))
    {
      stmt.setString(1, name);
      try (ResultSet rs = stmt.executeQuery())
      {
        // URI_NAME is the primary key, so at most one row matches.
        return rs.next() ? rs.getString(1) : null;
      }
    }
    catch (SQLException e)
    {
      // A catalog table that does not exist yet means no collection of that name exists.
      if (isMissingTable(e))
        return null;
      throw new OracleException(e);
    }
    finally
    {
      // Timed in finally so that failed lookups are recorded too.
      metrics.recordStatement(start);
    }
  }

  String currentSchema()
  {
    try
    {
      // AbstractMethodError is caught as well, for a driver whose Connection does not implement
      // getSchema; either failure gives null.
      return conn.getSchema();
    }
    catch (SQLException | AbstractMethodError e)
    {
      return null;
    }
  }

  /**
   * Matches one vendor error code or either of two SQL states; the catalog reads use it to treat
   * an absent catalog as empty.
   */
  static boolean isMissingTable(SQLException e)
  {
    return e.getErrorCode() == 942 || "42X05".equals(e.getSQLState()) || "42Y07".equals(e.getSQLState());
  }

  /**
   * Matches one vendor error code or one SQL state; execute() uses it to let a repeated create
   * pass.
   */
  private static boolean isExistingObject(SQLException e)
  {
    return e.getErrorCode() == 955 || "X0Y32".equals(e.getSQLState());
  }

  @Override
  public OracleCollection createCollection(String name) throws OracleException
  {
    // Passes null metadata, so an existing collection of this name is opened whatever its stored
    // metadata.
    return createCollection(name, (String) null, "NEW");
  }

  @Override
  public OracleCollection createCollection(String name, OracleDocument metadata) throws OracleException
  {
    // A null document also means null metadata, with the same effect.
    return createCollection(name, metadata == null ? null : metadata.getContentAsString(), "NEW");
  }

  /**
   * Creates the collection. Mode NEW creates its table; MAP maps the collection onto an existing
   * table. An existing collection is opened when its metadata is the same.
   */
  public OracleCollection createCollection(String name, String metadata, String createMode)
    throws OracleException
  {
    if (name == null)
      throw new OracleException(Message.EX_NULL_ARG.get("name"));
    // The new descriptor is parsed before the catalog lookup, so invalid metadata fails even when
    // the collection already exists.
    CollectionDescriptor desc = CollectionDescriptor.parse(name, currentSchema(), metadata);
    String existing = loadDescriptor(name);
    if (existing != null)
    {
      CollectionDescriptor old = CollectionDescriptor.parse(name, currentSchema(), existing);
      // Descriptors are compared by their JSON form. Creating the same name twice with equal
      // metadata returns the stored collection both times; with different metadata the second call
      // throws.
      if (metadata != null && !old.toJSON().equals(desc.toJSON()))
        throw new OracleException(Message.EX_COLLECTION_EXISTS.get(name));
      return new OracleCollectionImpl(this, name, old);
    }
    try
    {
      // The catalog creation is tried on each new collection; the object-exists error is ignored,
      // so only the first call creates the table.
      execute(CREATE_CATALOG, true);
      // In MAP mode only the catalog row is written, so the table named by the descriptor has to
      // exist already.
      if (!"MAP".equalsIgnoreCase(createMode))
        execute(desc.getCreateTableSQL(), false);
      long start = System.nanoTime();
      // OBJECT_NAME gets the descriptor's table name and JSON_DESCRIPTOR its JSON form, the same
      // text openCollection parses later.
      try (PreparedStatement stmt = conn.prepareStatement(INSERT_DESCRIPTOR))
      {
        stmt.setString(1, name);
        stmt.setString(2, desc.getTableName());
        stmt.setString(3, desc.toJSON());
        stmt.executeUpdate();
      }
      finally
      {
        metrics.recordStatement(start);
      }
      // Commits the catalog row unless the caller manages transactions or auto-commit is on.
      commitIfNeeded();
    }
    catch (SQLException e)
    {
      throw new OracleException(e);
    }
    // The cache is filled only after the DDL, insert and commit have all succeeded.
    if (cache != null)
      cache.put(name, desc);
    return new OracleCollectionImpl(this, name, desc);
  }

  /**
   * Runs a DDL statement; with ignoreExisting, an "object exists" error is ignored.
   */
  void execute(String sql, boolean ignoreExisting) throws SQLException
  {
    long start = System.nanoTime();
    try (PreparedStatement stmt = conn.prepareStatement(sql))
    {
      stmt.execute();
    }
    catch (SQLException e)
    {
      // Rethrown unless ignoreExisting is set and the error is one isExistingObject matches; the
      // time is recorded either way.
      if (!ignoreExisting || !isExistingObject(e))
        throw e;
    }
    finally
    {
      metrics.recordStatement(start);
    }
  }

  /**
   * Drops only the cache entry; the catalog row and the table stay.
   */
  public void removeCollectionFromCaches(OracleCollectionImpl collection)
  {
    if (cache != null && collection != null)
      cache.remove(collection.getName());
  }

  /*--------------------------------------------------- administration */

  @Override
  public List<String> getCollectionNames() throws OracleException
  {
    // Integer.MAX_VALUE acts as no limit.
    return getCollectionNames(Integer.MAX_VALUE, 0);
  }

  @Override
  public List<String> getCollectionNames(int limit) throws OracleException
  {
    return getCollectionNames(limit, 0);
  }

  @Override
  public List<String> getCollectionNames(int limit, int skip) throws OracleException
  {
    // Paging is done in Java over the full sorted list from allNames, so each call reads every
    // name. Example: names a, b, c, d with limit 2 and skip 1 give b, c.
    List<String> names = new ArrayList<String>();
    for (String name : allNames())
    {
      if (skip > 0)
      {
        skip--;
        continue;
      }
      // A limit of zero or less gives an empty list.
      if (names.size() >= limit)
        break;
      names.add(name);
    }
    return names;
  }

  @Override
  public List<String> getCollectionNames(int limit, String startName) throws OracleException
  {
    List<String> names = new ArrayList<String>();
    for (String name : allNames())
    {
      // Names before startName in String.compareTo order are skipped, and startName itself is
      // kept. Example: a, b, c with startName b and limit 5 give b, c.
      if (startName != null && name.compareTo(startName) < 0)
        continue;
      if (names.size() >= limit)
        break;
      names.add(name);
    }
    return names;
  }

  private List<String> allNames() throws OracleException
  {
    List<String> names = new ArrayList<String>();
    long start = System.nanoTime();
    // A plain statement, outside prepare(), so cancelOperation does not see it.
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(SELECT_NAMES))
    {
      while (rs.next())
        names.add(rs.getString(1));
    }
    catch (SQLException e)
    {
      // A missing catalog gives an empty list.
      if (!isMissingTable(e))
        throw new OracleException(e);
    }
    finally
    {
      metrics.recordStatement(start);
    }
    return names;
  }

  /*--------------------------------------------------- documents */

  @Override
  public OracleDocument createDocumentFromString(String content)
  {
    return createDocumentFromString(null, content);
  }

  @Override
  public OracleDocument createDocumentFromString(String key, String content)
  {
    // String content is stored as its UTF-8 bytes; null content stays null.
    return new OracleDocumentImpl(key, content == null ? null : content.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public OracleDocument createDocumentFromByteArray(byte[] content)
  {
    return createDocumentFromByteArray(null, content, null);
  }

  @Override
  public OracleDocument createDocumentFromByteArray(String key, byte[] content)
  {
    return createDocumentFromByteArray(key, content, null);
  }

  @Override
  public OracleDocument createDocumentFromByteArray(String key, byte[] content, String mediaType)
  {
    // A null media type becomes the JSON media type in the document constructor.
    return new OracleDocumentImpl(key, null, null, null, content, mediaType);
  }

  /**
   * A document of a binary JSON image.
   */
  public OracleDocument createDocumentFrom(String key, byte[] image) throws OracleException
  {
    // The image is kept as given; setBinary makes text reads decode it through a codec.
    OracleDocumentImpl doc = new OracleDocumentImpl(key, image);
    doc.setBinary();
    return doc;
  }
}
