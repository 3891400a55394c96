/*
 * Serves one account's Mongo-style requests against an Oracle database through SODA, mapping them
 * to collection, index, document, statistics and user-management calls. A handler is first bound
 * to a JDBC connection by setDatabase and then to a current collection by setCollection or
 * createCollection; most later calls act on that collection through jcol and colladmin. Each
 * database call is bracketed by setBusy and clearBusy so the manager sees the busy database, and
 * writes end with doCommit, which does nothing inside an explicit transaction. Hints,
 * consumer-group switching and OSON/BSON conversion sit on the same operation-builder flow, and
 * close restores the connection's original auto-commit setting.
 */
package oracle.ml;

import jakarta.json.JsonException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;
import oracle.json.common.DistinctValue;
import oracle.json.common.DocumentCodec;
import oracle.json.common.MetricsCollector;
import oracle.json.util.Pair;
import oracle.ml.agg.PipelineStage;
import oracle.ml.generic.GrantManager;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.soda.OracleCollection;
import oracle.soda.OracleCollectionAdmin;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDatabase;
import oracle.soda.OracleDatabaseAdmin;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;
import oracle.soda.rdbms.impl.CollectionAggregationImpl;
import oracle.soda.rdbms.impl.CollectionDescriptor;
import oracle.soda.rdbms.impl.OracleCollectionImpl;
import oracle.soda.rdbms.impl.OracleCursorImpl;
import oracle.soda.rdbms.impl.OracleDatabaseImpl;
import oracle.soda.rdbms.impl.OracleDocumentImpl;
import oracle.soda.rdbms.impl.OracleOperationBuilderImpl;
import oracle.soda.rdbms.impl.WriteResult;
import oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches;
import oracle.soda.rdbms.impl.cache.DescriptorCache;
import oracle.sql.json.OracleJsonDatum;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonObject;
import oracle.ucp.jdbc.ValidConnection;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonType;
import org.bson.BsonValue;

/**
 * Instances keep mutable session state (connection, current collection, transaction and lock
 * flags, cursor count, cached helpers) in plain fields, and no method synchronizes on it.
 */
public final class MongoSodaHandler {

    /** The JSON operator for a SQL hint. */
    private static final String HINT_OP_SQL = "$native";

    /** The JSON key for a hint that forces table scan. */
    private static final String HINT_OP_NATURAL = "$natural";

    /** The JSON operator for a type hint. */
    private static final String HINT_OP_TYPE = "$type";

    static final Logger log = Logger.getLogger(MongoSodaHandler.class.getName());

    /** Limit value meaning no row limit. */
    public static final int UNLIMITED_ROWS = -1;

    /**
     * Collection metadata text read from the metadata.json resource by the static initializer;
     * every other METADATA_* string is derived from this text with a column name or SQL type
     * changed.
     */
    private static String METADATA;

    // VARCHAR2 key, OSON content stored in a BLOB
    private static String METADATA_19C;
    // VARCHAR2 key
    private static String METADATA_21C;
    // RAW key
    private static String METADATA_23C;

    /**
     * Same metadata as METADATA but with the content column renamed to JSON_DOCUMENT; it is used
     * only as the retry metadata when collection creation fails with SQL error code 40774.
     */
    private static String METADATA_JSON_DOCUMENT;

    /**
     * Default column names, set in the static initializer from a fresh parse of METADATA, so they
     * match the resource's names regardless of the SQL type changes made to the variants.
     */
    public static String DEFAULT_KEY_COLUMN;
    public static String DEFAULT_CONTENT_COLUMN;
    public static String DEFAULT_CREATED_COLUMN;
    public static String DEFAULT_MODIFIED_COLUMN;
    public static String DEFAULT_VERSION_COLUMN;
    /**
     * shared supplies the configuration, the descriptor caches and the connection manager; metrics
     * is handed to each OracleDatabaseImpl built in setDatabase.
     */
    private final MongoSharedServices shared;
    private final MongoConfiguration conf;
    private final MetricsCollector metrics;
    /**
     * Not final because attachManager replaces it and close sets it to null; a null manager marks
     * the handler as unmanaged, which getRequestLog, setBusy, clearBusy and closeIfUnmanaged
     * check.
     */
    private MongoSodaManager manager;

    /**
     * Selects which action doCommitOrRollback performs.
     */
    private enum OPERATION {
        COMMIT, ROLLBACK
    }

    /**
     * Connection in use; null before setDatabase, after close, and after checkDb or
     * checkDatabaseVersion reject the database.
     */
    private Connection conn = null;
    /**
     * Savepoint of the current multi-document write inside an explicit transaction; set only by
     * setSavepoint and cleared by releaseSavepoint.
     */
    private Savepoint savePoint = null;

    /**
     * Auto-commit state the connection had when attached; setDatabase forces auto-commit on, and
     * close restores this value before closing the connection.
     */
    private boolean autoCommit = false;
    /**
     * True between startTransaction and endTransaction or release; while set, doCommitOrRollback
     * returns at once so each write joins the open transaction.
     */
    private boolean inTransaction = false;
    /**
     * Set by setBusy(true); clearBusy clears it only outside transactions and lock calls, and
     * release rolls back when it is still set, so uncommitted transaction or lock work is undone.
     */
    private boolean pendingWrite = false;
    private String account = null;
    private String collection = null;
    private OracleDatabaseImpl jdb = null;
    private OracleDatabaseAdmin dbadmin = null;
    private OracleCollection jcol = null;
    private OracleCollectionAdmin colladmin = null;
    private GrantManager grantmgr = null;
    private DocumentCodec<BsonDocument> BsonJson = null;
    /**
     * Codec obtained lazily from the manager by getTranscoder and reused for every OSON/BSON
     * conversion of this handler; each conversion loads it with a new document or image.
     */
    private DocumentCodec<BsonDocument> transcoder = null;

    /**
     * Number of MongoCursors created by this handler and not yet reported closed; close keeps the
     * connection while it is above zero.
     */
    private int cursor_count = 0;
    /**
     * Taken once at construction and used as the current time by checkForRefresh, so statistics
     * age is measured against when the handler was created.
     */
    private long currentTime = System.currentTimeMillis();
    /**
     * Cache age in milliseconds passed when opening collections; the default -1 opens without a
     * cache age, and a positive value also makes createException evict the collection from the
     * caches.
     */
    private long maxCacheTimeout = -1;

    /**
     * Service names passed to CS_SESSION.SWITCH_SERVICE; each string equals its constant's name,
     * which lets checkConsumerGroupHint use valueOf on the upper-cased hint value.
     */
    private static enum ConsumerGroup {
        LOW("LOW"), TP("TP"), TPURGENT("TPURGENT"), MEDIUM("MEDIUM"), HIGH("HIGH");

        String service;

        private ConsumerGroup(String service) {
            this.service = service;
        }

        public String getServiceString() {
            return service;
        }
    }

    /**
     * Group the session was last switched to successfully; LOW is the default that
     * setToDefaultConsumerGroup returns the session to.
     */
    private ConsumerGroup consumerGroup = ConsumerGroup.LOW;
    /**
     * Null when the database is not one of the recognized cloud service types; service switching
     * is skipped in that case.
     */
    private MongoSodaManager.CloudServiceType autonomousType = null;

    /**
     * SQL error codes that loadIndexStatistics treats as no statistics available rather than as a
     * failure.
     */
    private static final int ORA_INDEX_NOT_EXISTS = 40760;
    private static final int ORA_FEATURE_UNSUPPORTED = 29886;
    /** Code for ORA-1403 no data found. */
    private static final int ORA_NO_ROWS = 1403;
    /** Code for ORA-942 table does not exist. */
    private static final int ORA_TABLE_NOT_EXISTS = 942;

    /**
     * Row count threshold used for sampling collection statistics and for scaling the statistics timeout.
     */
    private static final int SAMPLE_ROWS = 1000;

    /**
     * The account name is lower-cased and then replaced by the manager's cached spelling, so
     * schema lookups and the connection manager receive one canonical form.
     */
    public MongoSodaHandler(MongoSharedServices shared, MetricsCollector metrics, MongoSodaManager manager,
            String account) {
        account = manager.nameFromCache(account.toLowerCase());
        this.shared = shared;
        this.metrics = metrics;
        this.manager = manager;
        this.account = account;
        conf = shared.getMongoConfiguration();
        autonomousType = manager.getAutonomousType();
    }

    /**
     * Checks if this object is using a connection instance.
     * 
     * @param conn
     *            the connection to compare with
     * 
     * @return true if matching, false otherwise
     */
    public boolean usesConnection(Connection conn) {
        // Compares identity, not equality, so only the very same connection object matches.
        return this.conn == conn;
    }

    void attachManager(MongoSodaManager manager) {
        this.manager = manager;
    }

    /**
     * A second call while a transaction is open does nothing; auto-commit is switched off before
     * the flag is set, so later writes stay uncommitted until endTransaction.
     */
    public void startTransaction() throws MongoSodaException {
        if (!inTransaction) {
            disableAutoCommit();
            inTransaction = true;
        }
    }

    public void endTransaction(boolean successful) throws MongoSodaException {
        // The flag is cleared before doCommit or doRollback because both return early while
        // inTransaction is true; the other order would leave the transaction open. Outside a
        // transaction the call does nothing.
        if (inTransaction) {
            inTransaction = false;
            if (successful) {
                doCommit();
            } else {
                doRollback();
            }
        }
    }

    private void setSavepoint() throws MongoSodaException {
        // Outside a transaction each write is committed or rolled back whole, so a savepoint is
        // only needed inside one, where it lets a failed bulk write be undone without discarding
        // earlier work of the transaction.
        if (!inTransaction) {
            return;
        }
        try {
            savePoint = conn.setSavepoint();
        } catch (SQLException e) {
            throwMongoException(e);
        }
    }

    private void releaseSavepoint(boolean rollback) throws MongoSodaException {
        // Does nothing when no savepoint was taken, for example outside a transaction. With
        // rollback true the work since setSavepoint is undone; in every case savePoint is cleared
        // in finally, even if the rollback fails.
        if (savePoint == null) {
            return;
        }
        try {
            if (rollback) {
                conn.rollback(savePoint);
            }
        } catch (SQLException e) {
            throwMongoException(e);
        } finally {
            savePoint = null;
        }
    }

    public void setDatabase(Connection conn) throws MongoSodaException {
        CacheOfDescriptorCaches cacheOfDescriptorCaches = null;
        DescriptorCache descriptorCache = null;

        // With caching enabled, the descriptor cache for this account's schema is fetched or
        // created on first use, so handlers of the same schema share collection descriptors;
        // otherwise the database is built without a cache.
        if (conf.isCacheEnabled()) {
            cacheOfDescriptorCaches = shared.getCacheOfDescriptorCaches();
        }

        if (cacheOfDescriptorCaches != null) {
            descriptorCache = cacheOfDescriptorCaches.putIfAbsentAndGet(getSchemaName());
        }

        setDatabase(descriptorCache, conn);
    }

    private MongoAccessLog.RequestLog getRequestLog() {
        // Null for an unmanaged handler, which the connection manager receives as is.
        return manager != null ? manager.getContext().getRequestLog() : null;
    }

    public void setDatabase(DescriptorCache dcache, Connection conn) throws MongoSodaException {
        try {
            // A supplied connection is used as is; only a connection fetched from the connection
            // manager for the account's database user goes through checkDb.
            if (conn != null) {
                this.conn = conn;
            } else {
                MongoContext ctx = manager.getContext();
                this.conn = shared.getConnectionManager().getConnection(ctx.getDatabaseUser(account), getRequestLog());
                if (log.isLoggable(Level.FINEST)) {
                    log.finest("Connection #" + System.identityHashCode(this.conn) + " opened");
                }

                if (this.conn == null) {
                    throw MongoSodaException.buildException(MongoMessage.EX_NO_CONNECTION, account);
                }
                checkDb();
            }

            // Auto-commit is forced on so single operations commit at once; the previous value is
            // kept in autoCommit and restored by close.
            autoCommit = this.conn.getAutoCommit();
            if (!autoCommit) {
                this.conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw sqlExceptionToMongoException(e);
        }

        // The database wrapper needs the connection as an OracleConnection, so any supplied
        // connection must implement that interface; it also gets the manager's JSON factory
        // provider and factory.
        jdb = new OracleDatabaseImpl((OracleConnection) this.conn, dcache, metrics, manager.getJsonFactoryProvider(),
                true);

        jdb.setJsonFactory(manager.getJsonFactory());
        dbadmin = jdb.admin();

        if (dbadmin == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_CONNECTION, account);
        }
    }

    /**
     * Check the database connection belongs to known database.
     * 
     * @throws MongoSodaException
     * @throws SQLException
     */
    private void checkDb() throws MongoSodaException, SQLException {
        // The first connection records the database id, version, cloud type and compatibility
        // level in the manager; later connections must report the same id, otherwise the
        // connection is closed and RR_DATABASE_CHANGED is thrown.
        String dbid = getAuthDbId();

        String lastId = manager.getDbid();
        if (lastId == null) { // first time
            final MongoSodaManager.CloudServiceType autonomousType = getAutonomousType(conn);
            this.autonomousType = autonomousType;
            final int[] version = checkDatabaseVersion(conn);
            int compatible = 0;
            // Cloud service types use the major version as compatibility level and skip the query;
            // other databases read it, so an on-premises database running version 23 with
            // compatible 19.0.0 records 19.
            if (autonomousType == MongoSodaManager.CloudServiceType.JDCS
                    || autonomousType == MongoSodaManager.CloudServiceType.OLTP
                    || autonomousType == MongoSodaManager.CloudServiceType.DWCS
                    || autonomousType == MongoSodaManager.CloudServiceType.PAAS) {
                compatible = version[0];
            } else {
                compatible = getCompatible(conn);
            }
            manager.setDatabaseInfo(dbid, version, autonomousType, compatible);
        } else if (!lastId.equals(dbid)) {
            MongoSodaException e = MongoSodaException.buildException(MongoMessage.RR_DATABASE_CHANGED);
            try {
                conn.close();
            } catch (SQLException sql) {
                e.addSuppressed(sql);
            }
            conn = null;
            throw e;
        }
    }

    private int getCompatible(Connection conn) throws SQLException {
        // Reads the value column, keeping the last row, and keeps the text before the first dot:
        // 19.0.0 gives 19. Any failure, including no row at all (compatible stays null) or a
        // non-numeric value, is logged and yields 0.
        String compatible = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement("select value from database_compatible_level");
            rs = stmt.executeQuery();
            while (rs.next()) {
                compatible = rs.getString(1);
            }
            int dotIndex = compatible.indexOf(".");
            if (dotIndex != -1) {
                compatible = compatible.substring(0, dotIndex);
            }
            return Integer.parseInt(compatible);
        } catch (Exception e) {
            log.severe("Could not retrieve compatible: " + e.getMessage());
            return 0;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                log.severe("Internal error, could not close result set: " + e.getMessage());
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                log.severe("Internal error, could not close statement: " + e.getMessage());
            }
        }
    }

    private int[] checkDatabaseVersion(Connection conn) throws SQLException, MongoSodaException {
        // Without DOTALL the pattern matches only a two-line product version text whose second
        // line starts with Version major.minor., e.g. a banner line followed by Version 23.4.0
        // gives {23, 4}. A text that does not match leaves both at 0 and so fails the minimum of
        // 19, closing the handler's connection before the exception is thrown.
        final Pattern BANNER_PATTERN = Pattern.compile(".*\nVersion (?<major>\\d+?)\\.(?<minor>\\d+?)\\..*");

        Matcher matcher = BANNER_PATTERN.matcher(conn.getMetaData().getDatabaseProductVersion());

        int majorVersion = 0;
        int minorVersion = 0;
        if (matcher.matches()) {
            majorVersion = Integer.parseInt(matcher.group("major"));
            minorVersion = Integer.parseInt(matcher.group("minor"));
        }

        if (majorVersion >= 19) {
            return new int[] { majorVersion, minorVersion };
        } else {
            MongoSodaException me = MongoSodaException.buildException(MongoMessage.EX_BAD_DB_VERSION, majorVersion, 19);
            try {
                this.conn.close();
            } catch (SQLException e) {
                me.addSuppressed(e);
            } finally {
                this.conn = null;
            }
            throw me;
        }
    }

    private MongoSodaManager.CloudServiceType getAutonomousType(Connection conn) {
        // Maps SYS_CONTEXT CLOUD_SERVICE, ignoring case, to one of four service types. No row, a
        // null value, an unknown value or a SQL error all give null, meaning not a cloud service;
        // errors are only logged at FINE.
        try (Statement stmt = conn.createStatement()) {
            final ResultSet rs = stmt.executeQuery("SELECT SYS_CONTEXT('USERENV', 'CLOUD_SERVICE') FROM DUAL");
            if (!rs.next()) {
                return null;
            }

            final String value = rs.getString(1);
            if (value == null) {
                return null;
            }

            switch (value.toUpperCase()) {
            case "JDCS": {
                return MongoSodaManager.CloudServiceType.JDCS;
            }
            case "OLTP": {
                return MongoSodaManager.CloudServiceType.OLTP;
            }
            case "DWCS": {
                return MongoSodaManager.CloudServiceType.DWCS;
            }
            case "PAAS": {
                return MongoSodaManager.CloudServiceType.PAAS;
            }
            default: {
                rs.close();
                return null;
            }
            }
        } catch (SQLException e) {
            if (log.isLoggable(Level.FINE)) {
                log.fine(MongoServer.renderException(e));
            }
            return null;
        }
    }

    private String getAuthDbId() {
        // Reads the AUTH_DB_ID entry from the private sessionProperties map of the driver's
        // physical connection class loaded into ORACLE_CONNECTION, using reflection on the
        // unwrapped connection. Any failure closes the connection and is rethrown as
        // IllegalStateException.
        try {
            Field sessionField = ORACLE_CONNECTION.getDeclaredField("sessionProperties");
            sessionField.setAccessible(true);
            final Connection physicalConnection = conn.unwrap(OracleConnection.class);
            final Map<String, String> properties = (Map<String, String>) sessionField.get(physicalConnection);
            return properties.get("AUTH_DB_ID");
        } catch (Exception e) {
            try {
                conn.close();
            } catch (SQLException se) {
                e.addSuppressed(se);
            }
            throw new IllegalStateException(e);
        }
    }

    public Connection getConnection() {
        return conn;
    }

    public String getAccountName() {
        return account;
    }

    void setBusy(boolean isWrite) {
        // Publishes jdb to the manager as the database currently in use, and for writes records
        // that uncommitted work may exist.
        if (manager != null) {
            manager.setBusyDatabase(jdb);
        }
        if (isWrite) {
            pendingWrite = true;
        }
    }

    void clearBusy() {
        clearBusy(false);
    }

    void clearBusy(boolean isLock) {
        // pendingWrite survives while a transaction is open or when isLock is true, because the
        // locking methods leave auto-commit off with the lock held; release later rolls such work
        // back if nothing committed it.
        if (manager != null) {
            manager.setBusyDatabase(null);
        }
        if (!inTransaction && !isLock) {
            pendingWrite = false;
        }
    }

    void setBusy() {
        setBusy(false);
    }

    /**
     * Unconditional method to throw a MongoSodaException for an SQL/IO exception.
     * 
     * @param e
     *            the exception to be mapped
     * @throws MongoSodaException
     *             the mapped exception
     */
    private void throwMongoException(Exception e) throws MongoSodaException {
        throw createException(e);
    }

    /**
     * Creates a MongoSodaException for given exception
     * 
     * @param e
     *            the exception to be mapped
     * @return the mapped exception
     */
    private MongoSodaException createException(Exception e) {
        // With a positive cache timeout the current collection is removed from the descriptor
        // caches before wrapping, so a later open after an error does not reuse the cached
        // descriptor. The exception is returned, letting callers write throw createException(e).
        final boolean useCache = maxCacheTimeout > 0;
        if (useCache && jcol != null && jdb != null) {
            jdb.removeCollectionFromCaches((OracleCollectionImpl) jcol);
        }
        return new MongoSodaException(e);
    }

    public String getSchemaName() {
        return manager.getSchemaName(account);
    }

    public int getDbMajorVersion() {
        return manager.getDbMajorVersion();
    }

    public int getDbMinorVersion() {
        return manager.getDbMinorVersion();
    }

    public MongoSodaManager getManager() {
        return manager;
    }

    /**
     * Performs a rollback but only if disableAutoCommit has been called previously.
     * 
     * @throws MongoSodaException
     *             if a database error occurs
     */
    private void doRollback() throws MongoSodaException {
        doCommitOrRollback(OPERATION.ROLLBACK);
    }

    /**
     * Performs a commit but only if disableAutoCommit has been called previously.
     * 
     * @throws MongoSodaException
     *             if a database error occurs
     */
    private void doCommit() throws MongoSodaException {
        doCommitOrRollback(OPERATION.COMMIT);
    }

    /**
     * Performs a commit or rollback but only if disableAutoCommit has been called previously.
     * 
     * @param op
     *            the operation to be performed
     * @throws MongoSodaException
     *             if a database error occurs
     */
    private void doCommitOrRollback(MongoSodaHandler.OPERATION op) throws MongoSodaException {

        // nothing to do when in transaction
        if (inTransaction) {
            return;
        }

        try {
            setBusy();

            if (conn != null) {
                boolean currentCommit = conn.getAutoCommit();
                if (!currentCommit) {
                    if (op == OPERATION.COMMIT) {
                        conn.commit();
                    } else {
                        if (op == OPERATION.ROLLBACK) {
                            conn.rollback();
                        } else {
                            throw new IllegalStateException();
                        }
                    }
                    conn.setAutoCommit(true);
                }
            }
        } catch (SQLException e) {
            throw new MongoSodaException(e);
        } finally {
            clearBusy();
        }
    }

    private void disableAutoCommit() throws MongoSodaException {
        try {
            if (conn != null && conn.getAutoCommit()) {
                conn.setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Opens a collection by name.
     * 
     * @param collName
     *            the VARCHAR2 name as stored in the database
     * @param operation
     *            for error reporting
     * @throws MongoSodaException
     *             if the collection does not exist
     */
    public boolean setCollection(String collName, String operation) throws MongoSodaException {
        // A null name clears the current collection name and reports not found without touching
        // the database.
        if (collName == null) {
            collection = null;
            return false;
        }

        if (jdb == null) {
            // A handler of the admin account may have no database; it reports not found instead of
            // failing.
            if (account.equals("admin")) {
                return false;
            } else {
                throw MongoSodaException.buildException(MongoMessage.EX_NO_DATABASE, operation);
            }
        }

        try {
            // colladmin and collHelper are reset first so no state from the previous collection
            // survives a failed or missing open.
            colladmin = null;
            collHelper = null;
            // A negative maxCacheTimeout opens without a cache age; otherwise the timeout is
            // passed to the open.
            if (maxCacheTimeout < 0) {
                jcol = jdb.openCollection(collName);
            } else {
                jcol = jdb.openCollection(collName, maxCacheTimeout);
            }
            if (jcol != null) {
                colladmin = jcol.admin();
                // The stored name comes from the collection admin and may differ in casing from
                // collName.
                collection = colladmin.getName();
                return true;
            }

            // The collection does not exist and jcol is null; collection keeps the requested name
            // so putDocument or forceCreate can create it later.
            collection = collName;
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }

        return false;
    }

    public String getCollection() {
        return collection;
    }

    /**
     * Returns the collection names of the current database.
     * 
     * @param skip
     *            the number to skip
     * @param limit
     *            the limit
     * @return list of collections
     * @throws MongoSodaException
     */
    List<String> listCollections(int skip, int limit) throws MongoSodaException {
        // UNLIMITED_ROWS (-1) becomes Integer.MAX_VALUE before use. A positive skip uses the
        // skip-aware lookup; otherwise only the count is passed. A missing database or a null
        // result yields an empty list.
        int num = (limit == UNLIMITED_ROWS) ? Integer.MAX_VALUE : limit;
        List<String> names = Collections.emptyList();

        if (dbadmin == null) {
            return names;
        }

        try {
            setBusy();
            if (skip > 0) {
                names = dbadmin.getCollectionNames(num, skip);
            } else {
                if (num != UNLIMITED_ROWS) {
                    names = dbadmin.getCollectionNames(num);
                } else {
                    names = dbadmin.getCollectionNames();
                }
            }
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        } finally {
            clearBusy();
        }

        if (names == null) {
            names = Collections.emptyList();
        }

        return names;
    }

    /**
     * Returns the collection names of the current database.
     * 
     * @return list of collections
     * @throws MongoSodaException
     */
    List<String> listCollections() throws MongoSodaException {
        List<String> names = Collections.emptyList();

        if (dbadmin == null) {
            return names;
        }

        try {
            setBusy();

            names = dbadmin.getCollectionNames();

        } catch (OracleException e) {
            throw new MongoSodaException(e);
        } finally {
            clearBusy();
        }

        if (names == null) {
            names = Collections.emptyList();
        }

        return names;
    }

    /**
     * Returns filtered index list for the current collection.
     * 
     * @param skip
     *            the number to skip
     * @param limit
     *            the limit
     * @return list of index specification documents
     * @throws MongoSodaException
     */
    List<OracleDocument> listIndexes(int skip, int limit) throws MongoSodaException {
        // Skip and limit are applied in memory to the list returned by the collection: with 5
        // indexes, skip 2 and limit 2, the first two entries are removed, then entries from
        // position 2 on until two remain. This requires the returned list to be modifiable;
        // UNLIMITED_ROWS leaves it untrimmed.
        int num = (limit == UNLIMITED_ROWS) ? Integer.MAX_VALUE : limit;
        List<OracleDocument> results = null;

        if (colladmin == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "listIndexes");
        }

        try {
            setBusy();

            OracleCollectionImpl ojcol = (OracleCollectionImpl) jcol;
            results = ojcol.listIndexes();

            // skip
            while (skip > 0 && results.size() > 0) {
                results.remove(0);
                skip--;
            }

            // limit
            while (num < results.size()) {
                results.remove(num);
            }

        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
        }

        if (results == null) {
            results = Collections.emptyList();
        }

        return results;
    }

    public boolean createCollectionWithOptionalMetadata(String oraMetadataVersion) throws MongoSodaException {
        // Creates the name stored by setCollection; validation rejects double quotes in names only
        // on databases from version 23 on. An explicit version picks METADATA_19C for "19" and
        // METADATA_21C for "21", and any other string is rejected.
        if (jdb == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_DATABASE, "createCollection");
        }

        // This checks only Mongo-specific name rules
        validateCollectionName(collection, manager.getDbMajorVersion() < 23);
        try {
            setBusy(true);

            try {
                String metadata = null;

                if (oraMetadataVersion != null) {
                    if (oraMetadataVersion.equals("19")) {
                        metadata = METADATA_19C;
                    } else if (oraMetadataVersion.equals("21")) {
                        metadata = METADATA_21C;
                    } else {
                        throw MongoSodaException.buildException(MongoMessage.RR_INVALID_VERSION);
                    }
                } else if (manager.getDbMajorVersion() <= 19) {
                    metadata = METADATA_19C;
                } else if (manager.getDbMajorVersion() >= 23) {
                    if (manager.getDbMajorVersion() == 23 && manager.getDbMinorVersion() <= 3) {
                        metadata = METADATA;
                    } else {
                        if (manager.getCompatible() == 19) {
                            metadata = METADATA_19C;
                        } else if (manager.getCompatible() == 20 || manager.getCompatible() == 21) {
                            metadata = METADATA_21C;
                        } else {
                            // Null metadata leaves the collection layout to createCollection's own
                            // default.
                            metadata = null;
                        }
                    }
                } else {
                    metadata = METADATA;
                }

                jcol = jdb.createCollection(collection, metadata, "NEW");
            } catch (OracleException e) {
                // Only a SQL cause with error code 40774 triggers a single retry with the
                // JSON_DOCUMENT content column; other failures propagate and are wrapped by the
                // outer catch.
                if (e.getCause() instanceof SQLException) {
                    if (((SQLException) e.getCause()).getErrorCode() == 40774) {
                        jcol = jdb.createCollection(collection, METADATA_JSON_DOCUMENT, "NEW");
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }

            if (jcol == null) {
                return false;
            }

            colladmin = jcol.admin();
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
        }

        collection = colladmin.getName(); // collection name _might_ differ in
                                          // casing
        return true;
    }

    public static void validateCollectionName(String collection, boolean allowQuot) throws MongoSodaException {
        // Checks code points rather than chars, so a supplementary character is tested as one
        // unit. Empty names, names starting with system., and names containing NUL or $ are
        // rejected, as is a double quote unless allowQuot: a$b fails while a.b passes.
        int size = collection.length();

        // Simple checks
        if (size == 0) {
            throw MongoSodaException.buildException(MongoMessage.RR_EMPTY_COLL_NAME);
        }
        if ((collection.startsWith("system."))) {
            throw MongoSodaException.buildException(MongoMessage.RR_BAD_COLL_NAME);
        }

        int cp;

        for (int i = 0; i < collection.length(); i += Character.charCount(cp)) {

            cp = collection.codePointAt(i);

            if (cp == '\0' || cp == '$' || (cp == '"' && !allowQuot)) {
                throw MongoSodaException.buildException(MongoMessage.RR_BAD_COLL_NAME);
            }
        }
    }

    /**
     * Creates a collection given a name and an optional metadata version. If the collection exists, its name is
     * returned.
     * 
     * @param collName
     *            collection name
     * @param oraMetadataVersion
     *            the metadata version ("19" or "21"), or null for the default
     * @return the name of the collection
     * @throws MongoSodaException
     */
    public String createCollection(String collName, String oraMetadataVersion) throws MongoSodaException {
        // An existing collection is reported by name with no creation attempt; otherwise
        // setCollection has stored collName, which is then created. Null is returned when creation
        // produced no collection.
        setCollection(collName, "createCollection");
        if (colladmin != null) {
            return colladmin.getName();
        }

        createCollectionWithOptionalMetadata(oraMetadataVersion);

        if (colladmin == null) {
            return null;
        } else {
            return colladmin.getName();
        }
    }

    /**
     * Drops the collection.
     * 
     * @param collName
     *            the name of the collection
     * @return true if dropped, false otherwise
     * @throws MongoSodaException
     */
    public boolean dropCollection(String collName) throws MongoSodaException {

        // Returns false without error when the collection does not exist; a drop failure is
        // rethrown as MongoSodaException.
        setCollection(collName, "dropCollection");
        if (colladmin == null) {
            return false;
        }

        try {
            setBusy(true);

            colladmin.drop();
        } catch (OracleException e) {
            throwMongoException(e);
            return true;
        } finally {
            clearBusy();
        }
        return true;
    }

    /**
     * Drops the given index from the database, either by name or by specification.
     */
    boolean dropIndex(String collName, String idxName, OracleDocument spec) throws MongoSodaException {
        // Drops by name when idxName is given, else by specification; neither given is rejected as
        // not implemented. Returns false when the collection does not exist.
        setCollection(collName, "dropIndex");
        if (colladmin == null) {
            return false;
        }

        try {
            if (idxName != null) {
                ((OracleCollectionImpl) jcol).dropIndexWithError(idxName, false, true);
            } else if (spec != null) {
                OracleCollectionImpl ojcol = (OracleCollectionImpl) jcol;
                ojcol.dropIndex(spec);
            } else {
                throw MongoSodaException.buildException(MongoMessage.RR_NOT_IMPLEMENTED, "delete all indexes");
            }

        } catch (OracleException e) {
            throwMongoException(e);
            return true;
        } finally {
            clearBusy();
        }

        return true;
    }

    /**
     * Creates an index based on a specification.
     * 
     * @param collName
     *            the collection name
     * @param spec
     *            the specification
     * @return true if successful
     * @throws MongoSodaException
     */
    boolean createIndex(String collName, OracleDocument spec) throws MongoSodaException {
        setCollection(collName, "createIndex");

        if (colladmin == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "createIndex");
        }

        try {
            setBusy(true);
            colladmin.createIndex(spec);
        } catch (OracleException e) {
            // The test uses the OracleException's own error code, not that of a SQL cause; 2053
            // returns true, and finally still clears the busy mark.
            if (e.getErrorCode() == 2053) {
                // error 2053 is treated as success
                return true;
            }

            throwMongoException(e);
        } finally {
            clearBusy();
        }
        return true;
    }

    private void checkWrite(String operation) throws MongoSodaException {

        boolean allowWrites;

        if (jcol == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, operation);
        }
        if (colladmin == null) {
            return;
        }

        allowWrites = !colladmin.isReadOnly();
        if ((!((OracleCollectionImpl) jcol).usesObjectIdKeys()) && !isCollectionDualityViewBased()) {
            allowWrites = false;
        }

        if (!allowWrites) {
            throw MongoSodaException.buildException(MongoMessage.RR_READ_ONLY, collection);
        }

    }

    /**
     * Deletes a document based on its key.
     * 
     * @param key
     *            the document key
     * @return the number of rows or documents deleted
     * @throws MongoSodaException
     */
    public int deleteDocument(String key) throws MongoSodaException {
        int count = 0;

        if (key == null) {
            throw MongoSodaException.buildException(MongoMessage.RR_KEY_NOT_FOUND);
        }

        // Delegates to the set variant with a one-element set, so it shares its write check and
        // commit step.
        count = deleteDocuments(Collections.singleton(key));
        return count;
    }

    /**
     * Deletes multiple documents given a set of keys.
     * 
     * @param keys
     *            the set of keys
     * @return the number of rows or documents deleted
     * @throws MongoSodaException
     */
    public int deleteDocuments(Set<String> keys) throws MongoSodaException {
        // One key uses key() and several use keys(); an empty set becomes null and, like a null
        // set, adds no key condition to the builder. The commit after clearBusy has effect only
        // outside a transaction.
        int count = 0;

        checkWrite("deleteDocuments");

        try {
            setBusy(true);
            OracleOperationBuilder builder = jcol.find();
            if (keys != null) {
                if (keys.size() == 0) {
                    keys = null;
                } else if (keys.size() == 1) {
                    builder = builder.key(keys.iterator().next());
                } else {
                    builder = builder.keys(keys);
                }
            }
            count = builder.remove();

        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
        }

        doCommit();
        return count;
    }

    /**
     * Delete documents given a filter specification
     * 
     * @param filter
     * @param key
     * @param hint
     * @return the number of documents deleted
     */
    public int deleteDocuments(OracleDocument filter, String key, BsonValue hint) throws MongoSodaException {
        // Key and filter both narrow the builder when given, and a hint is applied only when
        // getOracleHint returns non-null. The consumer group is reset in finally because a
        // $service hint may have switched it while the hint was built.
        int count = 0;

        checkWrite("deleteDocuments");
        try {
            setBusy(true);
            OracleOperationBuilder builder = jcol.find();

            if (key != null) {
                builder.key(key);
            }
            if (filter != null) {
                builder = builder.filter(filter);
            }

            if (hint != null) {
                String hintVal = getOracleHint(hint);
                if (hintVal != null) {
                    builder.hint(hintVal);
                }
            }
            count = builder.remove();
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
            setToDefaultConsumerGroup();
        }

        doCommit();
        return count;
    }

    /**
     * Replaces a single document with a document with the given key and new content
     * 
     * @param key
     *            the key of the document to be replaced
     * @param newdoc
     *            the new doc to replace with
     * @param doUpsert
     *            create one if it is not found.
     * @return 0 if the doc was not found and no upsert has occurred, 1 if the doc was replaced or was inserted after
     *         the doc was not found.
     */
    int replaceDocument(String key, OracleDocument newdoc, boolean doUpsert) throws MongoSodaException {

        // With doUpsert, saveAndGet inserts or replaces by the document's own key and the key
        // argument is not used; otherwise replaceOneAndGet replaces only the document with that
        // key and gives null when none exists, which returns 0 before the commit step.
        checkWrite("replaceDocument");

        try {
            setBusy(true);

            if (doUpsert) {
                newdoc = jcol.saveAndGet(newdoc); // insert newdoc
            } else {

                OracleOperationBuilder builder = jcol.find();
                builder.key(key);
                newdoc = builder.replaceOneAndGet(newdoc);
            }

            if (newdoc == null) {
                return 0;
            }

        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
        }

        doCommit();
        return 1;
    }

    /**
     * Merges or patches multiple documents given a filter specification
     * 
     * @param filter
     * @param patch
     * @return number of changed rows
     */
    long updateDocuments(OracleDocument filter, OracleDocument patch, int limit, BsonValue hint)
            throws MongoSodaException {

        // Merges patch into every matching document, or with a positive limit into at most that
        // many: the keys of up to limit matches are read first and the merge is restricted to
        // them, so 0 is returned early when nothing matches.
        WriteResult writeResult = null;

        long patchCount = 0;

        checkWrite("updateDocuments");

        try {
            setBusy(true);
            OracleOperationBuilder builder = jcol.find();

            if (filter != null) {
                builder = builder.filter(filter);
            }

            if (hint != null) {
                String hintVal = getOracleHint(hint);
                if (hintVal != null) {
                    builder.hint(hintVal);
                }
            }

            if (limit > 0) {
                OracleOperationBuilder keyBuilder = jcol.find();
                if (filter != null) {
                    keyBuilder = keyBuilder.filter(filter);
                }
                Set<String> keys = new HashSet<String>();
                // headerOnly reads keys without document content; the cursor is closed by
                // try-with-resources, and an IOException while closing is wrapped.
                try (OracleCursor keyCursor = keyBuilder.headerOnly().limit(limit).getCursor()) {
                    while (keyCursor.hasNext()) {
                        keys.add(keyCursor.next().getKey());
                    }
                } catch (IOException e) {
                    throwMongoException(e);
                }
                if (keys.isEmpty()) {
                    return 0;
                }
                builder = builder.keys(keys);
            }

            // Inside a transaction the merge is bracketed by a savepoint so a failed
            // multi-document merge is undone without aborting earlier work; outside one both
            // savepoint calls do nothing.
            setSavepoint();
            writeResult = ((OracleOperationBuilderImpl) builder).merge(patch);
            releaseSavepoint(false);
        } catch (OracleException e) {
            releaseSavepoint(true);
            throwMongoException(e);
        } finally {
            clearBusy();
            setToDefaultConsumerGroup();
        }

        doCommit();

        if (writeResult == null) {
            return 0;
        }

        // Returns the count of successfully merged documents; a null WriteResult counts as 0.
        patchCount = writeResult.getSuccessfulCount();
        writeResult.getProcessedCount();

        return patchCount;
    }

    /**
     * Updates a document (merge) based on its key.
     * 
     * @param key
     *            the document key
     * @return true if the document was updated
     * @throws MongoSodaException
     */
    boolean updateDocument(String key, OracleDocument patch) throws MongoSodaException {
        boolean success = false;
        checkWrite("updateDocument");

        try {
            setBusy(true);

            // mergeOne reports whether a document with this key existed and was patched; the
            // result is returned after the commit step.
            success = jcol.find().key(key).mergeOne(patch);

        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
        }

        doCommit();
        return success;
    }

    /**
     * Returns the number of documents for this collection altered for limits and skips
     * 
     * @return row count
     * @throws MongoSodaException
     */
    long count() throws MongoSodaException {
        return count(null, 0, -1, null);
    }

    /**
     * Returns the number of rows using optional filter
     * 
     * @return row count
     * @throws MongoSodaException
     */
    long count(OracleDocument filter, long skip, int limit, BsonValue hint) throws MongoSodaException {
        // Subtracts skip and caps at limit to match a skipped, limited query: 50 matches with skip
        // 10 and limit 20 give 40, then 20; skip 60 gives -10, clamped to 0. A limit of -1 means
        // no cap, and without an open collection the result is 0.
        long totalRows = 0;

        if (jcol != null) {
            try {
                setBusy();

                OracleOperationBuilder builder = jcol.find();

                if (filter != null) {
                    builder = builder.filter(filter);
                }

                if (hint != null) {
                    String hintVal = getOracleHint(hint);
                    if (hintVal != null) {
                        builder.hint(hintVal);
                    }
                }

                totalRows = builder.count();
                if (skip > 0) {
                    totalRows -= skip;
                }
                if (limit != -1 && totalRows > limit) {
                    totalRows = limit;
                }
                if (totalRows < 0) {
                    totalRows = 0;
                }

            } catch (OracleException e) {
                throwMongoException(e);
            } finally {
                clearBusy();
                setToDefaultConsumerGroup();
            }
        }

        return totalRows;
    }

    /**
     * Calculates the number of rows and total buffer size for this collection.
     * 
     * @return the row count and buffer size pair
     * @throws MongoSodaException
     */
    Pair<Long, Long> summarize(OracleDocument filter) throws MongoSodaException {
        // Null when no collection is open; otherwise the row count and size pair computed by the
        // aggregation helper over the optional filter.
        Pair<Long, Long> result = null;

        if (jcol != null) {
            try {
                setBusy();
                CollectionAggregationImpl ojcol = new CollectionAggregationImpl((OracleCollectionImpl) jcol);
                result = ojcol.summarize(filter);
            } catch (OracleException e) {
                throwMongoException(e);
            } finally {
                clearBusy();
            }
        }

        return result;
    }

    /**
     * Returns the distinct values for a key.
     * 
     * @param key
     *            the key being queried
     * @param filter
     *            the optional filter document
     * @return a list of DistinctValue instances
     * @throws MongoSodaException
     */
    List<DistinctValue> distinct(String key, OracleDocument filter) throws MongoSodaException {
        // Gives an empty list when no collection is open, unlike distinctStrict, which throws
        // IllegalStateException.
        List<DistinctValue> results = null;

        if (jcol != null) {

            try {
                setBusy();
                CollectionAggregationImpl ojcol = new CollectionAggregationImpl((OracleCollectionImpl) jcol);
                results = ojcol.distinct(key, filter);
            } catch (OracleException e) {
                throwMongoException(e);
            } finally {
                clearBusy();
            }
        } else {
            results = Collections.<DistinctValue>emptyList();
        }
        return results;
    }

    /**
     * Returns a stream of the distinct values for a key.
     * 
     * @param key
     *            the key being queried
     * @param filter
     *            the optional filter document
     * @return an iterator over OracleJsonDatum instances
     * @throws MongoSodaException
     */
    CollectionAggregationImpl.CloseableIterator<OracleJsonDatum> distinctStrict(String key, OracleDocument filter)
            throws MongoSodaException {
        // The busy mark is cleared as soon as the iterator is returned, before the caller reads
        // it; closing the iterator is up to the caller.
        if (jcol == null) {
            throw new IllegalStateException();
        }
        try {
            setBusy();
            CollectionAggregationImpl ojcol = new CollectionAggregationImpl((OracleCollectionImpl) jcol);
            return ojcol.distinctStrict(key, filter, OracleJsonDatum.class);
        } catch (OracleException e) {
            throw createException(e);
        } finally {
            clearBusy();
        }
    }

    /**
     * low-level routine to read bson long values
     */
    private long readLongValue(BsonDocument obj, String fldname) throws MongoSodaException {

        // Missing and null fields both read as -1, which the statistics code treats as unknown;
        // any non-number is an internal error. Other numeric types go through longValue, so a
        // double 12.7 reads as 12.
        BsonValue fieldval = obj.get(fldname);

        if (fieldval == null) {
            return -1;
        }
        if (fieldval.isNull()) {
            return -1;
        }
        if (!fieldval.isNumber()) {
            throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
        }

        return fieldval.asNumber().longValue();
    }

    /**
     * low-level routine to read bson date time values
     */
    private long readDateTimeValue(BsonDocument obj, String fldname) throws MongoSodaException {

        // BSON datetimes are already milliseconds; strings go through dateStringToMillis, which
        // gives -1 on a parse failure. Missing or null fields give -1, and other types are an
        // internal error.
        BsonValue fieldval = obj.get(fldname);
        String sdate;

        if (fieldval == null) {
            return -1;
        }
        if (fieldval.isNull()) {
            return -1;
        }

        if (fieldval.isDateTime()) {
            return fieldval.asDateTime().getValue(); // value is already millis
        }

        if (fieldval.isString()) {
            sdate = fieldval.asString().getValue();
            return dateStringToMillis(sdate);
        }

        throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
    }

    /**
     * Parse failures are logged as warnings and mapped to -1 instead of propagating, so statistics
     * and user listings continue with an unknown timestamp.
     */
    private long dateStringToMillis(String sdate) {
        long vl = 0;
        try {
            vl = BsonJsonUtils.dateStringToMillis(sdate);
        } catch (DateTimeParseException e) {
            log.warning(e.getMessage());
            return -1;
        }
        return vl;
    }

    /**
     * Performs the logic for determining if rows can be estimated or not based on a selection of timeouts and the
     * number of rows in the collection
     */
    private boolean checkForRefresh(BsonDocument statsobj, long numRows) throws MongoSodaException {
        // Returns true when statistics should be regathered. A non-positive timeout, a missing or
        // future lastAnalyzed, or an age within the timeout all mean no; an unknown row count
        // refreshes as soon as the base timeout has passed.
        long statsTimeout = conf.getStatsTimeout();
        if (statsTimeout <= 0) {
            return false;
        }

        long tstamp = readDateTimeValue(statsobj, "lastAnalyzed");
        if (tstamp <= 0) {
            return false;
        }
        if (tstamp >= currentTime) {
            return false;
        }

        long elapsedTime = currentTime - tstamp;
        if (elapsedTime <= statsTimeout) {
            return false;
        }
        if (numRows <= 0) { // unknown rows
            return true;
        }
        // the timeout doubles for each factor of SAMPLE_ROWS rows
        for (; numRows >= SAMPLE_ROWS; numRows /= SAMPLE_ROWS) {
            statsTimeout *= 2; // double the timeout
        }

        // Example: a timeout of 60000 ms with 2,500,000 rows doubles to 120000 (rows become 2500)
        // and to 240000 (rows become 2), so the statistics must be older than 240000 ms.
        return elapsedTime > statsTimeout;
    }

    private StatisticsCarrier loadIndexStatistics(String indexName, boolean gatherStats) throws MongoSodaException {
        // Two-pass lookup: the first call reads stored statistics and, when none exist or they are
        // stale, calls itself once with gatherStats true; that pass never recurses and only logs
        // when still nothing is found.
        StatisticsCarrier stats = new StatisticsCarrier();
        String descriptor = null;

        if (jcol == null) {
            return stats;
        }

        try {
            setBusy();

            SodaCollectionHelper wcol = getCollectionHelper();
            descriptor = wcol.getIndexStatistics(indexName, gatherStats);

        } catch (SQLException e) {
            int errcode = e.getErrorCode();
            // These three codes leave descriptor null, which leads to the gather retry below; any
            // other SQL error is wrapped and thrown.
            if (errcode == MongoSodaHandler.ORA_INDEX_NOT_EXISTS || errcode == MongoSodaHandler.ORA_FEATURE_UNSUPPORTED
                    || errcode == MongoSodaHandler.ORA_NO_ROWS) {
                ; // ignore
            } else {
                throw new MongoSodaException(e);
            }
        } finally {
            clearBusy();
        }

        if (descriptor == null) {
            if (!gatherStats) {
                stats = loadIndexStatistics(indexName, true);
            } else {
                log.warning("No statistics gathered for index " + indexName);
            }
            return stats;
        }

        try {
            final BsonDocument statsdoc = convertJsonToBson(descriptor);

            final long blockSize = readLongValue(statsdoc, "blockSize");
            final long numRows = readLongValue(statsdoc, "numRows");

            long totalBlocks = 0, emptyBlocks = 0, usedSize = 0;

            BsonValue fieldval = statsdoc.get("indexBlocks");
            if (fieldval != null) {
                if (!fieldval.isDocument()) {
                    throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
                }

                totalBlocks = readLongValue(fieldval.asDocument(), "allocated");
                emptyBlocks = readLongValue(fieldval.asDocument(), "empty");
                usedSize = readLongValue(fieldval.asDocument(), "usedSize");
            }

            // Stale statistics set usedSize to -1 so they take the same regather path as missing
            // sizes.
            if (!gatherStats && checkForRefresh(statsdoc, numRows)) {
                usedSize = -1;
            }

            if (usedSize < 0) {
                if (!gatherStats) {
                    stats = loadIndexStatistics(indexName, true);
                }
            } else {
                // Data size is allocated blocks times block size, e.g. 100 blocks of 8192 bytes
                // give 819200; the row count is set, as exact, only when positive.
                stats.setDataSize(totalBlocks * blockSize);
                stats.setStorageSize(usedSize);
                stats.setBlockSize((int) blockSize);

                if (numRows > 0) {
                    stats.setRows(numRows, true);
                }
            }

        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
        return stats;
    }

    private StatisticsCarrier loadTableStatistics(boolean gatherStats) throws MongoSodaException {
        // Same two-pass scheme as loadIndexStatistics, but only table-backed collections are asked
        // for statistics; for others descriptor stays null, so the gather pass returns empty
        // statistics and logs a warning.
        StatisticsCarrier stats = new StatisticsCarrier();
        String descriptor = null;

        if (jcol == null) {
            return stats;
        }

        try {
            setBusy();

            SodaCollectionHelper wcol = getCollectionHelper();
            if (wcol.isTable()) {
                descriptor = wcol.getTableStatistics(gatherStats);
            }

        } catch (SQLException e) {
            int errcode = e.getErrorCode();
            // A missing table or statistics row records zero rows as exact; descriptor stays null,
            // so a first pass still retries with gathering, and on the gather pass these zero-row
            // statistics are returned.
            if (errcode == ORA_NO_ROWS || errcode == ORA_TABLE_NOT_EXISTS) {
                stats.setRows(0, true);
            } else {
                throw new MongoSodaException(e);
            }
        } finally {
            clearBusy();
        }

        if (descriptor == null) {
            if (!gatherStats) {
                stats = loadTableStatistics(true);
            } else {
                log.warning("No statistics gathered for collection " + collection);
            }
            return stats;
        }

        try {

            final BsonDocument statsdoc = convertJsonToBson(descriptor);

            final long blockSize = readLongValue(statsdoc, "blockSize");
            final long usedSize = readLongValue(statsdoc, "usedSize");

            // A negative block or used size means the stored statistics lack sizes; they are
            // gathered once, or returned empty on the gather pass.
            if (blockSize < 0 || usedSize < 0) {
                if (!gatherStats) {
                    stats = loadTableStatistics(true);
                }
                return stats;
            }

            long numRows = readLongValue(statsdoc, "numRows");
            readLongValue(statsdoc, "avgRowLen");
            long numExtents = readLongValue(statsdoc, "numExtents");

            // Fresh or just-gathered statistics are used; a negative row count is recorded as 0
            // with isAllRows false, marking the count as a guess.
            if (gatherStats || !checkForRefresh(statsdoc, numRows)) {
                boolean isAllRows = (numRows >= 0);
                if (numRows < 0) {
                    numRows = 0; // guess row count
                }
                if (numExtents < 0) {
                    numExtents = 0;
                }

                long totalBlocks = 0, emptyBlocks = 0;

                // Allocated and empty table blocks count only when positive; LOB blocks add only
                // to the empty count, and a missing or null lobBlocks entry is skipped.
                BsonValue fieldval = statsdoc.get("tableBlocks");
                if (fieldval != null) {
                    if (!fieldval.isDocument()) {
                        throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
                    }

                    long blks = readLongValue(fieldval.asDocument(), "allocated");
                    if (blks > 0) {
                        totalBlocks += blks;
                    }

                    blks = readLongValue(fieldval.asDocument(), "empty");
                    if (blks > 0) {
                        emptyBlocks += blks;
                    }
                }

                fieldval = statsdoc.get("lobBlocks");
                if (fieldval != null && !fieldval.isNull()) {
                    if (!fieldval.isDocument()) {
                        throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
                    }

                    long blks = readLongValue(fieldval.asDocument(), "empty");
                    if (blks > 0) {
                        emptyBlocks += blks;
                    }
                }

                stats.setRows(numRows, isAllRows);
                // Data size counts only allocated table blocks: 100 blocks of 8192 bytes give
                // 819200 bytes, while usedSize becomes the storage size as reported.
                stats.setDataSize(totalBlocks * blockSize);
                stats.setStorageSize(usedSize);
                stats.setBlockSize((int) blockSize);
                stats.setNumExtents(numExtents);
            } else {
                stats = loadTableStatistics(true); // gather stats instead
            }

        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
        return stats;
    }

    StatisticsCarrier getStatistics() throws MongoSodaException {
        return getStatistics(false);
    }

    /*
     * Returns table statistics for this collection.
     * 
     * sizeOnly: return various sizes, but not total row counts
     * 
     * returns null when there is no such collection
     */
    StatisticsCarrier getStatistics(boolean sizeOnly) throws MongoSodaException {
        // Starts from table statistics and returns them when only sizes are wanted and the row
        // count is exact, or when more than SAMPLE_ROWS rows are estimated. Smaller collections
        // are sampled with getCollectionStats(SAMPLE_ROWS); the sample replaces the table
        // statistics when it is exact or the table count was not, keeping the table's positive
        // storage size and extent count.
        StatisticsCarrier stats = null;

        if (jcol == null) {
            return stats;
        }

        stats = loadTableStatistics(false);

        if (stats.isAllRows() && sizeOnly) { // if only table sizes are
                                             // required and we have row stats
                                             // return
            return stats;
        }

        long approxRows = stats.getNumRows();
        if (approxRows > SAMPLE_ROWS) {
            return stats;
        }

        try {
            setBusy();

            SodaCollectionHelper wcol = getCollectionHelper();
            StatisticsCarrier finestats = wcol.getCollectionStats(SAMPLE_ROWS);

            if (finestats.isAllRows() || !stats.isAllRows()) {

                long dataSize = stats.getDataSize();
                long storageSize = stats.getStorageSize();
                long numExtents = stats.getNumExtents();

                if (storageSize > 0) {
                    finestats.setStorageSize(storageSize);
                }
                if (numExtents > 0) {
                    finestats.setNumExtents(numExtents);
                }

                if (!finestats.isAllRows() && approxRows > SAMPLE_ROWS) {
                    finestats.setRows(approxRows, true).setDataSize(dataSize);
                }

                stats = finestats;
            }
        } catch (SQLException e) {
            throw sqlExceptionToMongoException(e);
        } finally {
            clearBusy();
        }

        return stats;
    }

    StatisticsCarrier getIndexSize(String indexName) throws MongoSodaException {
        // Index sizes use the same read-then-gather scheme, starting without gathering.
        return loadIndexStatistics(indexName, false);
    }

    /**
     * Returns the index name, null if not a standard index.
     * 
     * @param indexSpec
     *            the index specification
     * @param operation
     *            context for problem reporting
     * @return the name or null if spatial
     * @throws MongoSodaException
     */
    String getIndexName(OracleDocument indexSpec, String operation) throws MongoSodaException {
        // Parses the specification's JSON text: a spec with a spatial entry, or without fields,
        // gives null; a fields spec must carry a string name, otherwise an internal error is
        // raised.
        if (dbadmin == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_DATABASE, operation);
        }

        try {
            String jsonText = indexSpec.getContentAsString();
            final BsonDocument specdoc = convertJsonToBson(jsonText);

            BsonValue val = specdoc.get("spatial");
            if (val != null) {
                return null;
            }

            val = specdoc.get("fields");
            if (val == null) {
                return null;
            }

            val = specdoc.get("name");
            if (val == null) {
                throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
            }

            if (val.getBsonType() != BsonType.STRING) {
                throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
            }
            return val.asString().getValue();
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        } catch (OracleException e) {
            throwMongoException(e);
        }
        return null;
    }

    /**
     * Retrieves a single document by key
     * 
     * @param key
     *            the document identifier
     * @param hint
     *            the optional hint
     * @throws MongoSodaException
     */
    public OracleDocument getDocument(String key, BsonValue hint) throws MongoSodaException {
        // Returns null when no document has the key. The consumer group is reset in finally in
        // case the hint switched it.
        if (jcol == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "getDocument");
        }

        try {
            setBusy();
            OracleOperationBuilder builder = jcol.find().key(key);
            if (hint != null) {
                String hintVal = getOracleHint(hint);
                if (hintVal != null) {
                    builder.hint(hintVal);
                }
            }
            return builder.getOne();
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
            setToDefaultConsumerGroup();
        }
        return null;
    }

    /**
     * Creates a SODA document from JSON text.
     * 
     * @param key
     *            the document identifier
     * @param jsonText
     *            the JSON content
     */
    public OracleDocument createDocument(String key, String jsonText) throws MongoSodaException {

        // Parses jsonText into a text document under the given key; only a database is required,
        // not an open collection.
        if (jdb == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_DATABASE, "createDocument");
        }

        return jdb.createDocumentFromString(key, jsonText);
    }

    private OracleDocument createBinDocument(String key, byte[] image) throws MongoSodaException {

        // Duality-view and materialized-id collections get a document created without a key;
        // others get the given key. The document is then flagged binary and given the database's
        // BSON codec so its content can be read back as a BsonDocument.
        if (jdb == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_DATABASE, "createDocument");
        }

        OracleDocument doc = null;

        try {
            if (isCollectionDualvBasedOrMatColumn()) {
                doc = jdb.createDocumentFrom(null, image);
            } else {
                doc = jdb.createDocumentFrom(key, image);
            }
        } catch (OracleException e) {
            throwMongoException(e);
        }

        OracleDocumentImpl docImpl = (OracleDocumentImpl) doc;
        docImpl.setBinary();
        docImpl.setCodec(jdb.getCodecFactory().<BsonDocument>getCodec());

        return doc;
    }

    private DocumentCodec<BsonDocument> getTranscoder() throws MongoSodaException {
        // Cached after the first successful fetch; when the manager offers none, every call fails
        // with RR_NO_BINARY_FORMAT.
        if (transcoder == null) {
            transcoder = manager.<BsonDocument>getTranscoder();
        }

        if (transcoder == null) {
            throw MongoSodaException.buildException(MongoMessage.RR_NO_BINARY_FORMAT, "OSON");
        }

        return transcoder;
    }

    private boolean isKeyObjectId(String newKey) {
        // Only the length is checked: exactly 24 characters count as an ObjectId key, any other
        // length or null as a plain key.
        if (newKey != null) {
            if (newKey.length() == 24) {
                return true;
            }
        }
        return false;
    }

    private BsonDocument osonDocumentToBson(byte[] imageData, String newKey, boolean removeKey)
            throws MongoSodaException {
        // Loads the image, sets key removal and the replacement key, then decodes. The transcoder
        // is shared by every conversion of this handler, so each call sets all options again; JSON
        // errors become MongoSodaException with the same message.
        try {
            boolean isKeyId = isKeyObjectId(newKey);
            DocumentCodec<BsonDocument> cvt = getTranscoder();
            cvt.loadImage(imageData);
            cvt.setRemoveKey(removeKey);
            cvt.setNewKey(newKey, isKeyId);
            return cvt.getDocument();
        } catch (JsonException e) {
            throw new MongoSodaException(e.getMessage());
        }
    }

    public OracleDocument bsonToOsonDocument(BsonDocument bdoc, String newKey, boolean removeKey)
            throws MongoSodaException {
        // Inverse of osonDocumentToBson: encodes bdoc to an OSON image with the same key options
        // and wraps it through createBinDocument under newKey.
        try {
            boolean isKeyId = isKeyObjectId(newKey);
            DocumentCodec<BsonDocument> cvt = getTranscoder();
            cvt.loadDocument(bdoc);
            cvt.setRemoveKey(removeKey);
            cvt.setNewKey(newKey, isKeyId);
            return createBinDocument(newKey, cvt.getImage());
        } catch (JsonException e) {
            throw new MongoSodaException(e.getMessage());
        }
    }

    /**
     * Set the document's key to newKey if newKey is not null, otherwise use the key from the oson bytes.
     */
    private OracleDocument bsonToOsonDocument(BsonDocument bdoc, BsonValue newKey, boolean removeKey)
            throws MongoSodaException {
        // Casts the transcoder to the BSON/OSON codec to pass the key as a BsonValue; the document
        // key string comes from BsonJsonUtils.getKeyAsString, or stays null for a null key.
        try {
            BsonOsonCodecFactory.BsonOsonDocumentCodec cvt = (BsonOsonCodecFactory.BsonOsonDocumentCodec) getTranscoder();
            cvt.loadDocument(bdoc);
            cvt.setRemoveKey(removeKey);
            cvt.setBsonKey(newKey);
            String soid = newKey == null ? null : BsonJsonUtils.getKeyAsString(newKey);
            return createBinDocument(soid, cvt.getImage());
        } catch (JsonException e) {
            throw new MongoSodaException(e.getMessage());
        }
    }

    public BsonDocument convertDocumentToBson(OracleDocument doc, String newKey, boolean removeKey)
            throws MongoSodaException {
        byte[] data;

        // Only binary documents are converted; null or empty binary content gives null rather than
        // an empty document, and any other document is rejected as an unsupported collection type.
        if (isDocOson(doc)) {
            data = ((OracleDocumentImpl) doc).getBinaryContentAsByteArray();

            if (data == null) {
                return null;
            } else if (data.length == 0) {
                return null;
            }

            return osonDocumentToBson(data, newKey, removeKey);

        } else {
            throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_COLLECTION_TYPE);
        }
    }

    public OracleDocument convertBsonToDocument(BsonDocument bson, String soid, boolean removeKey)
            throws MongoSodaException {
        // Requires a binary-format or JSON-type collection, which also means an open collection;
        // the BsonValue overload below applies the same check.
        if (isCollectionBinary()) {
            return bsonToOsonDocument(bson, soid, removeKey);
        } else {
            throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_COLLECTION_TYPE);
        }
    }

    public OracleDocument convertBsonToDocument(BsonDocument bson, BsonValue key, boolean removeKey)
            throws MongoSodaException {
        if (isCollectionBinary()) {
            return bsonToOsonDocument(bson, key, removeKey);
        } else {
            throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_COLLECTION_TYPE);
        }
    }

    /**
     * Places a document onto the database
     * 
     * @param doc
     *            the document to be inserted
     */
    public String putDocument(OracleDocument doc) throws MongoSodaException {

        // When setCollection kept a name but found no collection, the collection is created before
        // the write check. The key returned is that of the document from insertAndGet, including a
        // key assigned on insert.
        if (jcol == null && collection != null) {
            createCollectionWithOptionalMetadata(null);
        }

        checkWrite("putDocument");

        try {
            setBusy(true);
            doc = jcol.insertAndGet(doc);
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
        }

        doCommit();

        return doc.getKey();
    }

    /**
     * Force create collection if none exists.
     * 
     * @param operation
     *            for error reporting
     * @throws MongoSodaException
     *             if the collection does not exist
     */
    public void forceCreate(String operation) throws MongoSodaException {
        // Does nothing when the collection is already open; otherwise needs a database and a
        // stored collection name before creating it with default metadata.
        if (jcol != null) {
            return;
        }

        if (dbadmin == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_CONNECTION, account);
        }
        if (collection == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, operation);
        }
        createCollectionWithOptionalMetadata(null);
    }

    /**
     * Bulk insert multiple documents at once
     * 
     * @param doclist
     *            the list of objects to be inserted
     */
    public void putDocuments(List<OracleDocument> doclist) throws MongoSodaException {
        // One document is inserted directly; several go through a single iterator insert wrapped
        // by a savepoint, so inside a transaction a failed batch is undone as a whole while
        // earlier transaction work survives. An empty list takes the iterator path.
        checkWrite("putDocuments");

        try {
            setBusy(true);
            if (doclist.size() == 1) {
                jcol.insert(doclist.get(0));
            } else {
                setSavepoint();
                jcol.insert(doclist.listIterator());
                releaseSavepoint(false);
            }
        } catch (OracleException e) {
            releaseSavepoint(true);
            throwMongoException(e);
        } finally {
            clearBusy();
        }

        doCommit();
    }

    /**
     * Finds documents and returns a cursor over them, or null if no cursor was opened.
     */
    public MongoCursor findDocuments(OracleDocument filter, OracleDocument projection, long skip, int limit,
            boolean skipContent, String startKey, int order, boolean inclusive, boolean ascending, BsonValue hint)
            throws MongoSodaException {

        // Builds one SODA query from the Mongo options and wraps the cursor in a MongoCursor
        // numbered by the manager; cursor_count counts it so close keeps the connection while the
        // cursor is open.
        MongoCursor mcursor = null;

        if (jcol == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "find");
        }

        try {

            setBusy();

            OracleOperationBuilder builder = jcol.find();
            final int num = (limit == UNLIMITED_ROWS) ? Integer.MAX_VALUE : limit;

            // Skipping needs a fixed order, so key ordering is added with the skip; the limit
            // below adds it as well.
            if (skip > 0) {
                builder.skip(skip).orderByKey(false);
            }

            if (filter != null) {
                builder = builder.filter(filter);
            }

            // startKey is ignored for duality-view and materialized-id collections. Otherwise
            // order 0 means an exact key match, and a positive or negative order starts an upward
            // or downward key range, with inclusive deciding whether startKey itself is returned.
            if ((startKey != null) && !(isCollectionDualvBasedOrMatColumn())) {
                if (order == 0) {
                    builder.key(startKey);
                } else {
                    builder.startKey(startKey, (order > 0), inclusive);
                }
            }

            if (!ascending) {
                ((OracleOperationBuilderImpl) builder).keyOrder(Boolean.FALSE);
            }

            // Duality-view and materialized-id collections get a projection keeping only _id
            // instead of headerOnly; the projection flags are the same as for a caller projection
            // below.
            if (skipContent) {
                // only the key is returned
                if (isCollectionDualvBasedOrMatColumn()) {
                    ((OracleOperationBuilderImpl) builder).project(jdb.createDocumentFromString("{\"_id\" : 1}"));
                } else {
                    builder.headerOnly();
                }
            } else if (projection != null) {
                ((OracleOperationBuilderImpl) builder).project(projection, true, true, false, false);
            }

            if (limit != UNLIMITED_ROWS) {
                builder.limit(num).orderByKey(false);
            }

            if (hint != null) {
                String hintVal = getOracleHint(hint);
                if (hintVal != null) {
                    builder.hint(hintVal);
                }
            }
            final OracleCursor jcurs = builder.getCursor();

            // With no cursor the query is finished, so a group switched by a $service hint is
            // reset now; with a cursor the group stays as the hint left it.
            if (jcurs == null) {
                setToDefaultConsumerGroup();
            }

            if (jcurs != null) {
                mcursor = new MongoCursor(manager.assignCursor(), collection, this, jcurs);
                // Rows are numbered from the skip position, so the first returned row carries
                // number skip.
                mcursor.setFirstRowNumber(skip);
                cursor_count++;
            }
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
        }
        return mcursor;
    }

    public MongoCursor createCursor(MongoContext ctx, String collName, PipelineStage stage) {
        // Creates an aggregation cursor for a pipeline stage without running a query here; it is
        // counted in cursor_count like find cursors.
        final MongoCursor mcursor = new MongoCursor(ctx.getSodaManager().assignCursor(), this, collName, stage);
        cursor_count++;
        return mcursor;
    }

    /**
     * Returns an explanation of the execution plan for this find query.
     * 
     * @return the plan
     */
    public String explainFind(OracleDocument filter, OracleDocument projection, long skip, int limit,
            boolean skipContent, String startKey, int order, boolean inclusive, boolean ascending, BsonValue hint)
            throws MongoSodaException {

        // Applies the same builder steps as findDocuments, except that startKey and skipContent
        // have no duality-view or materialized-id special cases, and returns the full plan as XML
        // instead of opening a cursor.
        String planText = null;

        if (jcol == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "find");
        }

        try {

            setBusy();

            OracleOperationBuilder builder = jcol.find();
            final int num = (limit == UNLIMITED_ROWS) ? Integer.MAX_VALUE : limit;

            if (skip > 0) {
                builder.skip(skip).orderByKey(false);
            }

            if (filter != null) {
                builder = builder.filter(filter);
            }

            if (startKey != null) {
                if (order == 0) {
                    builder.key(startKey);
                } else {
                    builder.startKey(startKey, (order > 0), inclusive);
                }
            }

            if (!ascending) {
                ((OracleOperationBuilderImpl) builder).keyOrder(Boolean.FALSE);
            }

            if (skipContent) {
                builder.headerOnly();
            } else if (projection != null) {
                ((OracleOperationBuilderImpl) builder).project(projection, true, true, false, false);
            }

            if (limit != UNLIMITED_ROWS) {
                builder.limit(num).orderByKey(false);
            }

            if (hint != null) {
                String hintVal = getOracleHint(hint);
                if (hintVal != null) {
                    builder.hint(hintVal);
                }
            }
            planText = ((OracleOperationBuilderImpl) builder).explainPlan("all", "xml");
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
            setToDefaultConsumerGroup();
        }
        return planText;
    }

    /**
     * Returns one document based on its key after locking for update
     */
    public OracleDocument lockDocument(String key) throws MongoSodaException {
        OracleDocument doc = null;
        // Auto-commit is turned off before reading so the row lock from lock() lasts until a later
        // commit or rollback; clearBusy(true) keeps pendingWrite set, so release rolls back if
        // nothing commits.
        checkWrite("lockDocument");

        if (jcol == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "lock");
        }

        if (key == null) {
            throw MongoSodaException.buildException(MongoMessage.RR_KEY_NOT_FOUND);
        }

        try {
            setBusy(true);

            disableAutoCommit();

            doc = jcol.find().key(key).lock().getOne();

        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy(true);
        }
        return doc;
    }

    boolean isCollectionBinary() throws MongoSodaException {
        if (jcol == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "BSON/OSON");
        }

        // True for collections with a binary content format or a JSON-type content column.
        final CollectionDescriptor desc = ((OracleCollectionImpl) jcol).getOptions();
        return desc.hasBinaryFormat() || desc.hasJsonType();
    }

    public boolean isCollectionJson() throws MongoSodaException {
        if (jcol == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "BSON/OSON");
        }

        final CollectionDescriptor desc = ((OracleCollectionImpl) jcol).getOptions();
        return desc.hasJsonType();
    }

    public boolean isCollectionDualvBasedOrMatColumn() throws MongoSodaException {
        if (jcol == null) {
            return false;
        }

        return (isCollectionDualityViewBased() || ((OracleCollectionImpl) jcol).getOptions().hasMaterializedEmbeddedID());
    }

    public boolean isCollectionDualityViewBased() throws MongoSodaException {
        if (jcol == null) {
            return false;
        }
        return ((OracleCollectionImpl) jcol).getOptions().isDualityView();
    }

    public boolean isCollectionJson23() throws MongoSodaException {
        // Any failure reading the strict mode becomes an internal error.
        if (jcol == null) {
            // no collection yet: decided by the database version
            return manager.getDbMajorVersion() >= 23;
        }

        try {
            return ((OracleCollectionImpl) jcol).getStrictMode();
        } catch (Exception e) {
            throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
        }
    }

    public boolean isDBVersionAbove23Free() {
        // True for version 23 with any minor except 2 and for any later major: 23.2 gives false,
        // 23.4 and 24.0 give true, 19.x gives false.
        int major = getDbMajorVersion();
        int minor = getDbMinorVersion();

        return (major > 23) || (major == 23 && minor != 2);
    }

    public boolean isDBVersionAbove23() {
        int major = getDbMajorVersion();

        return (major >= 23);
    }

    public boolean isDBVersion19() {
        int major = getDbMajorVersion();
        return (major == 19);
    }

    void disallowUnsupportedDualityViewOptions(boolean upsert, Map<String, BsonDocument> arrayFilters)
            throws MongoSodaException {
        // Only duality-view collections are restricted: upsert, or a non-empty arrayFilters map,
        // is rejected as an unsupported option.
        if (isCollectionDualityViewBased()) {
            if (upsert) {
                throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_OPTION, "upsert");
            }

            if (arrayFilters != null && arrayFilters.size() != 0) {
                throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_OPTION, "arrayFilters");
            }
        }
    }

    /**
     * Name of the table or view backing the collection; the hint builders quote it as the target
     * of INDEX and NO_INDEX hints.
     */
    public String getDbObjectName() throws MongoSodaException {
        if (jcol == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "BSON/OSON");
        }

        return jcol.admin().getDBObjectName();
    }

    public String getContentColumnName() throws MongoSodaException {
        if (jcol == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "BSON/OSON");
        }

        final CollectionDescriptor desc = ((OracleCollectionImpl) jcol).getOptions();

        return desc.getContentColumnName();
    }

    public String getKeyColumnName() throws MongoSodaException {
        if (jcol == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "BSON/OSON");
        }

        final CollectionDescriptor desc = ((OracleCollectionImpl) jcol).getOptions();

        return desc.getKeyColumnName();
    }

    public String getKeyColumnType() throws MongoSodaException {
        if (jcol == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "BSON/OSON");
        }

        final CollectionDescriptor desc = ((OracleCollectionImpl) jcol).getOptions();

        return desc.getKeyDataType();
    }

    public String getKeyAssignmentMethod() throws MongoSodaException {
        if (jcol == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "BSON/OSON");
        }

        final CollectionDescriptor desc = ((OracleCollectionImpl) jcol).getOptions();

        return desc.getKeyAssignmentMethod();
    }

    public boolean isCollectionExists() {
        return (jcol != null);
    }

    /**
     * Cursor returns locked documents
     */
    public MongoCursor lockDocuments(String soid, OracleDocument filter, OracleDocument projection, long skip,
            int limit, boolean skipContent, BsonValue hint) throws MongoSodaException {
        // Unlike findDocuments, skip and limit are applied on the opened cursor rather than in the
        // query, and a limit of 0 or -1 means unlimited. Auto-commit is turned off first so the
        // locks persist, and clearBusy(true) keeps the write pending.
        MongoCursor mcursor = null;

        checkWrite("lockDocuments");

        if (jcol == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "lock");
        }

        try {
            setBusy(true);
            disableAutoCommit();
            OracleOperationBuilder builder = jcol.find();

            if (soid != null) {
                builder.key(soid);
            }

            if (filter != null) {
                builder = builder.filter(filter);
            }

            if (hint != null) {
                String hintVal = getOracleHint(hint);
                if (hintVal != null) {
                    builder.hint(hintVal);
                }
            }

            if (skipContent) {
                builder.headerOnly();
            } else if (projection != null) {
                ((OracleOperationBuilderImpl) builder).project(projection, true, true, false, false);
            }

            final OracleCursor jcurs = builder.lock().getCursor();

            if (jcurs == null) {
                setToDefaultConsumerGroup();
            }

            if (jcurs != null) {
                final OracleCursorImpl sodaCursor = (OracleCursorImpl) jcurs;

                if (skip > 0) {
                    sodaCursor.skipRows(skip);
                }

                if (limit != 0 && limit != UNLIMITED_ROWS) {
                    sodaCursor.setLimit(limit);
                }

                mcursor = new MongoCursor(manager.assignCursor(), collection, this, jcurs);

                mcursor.setFirstRowNumber(skip);

                cursor_count++;
            }
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy(true);
        }
        return mcursor;
    }

    boolean closeCursor() {
        // Called when a cursor closes; returns true once no counted cursors remain. Further calls
        // take the count below zero and still return true.
        return (--cursor_count <= 0);
    }

    private void setGrantManager(String msg) throws MongoSodaException {
        // Creates one GrantManager on the current connection and reuses it afterwards; fails when
        // no connection is attached.
        if (conn == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_DATABASE, msg);
        }
        if (grantmgr == null) {
            grantmgr = new GrantManager(conn);
        }
    }

    public byte[] createUser(String username, String description) throws MongoSodaException {
        byte[] result = null;

        setGrantManager("createUser");
        try {
            setBusy(true);
            // Returns whatever the grant manager reports for the new user; the commit afterwards
            // has effect only outside a transaction.
            result = grantmgr.createUser(username, description);
        } catch (SQLException e) {
            if (log.isLoggable(Level.FINE)) {
                log.fine(e.getMessage());
            }
            throw new MongoSodaException(e);
        } finally {
            clearBusy();
        }

        doCommit();
        return result;
    }

    /**
     * Drops user form database
     * 
     * @param username
     *            user name
     * @return userid byte[] or null for failure
     * @throws MongoSodaException
     */
    public byte[] dropUser(String username) throws MongoSodaException {
        byte[] result = null;

        setGrantManager("dropUser");
        try {
            setBusy(true);
            result = grantmgr.dropUser(username);
        } catch (SQLException e) {
            throw sqlExceptionToMongoException(e);
        } finally {
            clearBusy();
        }

        doCommit();
        return result;
    }

    /**
     * Updates a credential of a user.
     * 
     * @param userid
     *            The id of the user
     * @param credType
     *            credential type
     * @param credString
     *            credential string
     */
    public void setCredential(byte[] userid, String credType, String credString) throws MongoSodaException {
        setGrantManager("updateUser");
        try {
            setBusy(true);
            // Failures are logged at WARNING by sqlExceptionToMongoException before being wrapped.
            grantmgr.setCredential(userid, credType, credString);
        } catch (SQLException e) {
            throw sqlExceptionToMongoException(e);
        } finally {
            clearBusy();
        }

        doCommit();
    }

    /**
     * Returns user id or null if user does not exist
     */
    public byte[] getUserID(String username) throws MongoSodaException {
        // Looks up the first credential type only to learn whether the user exists and to obtain
        // its id.
        MongoUser muser = getCredential(username, MongoUser.CRED_TYPES[0]);
        if (muser == null) {
            return null;
        }
        return muser.userid;
    }

    /**
     * Returns the user with its credential or null if user does not exist
     */
    public MongoUser getCredential(String username, String credType) throws MongoSodaException {
        // Without a connection the result is null instead of an error. A row whose user id is null
        // means no such user; otherwise the user is bound to this account's schema name and given
        // the credential string.
        MongoUser result = null;

        if (conn == null) {
            return null;
        }
        setGrantManager("getCredential");
        try {
            setBusy();

            Pair<String, byte[]> row = grantmgr.getCredential(username, credType);
            String cred = row.getFirst();
            byte[] userid = row.getSecond();
            if (userid != null) {
                String dbname = getSchemaName();
                result = new MongoUser(dbname, username, userid);
                result.setCredential(cred);
            }
        } catch (SQLException e) {
            throw sqlExceptionToMongoException(e);
        } finally {
            clearBusy();
        }

        return result;
    }

    private MongoSodaException sqlExceptionToMongoException(SQLException e) throws MongoSodaException {
        // Returns rather than throws, so callers can use it directly in a throw statement; the
        // message is logged at WARNING first.
        if (log.isLoggable(Level.WARNING)) {
            log.warning(e.getMessage());
        }
        return new MongoSodaException(e);
    }

    /**
     * Returns the roles granted to a user
     */
    public List<MongoRole> getRoles(byte[] userid) throws MongoSodaException {
        // Database names from the grant manager are replaced by their cached spelling, matching
        // the normalization done in the constructor.
        ArrayList<MongoRole> results = new ArrayList<MongoRole>();

        setGrantManager("getUsersInfo");

        try {
            setBusy();
            List<Pair<String, String>> lst = grantmgr.getRoles(userid);
            for (Pair<String, String> item : lst) {
                String dbName = item.getFirst();
                String roleName = item.getSecond();
                dbName = manager.nameFromCache(dbName);
                results.add(new MongoRole(dbName, roleName));
            }
        } catch (SQLException e) {
            throw sqlExceptionToMongoException(e);
        } finally {
            clearBusy();
        }

        return results;
    }

    /**
     * Returns the users of the current schema
     */
    public List<MongoUser> listUsers() throws MongoSodaException {
        // Users are reported under this handler's account name; a creation date that fails to
        // parse becomes -1 through dateStringToMillis.
        ArrayList<MongoUser> results = new ArrayList<MongoUser>();

        if (conn == null) {
            return Collections.emptyList();
        }
        setGrantManager("listUsers");
        try {
            setBusy();
            List<GrantManager.GrantUser> rows = grantmgr.listUsers();
            for (GrantManager.GrantUser row : rows) {
                String userName = row.userName;
                byte[] userId = row.userid;
                String createdOn = row.createdOn;
                String description = row.description;

                MongoUser muser = new MongoUser(account, userName, userId);
                muser.setDescription(description);
                if (createdOn != null) {
                    muser.setCreatedOn(dateStringToMillis(createdOn));
                }
                results.add(muser);
            }

        } catch (SQLException e) {
            throw sqlExceptionToMongoException(e);
        } finally {
            clearBusy();
        }

        return results;
    }

    /**
     * Grants roles to user.
     * 
     * @param userid
     *            the user id
     * @param roleNames
     *            list of definitions
     * @throws MongoSodaException
     */
    public void grantRoles(byte[] userid, List<String> roleNames) throws MongoSodaException {
        // Null or empty role lists return before any connection check or database call.
        if (roleNames == null) {
            return;
        }

        int count = roleNames.size();
        if (count == 0) {
            return;
        }

        setGrantManager("grantRoles");
        try {
            setBusy(true);
            grantmgr.grantRoles(userid, roleNames);
        } catch (SQLException e) {
            throw sqlExceptionToMongoException(e);
        } finally {
            clearBusy();
        }

        doCommit();
    }

    /**
     * Revokes roles from user.
     * 
     * @param userid
     *            the user id
     * @param roleNames
     *            list of definitions
     * @throws MongoSodaException
     */
    public void revokeRoles(byte[] userid, List<String> roleNames) throws MongoSodaException {
        if (roleNames == null) {
            return;
        }

        int count = roleNames.size();
        if (count == 0) {
            return;
        }

        setGrantManager("revokeRoles");
        try {
            setBusy(true);
            grantmgr.revokeRoles(userid, roleNames);
        } catch (SQLException e) {
            throw sqlExceptionToMongoException(e);
        } finally {
            clearBusy();
        }

        doCommit();
    }

    /**
     * Deletes all users
     * 
     * @throws MongoSodaException
     */
    public void dropAllUsers() throws MongoSodaException {
        // Without a connection there is nothing to drop, so the call returns quietly.
        if (conn == null) {
            return;
        }
        setGrantManager("dropAllUsers");

        try {
            setBusy(true);
            grantmgr.dropAllUsers();
        } catch (SQLException e) {
            throw sqlExceptionToMongoException(e);
        } finally {
            clearBusy();
        }

        doCommit();
    }

    /**
     * Creates Mongo compatible schema
     * 
     * @param schemaName
     *            schema/user name
     * @return success/false if schema/user already exist
     * @throws MongoSodaException
     */
    boolean createSchema(String schemaName) throws MongoSodaException {

        // Returns the grant manager's answer, false when the schema or user already exists, after
        // the usual commit step.
        boolean result = false;

        setGrantManager("createSchema");
        try {
            setBusy(true);
            result = grantmgr.createSchema(schemaName);
        } catch (SQLException e) {
            throw sqlExceptionToMongoException(e);
        } finally {
            clearBusy();
        }

        doCommit();
        return result;
    }

    /**
     * Drops a Mongo compatible schema
     * 
     * @param schemaName
     *            schema/user name
     * @return true in case of success and false if schema/user does not exist
     * @throws MongoSodaException
     */
    boolean dropSchema(String schemaName) throws MongoSodaException {
        boolean result = false;

        setGrantManager("dropSchema");
        try {
            setBusy(true);
            result = grantmgr.dropSchema(schemaName);
        } catch (SQLException e) {
            throw sqlExceptionToMongoException(e);
        } finally {
            clearBusy();
        }

        doCommit();
        return result;
    }

    void closeIfUnmanaged() {
        // Only an unmanaged handler closes itself; a managed one is left for its manager.
        if (manager == null) {
            close();
        }
    }

    void release() {
        // The transaction flag is cleared first so doRollback is not skipped; then writes still
        // pending, from an unfinished transaction or held locks, are rolled back. Failures are
        // only logged.
        inTransaction = false;
        if (pendingWrite) {
            try {
                doRollback();
            } catch (MongoSodaException e) {
                log.warning(e.getMessage());
            }
        }
    }

    public void setToDefaultConsumerGroup() {
        // Acts only on cloud services and only when a hint moved the session off LOW; a failed
        // switch back marks the connection invalid.
        if (autonomousType != null && consumerGroup != ConsumerGroup.LOW) {
            executeSwitchService(ConsumerGroup.LOW, true);
        }
    }

    boolean close() {
        // Order matters: pending work is rolled back, the transcoder is detached and the manager
        // dropped; then, if cursors remain, false is returned with the connection kept. Otherwise
        // the original auto-commit is restored and the connection closed, and conn is nulled even
        // when that fails.
        release();

        if (manager != null) {
            try {
                final DocumentCodec<BsonDocument> cvt = getTranscoder();
                if (cvt != null) {
                    cvt.detachFactory();
                }
            } catch (MongoSodaException e) {
                log.fine(e.getMessage());
            }
            manager = null;
        }

        // the connection stays open while cursors are still pending
        if (cursor_count > 0) {
            return false;
        }

        if (conn != null) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest("Connection #" + System.identityHashCode(conn) + " closed");
            }
            try {
                conn.setAutoCommit(autoCommit);
                conn.close();
            } catch (SQLException e) {
                log.warning(e.getMessage());
            } finally {
                conn = null;
            }
        }

        return true;
    }

    /**
     * Built lazily by getCollectionHelper for the current collection and reset by setCollection.
     */
    private SodaCollectionHelper collHelper = null;
    /**
     * Driver class whose private sessionProperties field getAuthDbId reads.
     */
    private static Class<?> ORACLE_CONNECTION;

    /* Metadata variants are derived from the metadata.json resource */
    static {
        // Loads metadata.json from the class path; an I/O failure fails class initialization with
        // IllegalStateException.
        try (final InputStream metaData = MongoSodaHandler.class.getClassLoader()
                .getResourceAsStream("oracle/ml/metadata.json")) {
            final OracleJsonFactory jsonFactory = new OracleJsonFactory();
            OracleJsonObject obj = jsonFactory.createJsonTextValue(metaData).asJsonObject();
            // METADATA is captured before the rename below changes obj, so it keeps the resource's
            // content column name.
            METADATA = obj.toString();

            // variant with the content column named JSON_DOCUMENT
            obj.get("contentColumn").asJsonObject().put("name", "JSON_DOCUMENT");
            METADATA_JSON_DOCUMENT = obj.toString();

            // VARCHAR2 key, OSON content stored in a BLOB
            obj = jsonFactory.createJsonTextValue(new StringReader(METADATA)).asJsonObject();
            // Each variant reparses METADATA's text, so the change made for one variant does not
            // carry into the next.
            OracleJsonObject keyColumn = obj.get("keyColumn").asJsonObject();
            keyColumn.put("sqlType", "VARCHAR2");
            OracleJsonObject contentColumn = obj.get("contentColumn").asJsonObject();
            contentColumn.put("sqlType", "BLOB");
            contentColumn.put("jsonFormat", "OSON");
            METADATA_19C = obj.toString();

            // VARCHAR2 key
            obj = jsonFactory.createJsonTextValue(new StringReader(METADATA)).asJsonObject();
            keyColumn = obj.get("keyColumn").asJsonObject();
            keyColumn.put("sqlType", "VARCHAR2");
            METADATA_21C = obj.toString();

            // RAW key
            obj = jsonFactory.createJsonTextValue(new StringReader(METADATA)).asJsonObject();
            keyColumn = obj.get("keyColumn").asJsonObject();
            keyColumn.put("sqlType", "RAW");
            METADATA_23C = obj.toString();

            // set default column names
            DEFAULT_KEY_COLUMN = obj.get("keyColumn").asJsonObject().getString("name");
            DEFAULT_CONTENT_COLUMN = obj.get("contentColumn").asJsonObject().getString("name");
            DEFAULT_VERSION_COLUMN = obj.get("versionColumn").asJsonObject().getString("name");
            DEFAULT_MODIFIED_COLUMN = obj.get("lastModifiedColumn").asJsonObject().getString("name");
            DEFAULT_CREATED_COLUMN = obj.get("creationTimeColumn").asJsonObject().getString("name");
        } catch (IOException e) {
            throw new IllegalStateException("metadata.json not found", e);
        }

        try {
            // Failure to load the driver class fails class initialization, since getAuthDbId
            // cannot work without it.
            ORACLE_CONNECTION = Class.forName("oracle.jdbc.driver.PhysicalConnection");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public SodaCollectionHelper getCollectionHelper() throws MongoSodaException {
        // Built once per collection from its metadata document: the schema name, the backing
        // object (tableName marks a table; otherwise dualityViewName or viewName, leaving the name
        // null when the value is not a string), and the key and content column names.
        if (colladmin == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "getStatistics");
        }

        if (collHelper == null) {
            collHelper = new SodaCollectionHelper(collection, conn);

            try {
                final OracleDocument descDoc = colladmin.getMetadata();
                final String descText = descDoc.getContentAsString();
                final BsonDocument bdoc = convertJsonToBson(descText);
                final String dbSchema = bdoc.getString("schemaName").getValue();
                String dbObjectName = null;

                BsonValue tableName = bdoc.get("tableName");
                if (tableName != null && tableName.isString()) {
                    dbObjectName = tableName.asString().getValue();
                    collHelper.setIsTable(true);
                } else {
                    if (bdoc.containsKey("dualityViewName")) {
                        BsonValue dualityViewName = bdoc.get("dualityViewName");
                        if (dualityViewName != null && dualityViewName.isString()) {
                            dbObjectName = dualityViewName.asString().getValue();
                        }
                    } else {
                        BsonValue viewName = bdoc.get("viewName");
                        if (viewName != null && viewName.isString()) {
                            dbObjectName = viewName.asString().getValue();
                        }
                    }
                }

                final BsonDocument keyColumn = bdoc.getDocument("keyColumn");
                final String keyColumnName = keyColumn.getString("name").getValue();
                final BsonDocument dataColumn = bdoc.getDocument("contentColumn");
                final String contentColumnName = dataColumn.getString("name").getValue();
                final String contentDataType = dataColumn.getString("sqlType").getValue();

                collHelper.setSchemaName(dbSchema);
                collHelper.setTableName(dbObjectName);
                collHelper.setKeyColumnName(keyColumnName);
                collHelper.setContentColumnName(contentColumnName);
                // Flags come from the content SQL type text: BLOB gives (true, true, false), NCLOB
                // gives (false, true, true), VARCHAR2 gives (true, false, false).
                collHelper.setContentColumnType(!contentDataType.contains("CLOB"), contentDataType.contains("LOB"),
                        contentDataType.startsWith("N"));
            } catch (OracleException e) {
                throwMongoException(e);
            } catch (BsonInvalidOperationException e) {
                throw new MongoSodaException(e);
            }
        }
        return collHelper;
    }

    private BsonDocument convertJsonToBson(String jsonText) throws MongoSodaException {
        // Parses JSON text into a BsonDocument with the manager's JSON factory provider, so a
        // handler without a manager cannot use it.
        return BsonEncoder.toRawBsonDocument(jsonText, manager.getJsonFactoryProvider());
    }

    /**
     * Set the timeouts for using collections.
     * 
     * @param maxCacheTimeout
     *            in milliseconds, a negative value (default) for no cache.
     */
    void setCacheTimeout(long maxCacheTimeout) {
        this.maxCacheTimeout = maxCacheTimeout;
    }

    private boolean isDocOson(OracleDocument doc) {
        // Documents not created by this library's implementation class count as not binary.
        if (!(doc instanceof OracleDocumentImpl)) {
            return false;
        }
        return ((OracleDocumentImpl) doc).isBinary();
    }

    /**
     * 
     * @param hint
     *            the BsonValue for the hint
     * @return A hint as SQL string. return "" when no hint needed, and null when the hint type is not supported.
     */
    public String getOracleHint(BsonValue hint) throws MongoSodaException {
        // A string names an index and a document carries $native, $natural, $service or an index
        // key spec; any other BSON type gives null, which callers treat as no hint.
        if (hint == null) {
            return null;
        }

        switch (hint.getBsonType()) {
        case STRING: {
            final String indexName = hint.asString().getValue();
            return generateIndexHint(indexName);
        }
        case DOCUMENT: {
            final BsonDocument doc = hint.asDocument();
            return generateDocumentHint(doc);
        }
        default:
            break;
        }

        return null;
    }

    private void executeSwitchService(ConsumerGroup service, boolean isClosing) {
        // Calls CS_SESSION.SWITCH_SERVICE with the group name, and consumerGroup changes only
        // after the call succeeds. When the failing switch is the return to the default group, the
        // pooled connection is marked invalid so the pool does not reuse it in the wrong group;
        // other failures are only logged.
        try (CallableStatement stmt = conn.prepareCall("BEGIN\n" + " CS_SESSION.SWITCH_SERVICE(?);\n" + " END;")) {
            stmt.setString(1, service.getServiceString());
            stmt.execute();
            consumerGroup = service;
            stmt.close();
        } catch (SQLException e) {

            if (isClosing) {
                try {
                    final ValidConnection vc = (ValidConnection) conn;
                    vc.setInvalid();
                } catch (SQLException e1) {
                    if (log.isLoggable(Level.FINE)) {
                        log.fine(MongoServer.renderException(e1));
                    }
                }
            }

            if (log.isLoggable(Level.FINE)) {
                log.fine(MongoServer.renderException(e));
            }
        }
    }

    private void checkConsumerGroupHint(BsonDocument doc) throws MongoSodaException {
        // A $service entry is accepted only on cloud services; its string value, upper-cased, must
        // name one of the five groups, so high switches to HIGH. A non-string value leaves value
        // null and is reported as unsupported.
        if ((doc != null) && doc.containsKey("$service")) {
            final MongoSodaManager.CloudServiceType autonomousType = manager.getAutonomousType();
            String value = null;
            final BsonValue service = doc.get("$service");

            if (autonomousType == null) {
                throw MongoSodaException.buildException(MongoMessage.RR_INVALID_HINT_IN_DB, "$service");
            }

            // for now use only service property
            if (service.getBsonType() == BsonType.STRING) {
                value = service.asString().getValue().toUpperCase();
            }

            switch (value == null ? "" : value) {
            case "HIGH":
            case "LOW":
            case "MEDIUM":
            case "TP":
            case "TPURGENT":
                executeSwitchService(ConsumerGroup.valueOf(value), false);
                break;

            default:
                throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_GROUP, value);
            }
        }
    }

    static String prependCollectionName(String collectionName, String indexName) {
        // Example: collection orders and index idx give $ora:orders.idx, the form
        // generateIndexHint tries first.
        return "$ora:" + collectionName + "." + indexName;
    }

    /**
     * If index name belongs to current collection an index simple name is returned
     */
    static String removeCollectionName(String collectionName, String indexName) {
        // Strips the prefix only when it names this collection: for orders, $ora:orders.idx gives
        // idx, while $ora:other.idx and idx come back unchanged.
        if (collectionName != null) {
            String prefix = "$ora:" + collectionName + ".";
            if (indexName.startsWith(prefix)) {
                return indexName.substring(prefix.length());
            }
        }
        return indexName;
    }

    /**
     * Generates index name from index spec
     * 
     * @param spec
     *            user input
     * @return the generated index name
     * @throws MongoSodaException
     *             if a spec value is not a number
     */
    static String indexNameFromSpec(BsonDocument spec) throws MongoSodaException {
        // Joins each key with its numeric value using underscores, in the spec's key order: {a: 1,
        // b: -1} gives a_1_b_-1. Fractional values are truncated by longValue, and a non-number
        // value is rejected.
        StringBuffer buf = new StringBuffer();
        Set<String> keys = spec.keySet();

        int size = keys.size();
        int i = 0;

        for (String key : keys) {
            i++;
            buf.append(key);
            buf.append("_");
            BsonValue bVal = spec.get(key);
            if (!bVal.isNumber()) {
                throw MongoSodaException.buildException(MongoMessage.RR_WRONG_IDX_SPEC_VALUE);
            }
            buf.append(bVal.asNumber().longValue());
            if (i < size) {
                buf.append("_");
            }
        }
        return buf.toString();
    }

    private boolean isDollarFirstCharKey(BsonDocument doc) {
        // True as soon as any key starts with $, which marks the document as an operator hint
        // rather than an index spec.
        Set<String> keySet = doc.keySet();

        for (String key : keySet) {
            if (key.startsWith("$")) {
                return true;
            }
        }
        return false;
    }

    private String generateDocumentHint(BsonDocument doc) throws MongoSodaException {
        // A $service entry is applied first as a side effect. Then $native yields its string as
        // raw hint text (a non-string yields the empty string), $natural forbids index use on the
        // backing object, and a document without $-prefixed keys is treated as an index spec;
        // anything else yields the empty string.
        checkConsumerGroupHint(doc);
        if (doc.containsKey(HINT_OP_SQL)) {
            final BsonValue val = doc.get(HINT_OP_SQL);
            if (val.getBsonType() == BsonType.STRING) {
                return val.asString().getValue();
            }
        } else if (doc.containsKey(HINT_OP_NATURAL)) {
            final StringBuilder builder = new StringBuilder();
            builder.append("NO_INDEX(");
            appendIdentifier(builder, getDbObjectName());
            builder.append(")");
            return builder.toString();
        } else if (!isDollarFirstCharKey(doc)) {
            return generateIndexHint(indexNameFromSpec(doc));
        }
        return "";
    }

    /**
     * @param indexName
     *            the index name
     * @return The Oracle SQL Hint.
     * @throws MongoSodaException
     *             if fail to build the statement.
     */
    private String generateIndexHint(String indexName) throws MongoSodaException {
        // With a current collection two INDEX hints are emitted, first for the collection-prefixed
        // name and then for the plain name: collection c, index i and backing object C give '
        // INDEX("C" "$ora:c.i") INDEX("C" "i") '. A null or empty name gives 'INDEX("C")', and a
        // blank one ' INDEX("C") '.
        final StringBuilder builder = new StringBuilder();

        if (indexName == null || indexName.isEmpty()) {
            builder.append("INDEX(");
            appendIdentifier(builder, getDbObjectName());
            builder.append(")");
            return builder.toString();
        }

        indexName = indexName.trim();

        if (!indexName.isEmpty()) {

            if (collection != null) {
                builder.append(" INDEX(");
                appendIdentifier(builder, getDbObjectName());
                builder.append(" ");
                appendIdentifier(builder, prependCollectionName(collection, indexName));
                builder.append(")");
            }

            builder.append(" INDEX(");
            appendIdentifier(builder, getDbObjectName());
            builder.append(" ");
            appendIdentifier(builder, indexName);
            builder.append(") ");
        } else {
            builder.append(" INDEX(");
            appendIdentifier(builder, getDbObjectName());
            builder.append(") ");
        }

        return builder.toString();
    }

    private void appendIdentifier(StringBuilder builder, String value) throws MongoSodaException {
        // Wraps value in double quotes and doubles any embedded quote, as SQL quoted identifiers
        // require: a"b becomes "a""b".
        builder.append('"').append(value.replace("\"", "\"\"")).append('"');
    }

    // cancel query
    public OracleDatabase getDatabase() {
        return jdb;
    }

    static boolean cancelOperation(OracleDatabase db) {
        // Cancels whatever the given database wrapper is running; returns false only for null. The
        // cast requires the OracleDatabaseImpl kind of wrapper that setDatabase creates.
        if (db == null) {
            return false;
        }
        final OracleDatabaseImpl jdb = (OracleDatabaseImpl) db;
        jdb.cancelOperation();
        return true;
    }

}
