/*
 * Acts as one session's link between Mongo commands and SODA database access. It keeps database
 * handlers keyed by name, tracks the session's current MongoTransaction, and sends cursor storage,
 * lookup and closing either to that transaction or to the shared MongoServer. Because getHandler,
 * getCursor, storeCursor and closeCursor check the transaction field first, setTransaction decides
 * for each command whether they work on the transaction's own handler and cursors or on the
 * shared, non-transactional ones. releaseHandlers, also reached through close, empties the handler
 * map at session end.
 */
package oracle.ml;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.MetricsCollector;
import oracle.json.util.ByteArray;
import oracle.soda.OracleDatabase;
import oracle.sql.json.OracleJsonFactory;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * The MongoSodaManager class is the layer
 * between the Mongo interpreter and a SODA/PORTABLE JDBC connection.
 */


public class MongoSodaManager {

  public final static long NO_CURSOR = -1;

  static final Logger log = Logger.getLogger(MongoSodaManager.class.getName());

  /**
   * Handlers created by getHandler are keyed by lowercased database name, while registerHandler
   * keys them by account name, so one handler can appear under both keys.
   */
  private final HashMap<String, MongoSodaHandler> handlers =
    new HashMap<String, MongoSodaHandler>();
  private final MongoConfiguration conf;
  private final MongoSharedServices shared;
  private final MongoServer global;
  private final MetricsCollector metrics;
  private final JsonFactoryProvider jProvider;
  private final OracleJsonFactory jFactory;
  private final DocumentCodecFactory transcoderFactory;
  private String dbid;
  /**
   * Until setDatabaseInfo or the setters run, both version fields read as Integer.MAX_VALUE.
   */
  private int dbMajorVersion = Integer.MAX_VALUE;
  private int dbMinorVersion = Integer.MAX_VALUE;
  private int compatible = 0;
  
  public enum CloudServiceType {JDCS, OLTP, DWCS, PAAS};
  private CloudServiceType autonomousType = null;
  private DocumentCodec transcoder = null;
  private Connection conn = null;
  /**
   * Holds the transaction for the command being processed; it is null for non-transactional
   * commands, and setTransaction or getTransaction overwrite it on every transactional lookup.
   */
  private MongoTransaction transaction = null;
  private MongoContext ctx;
 
  public MongoSodaManager(MongoSharedServices shared, MongoServer global,
                          MetricsCollector metrics, 
                          JsonFactoryProvider jProvider, 
                          OracleJsonFactory jFactory,
                          DocumentCodecFactory transcoderFactory,
                          MongoContext ctx) {
    this.shared = shared;
    this.global = global;
    this.metrics = metrics;
    this.jProvider = jProvider;
    this.jFactory = jFactory;
    this.transcoderFactory = transcoderFactory;
    conf = shared.getMongoConfiguration();
    dbid = null;
    this.ctx = ctx;
  }
  
  public MongoContext getContext() {
    return this.ctx;
  }

  public String getDbid() {
    return dbid;
  }

  /**
   * version must have at least two entries, major at index 0 and minor at index 1; a shorter array
   * throws ArrayIndexOutOfBoundsException.
   */
  public void setDatabaseInfo(String dbid, int[] version,
                              CloudServiceType autonomousType,
                              int compatible) {
    this.dbid = dbid;
    this.dbMajorVersion = version[0];
    this.dbMinorVersion = version[1];
    this.autonomousType = autonomousType;
    this.compatible = compatible;
  }

  public CloudServiceType getAutonomousType() {
    return autonomousType;
  }
  
  int getCompatible() {
    return compatible;
  }
  

  public int getDbMajorVersion() {
    return dbMajorVersion;
  }

  public int getDbMinorVersion() {
    return dbMinorVersion;
  }


  public void setDbMajorVersion(int version) {
    this.dbMajorVersion = version;
  }

  public void setDbMinorVersion(int version) {
    this.dbMinorVersion = version;
  }

  public void setConnection(Connection conn) {
    this.conn = conn;
  }
  
  /**
   * Returns the raw bytes of lsid.id. A missing lsid becomes a transaction error, and a wrong type
   * or a missing id raises BsonInvalidOperationException, which is wrapped in MongoSodaException.
   */
  byte[] getLsid(BsonDocument msg) throws MongoSodaException {
    try {
      if (!msg.containsKey("lsid"))
        throw MongoSodaException.buildException(
                MongoMessage.RR_TRANSACTION_ERROR, "No session for transaction");
      BsonDocument lsid = msg.getDocument("lsid");  //Note: throws exception
      return lsid.getBinary("id").getData();
    } 
    catch (BsonInvalidOperationException e) {
        throw new MongoSodaException(e);
    }
  }
  
  /**
   * Returns true only when the command runs inside a transaction; a new transaction is created
   * only when startTransaction is true. "autoCommit" is checked before "autocommit", so if both
   * are present the first one wins.
   */
  public boolean setTransaction(BsonDocument cmd, String db, MongoContext ctx) 
      throws MongoSodaException {
    BsonValue txn = cmd.get("txnNumber");
    boolean isTxnCmd = false;
    if (cmd.containsKey("autoCommit"))
      isTxnCmd = !cmd.getBoolean("autoCommit").getValue();
    else if (cmd.containsKey("autocommit"))
      isTxnCmd = !cmd.getBoolean("autocommit").getValue();

    // Cases: with neither txnNumber nor autocommit false, the transaction is cleared and false is
    // returned; with a txnNumber but no autocommit false, error code 20 is raised; with autocommit
    // false but no txnNumber, false is returned.
    if (!isTxnCmd || txn == null) {
      if (txn != null)
         throw new MongoSodaException("Transaction numbers " 
                 + txn.asInt64().longValue(), 
                   20);
     
      transaction = null;
      return false;         // non-transactional command
    }
    // asInt64 needs a BSON int64; an int32 txnNumber throws BsonInvalidOperationException, which
    // is not wrapped here.
    long txnNumber = txn.asInt64().getValue();
    byte[] lsId = getLsid(cmd);
    // The hex form of the session id is the key under which MongoServer stores the transaction.
    String key = ByteArray.rawToHex(lsId);
    MongoAccessLog.RequestLog writer = ctx.getRequestLog();
    if (writer != null) {
      writer.write("lsId", key);
      writer.write("txnNumber", txnNumber);
    }
    boolean start = false;
    if (cmd.containsKey("startTransaction")) 
      start = cmd.get("startTransaction").asBoolean().getValue();
  
    // getTransaction throws if this session still has a valid transaction with a different number.
    transaction = getTransaction(lsId, txnNumber);
    if (transaction == null) {
      if (!start) 
        throw MongoSodaException.buildException(
                   MongoMessage.RR_TRANSACTION_ERROR, 
                   "Transaction " + txnNumber + " not found");
      transaction = new MongoTransaction(lsId, txnNumber, 
                                          conf.getTxnTimeout());
      // The handler is owned by the transaction and reached through getHandler; it is never put in
      // the handlers map.
      MongoSodaHandler handler = new MongoSodaHandler(shared, metrics, this, db);
      handler.setDatabase((Connection) null);
      handler.startTransaction();
      transaction.setHandler(handler);
      global.putTransaction(transaction);
    }
    // A transaction past its deadline is rolled back and dropped from the server before the error
    // is raised, so a later startTransaction on the same session can begin again.
    if (!transaction.isTxnValid()) {
      transaction.endTransaction(false);
      transaction = null;
      global.removeTransaction(key);
      throw MongoSodaException.buildException(
               MongoMessage.RR_TRANSACTION_ERROR,
               "Transaction " + txnNumber + " has expired");
    }
    // The database must map to the same schema as the transaction's handler account. Otherwise
    // only commitTransaction and abortTransaction are let through below.
    if (getSchemaName(transaction.getHandler().getAccountName()).equals
        (getSchemaName(db))) {
      return true;
    }
    String cmdName = cmd.getFirstKey();
    if (cmdName.equals("commitTransaction") || 
      cmdName.equals("abortTransaction")) {
          return true;
    }
    throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR, 
            "Transaction Transaction crosss different databases not supported");
  
  }
  
  /**
   * commit is unboxed, so it must not be null. A missing transaction is an error for a commit, but
   * an abort simply returns.
   */
  public void endTransaction(BsonDocument cmd, Boolean commit) 
      throws MongoSodaException {
    BsonValue txn = cmd.get("txnNumber");
    long txnNumber = txn.asInt64().getValue();
    byte[] lsId = getLsid(cmd);
    String sessionId = ByteArray.rawToHex(lsId);
  
    transaction = getTransaction(lsId, txnNumber);
    if (transaction==null) {
      if (commit)
        throw MongoSodaException.buildException(
                MongoMessage.RR_TRANSACTION_ERROR,
                "Transaction Transaction not found " + txnNumber);
      return;
    }

    transaction.endTransaction(commit);
    transaction = null;
    global.removeTransaction(sessionId);
  }
  
  /**
   * Reuses the cached transaction when its session key matches and asks the server otherwise.
   * Example: the session holds txn 3 and txn 4 is requested; if txn 3 is still valid this throws,
   * and if it has expired it is removed and null is returned, so setTransaction can start txn 4.
   */
  public MongoTransaction getTransaction(byte[] lsid, long txn) 
      throws MongoSodaException {
    String key = ByteArray.rawToHex(lsid);
    if (transaction==null || !transaction.getSessionKey().equals(key))
      transaction = global.getTransaction(key);
    if (transaction!=null && transaction.getTxnNumber()!=txn) {
      if (transaction.isTxnValid()) {
        throw MongoSodaException.buildException(
                MongoMessage.RR_TRANSACTION_ERROR,
                "Session's transaction number does not match");
      }
      else {
        transaction = null;
        global.removeTransaction(key);
      }
    }
    return transaction;
  }
  
  boolean isInTransaction() {
    return transaction!=null;
  }
  
  public OracleJsonFactory getJsonFactory() {
    return jFactory;
  }

  /**
   * Inside a transaction, the transaction's handler is returned whatever dbname is given.
   * Otherwise the lowercased name is looked up, and on a miss a handler is created on the session
   * connection, with a cache timeout only when the configured value is positive.
   */
  public MongoSodaHandler getHandler(String dbname) 
      throws MongoSodaException {
    if (dbname == null) {
        return null;  // no database given
    }
    if (transaction != null)
      return transaction.getHandler();
    dbname = dbname.toLowerCase();
    MongoSodaHandler handler = handlers.get(dbname);
    if (handler != null) {
      return handler;
    }
    handler = new MongoSodaHandler(shared, metrics, this, dbname);
    handler.setDatabase(conn);
    long maxCacheTimeout = conf.getCacheTimeout();
    if (maxCacheTimeout > 0) {
        handler.setCacheTimeout(maxCacheTimeout);
    }
    handlers.put(dbname, handler);
    return handler;
  }

  /**
   * Null-safe. It files the cursor's handler under its account name and attaches this manager to
   * it, so cursors taken from the shared server work through this session; it returns the cursor
   * so calls can be chained.
   */
  private MongoCursor registerHandler(MongoCursor cursor){
    if (cursor != null) {
      MongoSodaHandler handler = cursor.getSodaHandler();
      if (handler != null) {
        String account = handler.getAccountName();
        if (account != null) {
          handlers.put(account, handler);
        }
        handler.attachManager(this);
      }
    }
    return cursor;
  }
  
  public boolean inTxn(){
	  return transaction != null;
  }
  
  /**
   * Transaction cursors are looked up only in the transaction; shared cursors also get their
   * handler registered here.
   */
  public MongoCursor getCursor(long cursornum) {
    if (transaction != null)
      return transaction.getCursor(cursornum);
    return registerHandler(global.getCursor(cursornum));
  }

  /*
   * Close and free cursor
   */
  public void closeCursor(MongoCursor cursor) {
    // Closes the cursor even when no list held its number.
    removeCursorFromGlobalList(cursor.getNumber());
    closeCursorInternal(cursor);
  }

  /**
   * Returns false, and closes nothing, when neither list knows this number.
   */
  public boolean closeCursor(long cursornum) {
    MongoCursor cursor = null;
    cursor = removeCursorFromGlobalList(cursornum);
    if (cursor == null)
      return false;
    closeCursorInternal(cursor);
    return true;
  }

  private MongoCursor removeCursorFromGlobalList(long cursornum) {
	if (inTxn())
	  return transaction.removeCursor(cursornum);
	return global.removeCursor(cursornum);
  }
  
  /**
   * Outside a transaction, the handler is registered first so it is attached to this manager
   * before closing. An IOException is only logged, not rethrown.
   */
  private void closeCursorInternal(MongoCursor cursor) {
    if (!inTxn())
      registerHandler(cursor);
    try {
      if (inTxn())
        cursor.txnClose();
      else
        cursor.close();
    } catch (IOException e) {
        log.warning(e.getMessage());
    }
  }

  /**
   * Numbers always come from the shared server, even inside a transaction.
   */
  public long assignCursor() {
    return global.assignCursor();
  }

  /**
   * A transaction cursor goes only into the transaction's map; a shared cursor is locked with
   * getLock(-1) before it is published to the server.
   */
  public void storeCursor(MongoCursor cursor) {
	if (transaction != null) {
	  transaction.putCursor(cursor);
	  return;
	}  
    cursor.getLock(-1);
    this.global.putCursor(cursor);
    registerHandler(cursor);
  }

  public JsonFactoryProvider getJsonFactoryProvider() {
    return jProvider;
  }

  /**
   * Created once, on first use; this stays null when there is no factory.
   */
  public DocumentCodec getTranscoder() {
    if ((transcoder==null) && (transcoderFactory != null))
      transcoder = transcoderFactory.getCodec();
    return transcoder;
  }
  
  public String getSchemaName(String dbname) {
    return global.schemaFromDb(dbname);
  }

  /**
   * List all databases available.
   *
   * @return cursor to result
   * @throws MongoSodaException
   */
  public MongoCursor listDatabases(MongoContext ctx) throws MongoSodaException {
    // Example: if the server returns ["app"], the cursor holds {name:"app"} and then
    // {name:"admin"}. An empty list gives an empty cursor with no admin entry.
    List<String> results = global.getDatabaseNames(shared, ctx.getRequestLog());
    long cursorNumber = assignCursor();
    int num = results.size();
    MongoCursor cursor;
    if (num == 0) {
      cursor = new MongoCursor(cursorNumber);
    } else {
      boolean hasAdmin = false;
      boolean hasConfig = false;
      ArrayList<BsonDocument> bdocs = new ArrayList<BsonDocument>(num);
      for (String str : results) {
        if (str.equals("admin")) {
          hasAdmin = true;
        }
        if (str.equals("config")) {
          hasConfig = true;
        }
        BsonDocument doc = new BsonDocument();
        doc.put("name", ctx.stringToBson(str));
        bdocs.add(doc);
      }
      if (!hasAdmin) {
        BsonDocument doc = new BsonDocument();
        doc.put("name", ctx.stringToBson("admin"));
        bdocs.add(doc);
      }
     
      cursor = new MongoCursor(cursorNumber, bdocs);
    }
    cursor.setSystemCollectionName("admin.system.databases");
    // The cursor is stored before it is returned, so a client can page through it with later
    // requests.
    storeCursor(cursor);
    return cursor;
  }

  /**
   * Release database handlers for this session.
   */
  public void releaseHandlers() {
    // Handlers bound to a different connection from the session's are closed, and those sharing it
    // are only released; the map is then emptied.
    for (MongoSodaHandler handler : handlers.values()) {
      if (!handler.usesConnection(conn)) {
          handler.close();
      }
      else
          handler.release();
    }
    handlers.clear();
  }
  
  /**
   * Session-level layer over the server-wide name cache held by MongoServer.
   */
  private final HashMap<String, String> nameCache 
    = new HashMap<String, String>();


  /*
   * Cache representative of a name.
   */
  String nameFromCache(String name) { 
    if (name == null) {
      return name;
    }
    String oldName = nameCache.get(name);
    // On a miss, the server-wide result is stored as both key and value.
    if (oldName == null) {
      oldName = global.nameFromCache(name);
      nameCache.put(oldName, oldName);
    }
    return oldName;
  }

  /**
   * End the session and release resources.
   */
  public void close() {
    releaseHandlers();
  }

  /**
   * volatile, so a cancelOperation call on another thread reads the latest value.
   */
  private volatile OracleDatabase busyDatabase = null;

  void setBusyDatabase(OracleDatabase db){
    this.busyDatabase = db;
  }

  synchronized boolean cancelOperation() {
    // The field is read once, so the same database is passed even if it is reset at the same
    // moment.
    OracleDatabase db = busyDatabase;
    return MongoSodaHandler.cancelOperation(db);
  }
}
