/*
 * Builds a connection manager for each host from a map of externally supplied services. The
 * "supplier", "enumerator" and "authenticator" entries each map a host to that host's service, and
 * a manager exists only when all three yield a value. Each ExternalConnectionManager lazily caches
 * the host's DatabaseFunctions and ConnectionSettings. A RuntimeException from a service clears
 * the function cache and retries once, except where noted. Failures become MongoSodaException, and
 * stack traces go to the request log at a throttled rate. Settings from the "settings" entry are
 * re-read once their REFRESH interval has passed.
 */
package oracle.ml.jetty;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTransientException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.MongoAccessLog;
import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoMessage;
import oracle.ml.MongoServer;
import oracle.ml.MongoSodaException;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;
import oracle.ucp.jdbc.LabelableConnection;

/**
 * Base class to instantiate connection management, connection rate limiting and access to soda features.
 * Uses externally provided functions to supply connections, enumerate users and authenticate.
 */

public class MongoExternalTenantManager implements MongoTenantManager {
  protected final static Logger LOG = Logger.getLogger(MongoExternalTenantManager.class.getName());
  /**
   * Length in milliseconds (default 60000) of the window used by accessLog to throttle stack
   * traces.
   */
  protected static final long LOG_INTERVAL = Long.getLong("oracle.ml.jetty.LOG_INTERVAL",60000);
  /**
   * Number of extra stack traces accessLog writes within one window after the one that opened it,
   * so the default allows six per window.
   */
  protected static final int LOG_COUNT = Integer.getInteger("oracle.ml.jetty.LOG_COUNT",5);
  
  private static final String EXTERNAL_SERVICES_SUPPLIER = "supplier";
  private static final String EXTERNAL_SERVICES_ENUMERATOR = "enumerator";
  private static final String EXTERNAL_SERVICES_AUTHENTICATOR = "authenticator";
  /**
   * Connection label removed by setDirty.
   */
  private static final String SCHEMA_LABEL = "oracle.dbtools.jdbc.label.schema";
  private static final String EXTERNAL_SERVICES_SETTINGS = "settings";
  
 /**
  * The constant names, via toString, are the keys looked up in a host's settings function, e.g.
  * "MAX_CONNECTIONS".
  */
 enum Settings {REQUEST_RATE, CONNECTION_RATE, MAX_CONNECTIONS, REFRESH};
 
 /**
  * All values are Long.MAX_VALUE: the settings never expire and impose no request, connection-rate
  * or connection-count limit.
  */
 private static final ConnectionSettings DEFAULT_SETTINGS = new ConnectionSettings(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);
 
 private Map<?, ?> externalServices;
  
  /**
   * Settings provider backed by a JSON object keyed by host, where each host maps to an object of
   * setting names. apply returns null for an unknown host, and the inner function returns null for
   * an absent key. DECIMAL values are converted with longValue, and any other JSON type throws
   * IllegalStateException. For example, {"h1":{"REFRESH":30000}} gives 30000L for host "h1" and
   * key "REFRESH".
   */
  public static class JsonSettings implements Function<String, Function<String,Object>> {
    
    OracleJsonObject obj;
    
    public JsonSettings(String value) { 
      OracleJsonFactory f = new OracleJsonFactory();
      obj = f.createJsonTextValue(new StringReader(value)).asJsonObject();
    }

    @Override
    public Function<String, Object> apply(String host) {
      OracleJsonValue v = obj.get(host);
      return v == null ? null : new Function <String,Object> () {
        @Override
        public Object apply(String key) {
          OracleJsonValue v2 = v.asJsonObject().get(key);
          if ( v2 == null) return null;
          switch (v2.getOracleJsonType()) {
            case DECIMAL:
              return v2.asJsonNumber().longValue();
            default:
              throw new IllegalStateException(String.valueOf(v2));
          }
        }   
      };
    }
  };

  /**
   * Holds the three per-host services; getDatabaseFunctions builds one only when all three are
   * non-null.
   */
  private static class DatabaseFunctions {
   final Iterable<String> enumerator;
   final Function<String, Connection> supplier;
   final BiFunction<String, char[], Boolean> authenticator;
   
    DatabaseFunctions(Iterable<String> enumerator, Function<String,Connection> supplier, BiFunction<String,char[], Boolean> authenticator) {
      this.enumerator = enumerator;
      this.supplier = supplier;
      this.authenticator = authenticator;
    }
    
    Iterable<String> getEnumerator () {
      return enumerator;
    }
    
    Function<String,Connection> getSupplier() {
      return supplier;
    }
    
    BiFunction<String,char[], Boolean> getAuthenticator () {
      return authenticator;
    }
  }
  
  private static class ConnectionSettings {
    /**
     * expires is an absolute time in epoch milliseconds; the other three are limits where
     * Long.MAX_VALUE means unlimited.
     */
    final long expires, requestRate, connectionRate, maxConnections;
    
    public ConnectionSettings(long expires, long requestRate, long connectionRate, long maxConnections) {
      this.expires = expires;
      this.requestRate = requestRate;
      this.connectionRate = connectionRate;
      this.maxConnections = maxConnections;
    }
    
    long getExpires() {return expires;}
    long getRequestRate() {return requestRate;}
    long getConnectionRate() {return connectionRate;}
    long getMaxConnections() {return maxConnections;}  
  }
  /**
   * Class provide management for connections related to an external tenant
   *
   */
  private class ExternalConnectionManager implements MongoConnectionManager {
    private String host;
    /**
     * Null means the next use reloads the functions from the outer manager; volatile so a clear on
     * one thread is seen by the others.
     */
    private volatile DatabaseFunctions databaseFunctions;
    private volatile ConnectionSettings settings;
    /**
     * Start of the current throttling window (-1 before the first error) and the count written in
     * it; changed only inside the synchronized accessLog.
     */
    private volatile long logts = -1;
    private volatile long logct = 0;
    
    ExternalConnectionManager(DatabaseFunctions functions, ConnectionSettings settings, String host) {
     this.databaseFunctions = functions;
     this.host = host;
     this.settings = settings;
    }
    
    @Override
    public String getHost() {
      return host;
    }
    
    public Connection getConnection(String username, MongoAccessLog.RequestLog log) throws MongoSodaException {
      return getConnection(username, true, log);
    }
      
    /**
     * On the first call retry is true. A retryable RuntimeException clears the function cache and
     * calls again with retry false, so the supplier runs at most twice. A schema-unavailable
     * failure is not retried.
     */
    private Connection getConnection(String username, boolean retry, MongoAccessLog.RequestLog log) throws MongoSodaException {
      if ( LOG.isLoggable(Level.FINEST) ) 
        LOG.finest("Getting connection for " + username);
      Connection result = null;
      try {
        Function<String,Connection> supplier = supplier();
        result = supplier.apply(username);
      }
      catch ( RuntimeException e) {
        accessLog(e,log);
        logFine("ML: Runtime exception obtaining connection" , e);
        if ( retry && checkRetry(e)) {
          clearDatabaseFunctionCache(log);
          return getConnection(username,false,log);
        }
        throw createUnavailableException(e);
      }
      if ( LOG.isLoggable(Level.FINEST) ) 
        LOG.finest("Got connection " + result);
      return result;
    }
    
    /**
     * Picks the message: schema-unavailable gets its own message. Otherwise the first plain
     * SQLException in the cause chain with an "ORA-" message is preferred, then e's own message,
     * then a generic one. The chosen throwable becomes the cause.
     */
    private MongoSodaException createUnavailableException(Throwable e)  {
      String msg;
      if ( isSchemaNotAvailable(e) ) msg = MongoMessage.RR_SCHEMA_UNAVAILABLE.get();
      else {
        SQLException se = getSQLException(e);
        if ( se != null && se.getMessage() != null) e = se;
        if ( e.getMessage() != null ) 
          msg = MongoMessage.RR_DB_UNAVAILABLE2.get(e.getMessage());
        else 
          msg = MongoMessage.RR_DB_UNAVAILABLE.get();
      }
      MongoSodaException me = new MongoSodaException(msg);
      me.initCause(e);
      return me;
    }
    
    /**
     * Walks the cause chain, and the seen set ends the walk if a cause refers back to an earlier
     * one. Only the exact class SQLException matches, not subclasses, and its message must start
     * with "ORA-".
     */
    private SQLException getSQLException(Throwable e) {
      Set<Throwable> seen = new HashSet<Throwable>();
      while (!seen.contains(e)) {
        seen.add(e);
        String message = e.getMessage() == null? "" : e.getMessage();
        if (e.getClass().equals(SQLException.class) && message.startsWith("ORA-")) {
         return (SQLException) e;  
        } else if ((e = e.getCause()) == null) 
          break;
      }
      return null;
    }
    
    public boolean authenticate(String username, char[] password, MongoAccessLog.RequestLog log) throws MongoSodaException {
      return authenticate(username,password,true, log);
    }
      
    /**
     * When the authenticator returns false on the first pass, a connection is opened and closed as
     * a probe. If the probe throws, the failure is reported as unavailability rather than bad
     * credentials. A retryable probe failure instead clears the cache and authenticates once more.
     */
    private boolean authenticate(String username, char[] password, boolean retry, MongoAccessLog.RequestLog log) throws MongoSodaException {
      try {
        BiFunction<String, char[], Boolean> authenticator = authenticator();
        // A missing authenticator counts as a failed login, not an outage.
        if ( authenticator == null ) {
          LOG.severe("No authenticator available for " + host);
          return false;
        }
        if ( LOG.isLoggable(Level.FINEST) ) 
          LOG.finest ("Authenticating for " + username );
        boolean result = authenticator.apply(username, password);
        if ( result ) return result;
        // On the retry pass a false result is final and the probe is skipped.
        if ( !retry ) return result;
        try {
          Connection con = supplier().apply(username);
          if ( con != null) con.close();
          return result;
        }
        catch ( RuntimeException e) {
          logFine("ML: Tried connection after failed auth", e) ;
          if ( retry && checkRetry(e) ) {
            clearDatabaseFunctionCache(log);
            return authenticate(username, password,false, log);
          } 
          accessLog(e, log);
          if ( LOG.isLoggable(Level.FINE) )
            LOG.fine("Error during authentication " + e.getMessage() );
          throw createUnavailableException(e);
        }
        
        catch ( SQLException e) {
          clearDatabaseFunctionCache(log);
          logFine("ML: Closing connection exception", e);
          return result;
        }
      }
      catch ( RuntimeException e) {
        accessLog(e, log);
        logFine("ML: RuntimeException after calling authenticator", e);
        if ( retry ) {
          clearDatabaseFunctionCache(log);
          if ( authenticate(username,password,false,log)) return true;
        }
        throw createUnavailableException(e);
      }
    }
    
    /**
     * Drops the cached functions so the next call reloads them from the outer manager.
     */
    public void release () {
      clearDatabaseFunctionCache(null);
    }
    
    private void logFine(String title, Exception e) {
      if ( LOG.isLoggable(Level.FINE)) 
        LOG.fine(title + "\n" + MongoServer.renderException(e));
    }
    
    /**
     * Every RuntimeException is retried except a schema-unavailable one.
     */
    private boolean checkRetry(RuntimeException e) {
      return !(isSchemaNotAvailable(e));
    }
    
    /**
     * Matches only an IllegalArgumentException whose direct cause is an SQLTransientException with
     * SQLState "08003".
     */
    private boolean isSchemaNotAvailable(Throwable e) {
      if ( e instanceof IllegalArgumentException && e.getCause() instanceof SQLTransientException) {
        SQLTransientException ste = (SQLTransientException)e.getCause();
        String sqlState = ste.getSQLState();
        return "08003".equals(sqlState);
      }
      return false;
    }
    
    public List<String> getUsers(MongoAccessLog.RequestLog log) throws MongoSodaException {
      return getUsersInternal(true, log);
    }
    
    /**
     * Returns null when no enumerator is available. Otherwise it copies the enumerated names into
     * a new list, and any RuntimeException during enumeration is retried once after clearing the
     * cache.
     */
    private List<String> getUsersInternal(boolean retry,  MongoAccessLog.RequestLog log) throws MongoSodaException {
      try {
        Iterable<String> enumerator = enumerator();
        if ( enumerator == null ) return null;
        List<String> result = new ArrayList<String>();
        for ( String schema : enumerator ) result.add(schema);
        return result;
      }
      catch ( RuntimeException e) {
        accessLog(e, log);
        logFine("ML: RuntimeException listing databases" , e);
        if ( retry ) {
          clearDatabaseFunctionCache(log);
          return getUsersInternal(false,log);
        }
        throw createUnavailableException(e);
      }
    }
    
    /**
     * With the defaults, the first error at time t writes a trace and opens the window. The next
     * five errors up to t+60000 are written too, and later ones in that window are dropped. The
     * first error after t+60000 resets the count and opens a new window.
     */
    private synchronized void accessLog(RuntimeException e, MongoAccessLog.RequestLog log) {
      long now = System.currentTimeMillis();
      if ( logts != -1 && logts + LOG_INTERVAL >= now ) {
        if ( logct < LOG_COUNT ) {
          logct++;
          writeAccessLog(e, log);
        }
      }
      else {
        logct = 0;
        logts = now;
        writeAccessLog(e,log);
      }
    }
    
    private void writeAccessLog(RuntimeException e, MongoAccessLog.RequestLog log) {
      if ( log != null) log.write("fullstack", MongoServer.renderException(e));
    }
    
    /**
     * This and the two rate getters call getConnectionSettings on each call, so an expired setting
     * is re-read here.
     */
    @Override
    public long getMaxTCPConnections() {
      return getConnectionSettings().getMaxConnections();
    }
    
    @Override
    public long getMaxTCPConnectionRate() {
      return getConnectionSettings().getConnectionRate();
    }
    
    public long getRequestRate() {
      return getConnectionSettings().getRequestRate();
    }
    
    private Function<String, Connection> supplier() {
      DatabaseFunctions functions = getDatabaseFunctions();
      return functions == null ? null : functions.getSupplier();
    }
    
    private Iterable<String> enumerator() {
      DatabaseFunctions functions = getDatabaseFunctions();
      return functions == null ? null : functions.getEnumerator();
    }
    
    private BiFunction<String, char[], Boolean> authenticator() {
      DatabaseFunctions functions = getDatabaseFunctions();
      return functions == null ? null : functions.getAuthenticator();
    }
  
    /**
     * Double-checked locking on the volatile field, so concurrent callers load the functions once.
     * If the outer manager returns null, nothing is cached and each call asks again.
     */
    private DatabaseFunctions getDatabaseFunctions() {
      DatabaseFunctions functions = databaseFunctions;
      if ( functions == null ) {
        synchronized (this) {
          functions = databaseFunctions;
          if ( functions == null) {
            functions = MongoExternalTenantManager.this.getDatabaseFunctions(host);
            databaseFunctions = functions;
          }
        }
      }
      return functions;
    }
    
    /**
     * Writes "release" to the request log when one is given; clearing needs no lock because the
     * field is volatile.
     */
    private void clearDatabaseFunctionCache(MongoAccessLog.RequestLog log) {
      LOG.fine("Releasing database function cache");
      if ( log != null) log.write("release", true);
      databaseFunctions = null;
    }
    
    /**
     * Re-reads when nothing is cached or the current time is past expires. Concurrent callers may
     * each refresh, and the last write wins.
     */
    private ConnectionSettings getConnectionSettings() {
      ConnectionSettings settings = this.settings;
      if ( settings == null || System.currentTimeMillis() > settings.getExpires() ) {
        settings = refreshSettings();
      }
      return settings;
    }
    
    private ConnectionSettings refreshSettings() {
      ConnectionSettings settings = MongoExternalTenantManager.this.getConnectionSettings(host);
      // A provider returning null is replaced by DEFAULT_SETTINGS, which never expires, so this
      // host's settings are not re-read again.
      if ( settings == null ) {
        LOG.fine("No settings returned by external provider. No rate or connection limits will be active.");
        settings = DEFAULT_SETTINGS;
      }
      this.settings = settings;
      return settings;
    }
    
    /**
     * Requires a LabelableConnection; the cast fails for other connections. An SQLException from
     * removing the label is wrapped.
     */
    public void setDirty(Connection conn) throws MongoSodaException {
      try {
        ((LabelableConnection)conn).removeConnectionLabel(SCHEMA_LABEL);
      }
      catch ( SQLException e) {
        throw new MongoSodaException(e);
      }
    }
  }
  /**
   * Construct with map of Functions to use for different service. 
   * 
   * @param externalServices
   */
  public MongoExternalTenantManager(Map<?, ?> externalServices) {
    // Stores the map itself; its entries are read on every lookup, so later changes to it take
    // effect.
    this.externalServices = externalServices;
  }

  /**
   * Initialize connection manager for the given DB instance
   * 
   * @param host
   * @return Connection manager
   */
  @SuppressWarnings("unchecked")
  @Override
  public MongoConnectionManager getConnectionManager(String host) {
    // Settings may be null here; the manager then reads them on its first limit query and falls
    // back to DEFAULT_SETTINGS.
    ConnectionSettings settings = getConnectionSettings(host);
    DatabaseFunctions functions = getDatabaseFunctions(host);
    if ( LOG.isLoggable(Level.FINE)) {
      LOG.fine("Getting ConnectionManager for " + host + " (" + String.valueOf(functions == null) + "," + String.valueOf(settings == null) + ")");
    }
    // Returns null when the host lacks any of the three services.
    return functions == null ? null : new ExternalConnectionManager(functions, settings, host);
  }
  
  @SuppressWarnings("unchecked")
  DatabaseFunctions getDatabaseFunctions(String host) {
    Function<String, Function<String, Connection>> suppliers = getSuppliers();
    Function<String, Iterable<String>> enumerators = getEnumerators();
    Function<String, BiFunction<String, char[], Boolean>> authenticators = getAuthenticators();
    Function<String, Connection> supplier = suppliers.apply(host);
    Iterable<String> enumerator = enumerators.apply(host);
    BiFunction<String, char[], Boolean> authenticator = authenticators.apply(host);
    return supplier != null && enumerator != null && authenticator != null?  new DatabaseFunctions(enumerator, supplier, authenticator) : null;

  }
  @SuppressWarnings("unchecked")
  ConnectionSettings getConnectionSettings(String host) {
    Function<String, Function<String,Object>> settingsProvider = getSettings();
    Function<String, Object> settings = settingsProvider == null ? null : settingsProvider.apply(host);
    
    if ( settings == null ) return null;
    
    Long requestRate = (Long)settings.apply(MongoExternalTenantManager.Settings.REQUEST_RATE.toString());
    requestRate = requestRate == null || requestRate.longValue() < 0 ? Long.MAX_VALUE : requestRate.longValue();
    Long connectionRate = (Long)settings.apply(MongoExternalTenantManager.Settings.CONNECTION_RATE.toString());
    connectionRate = connectionRate == null || connectionRate.longValue() < 0 ? Long.MAX_VALUE : connectionRate.longValue();
    Long maxConnections = (Long)settings.apply(MongoExternalTenantManager.Settings.MAX_CONNECTIONS.toString());
    maxConnections = maxConnections == null || maxConnections.longValue() < 0 ? Long.MAX_VALUE : maxConnections.longValue();
    Long expires = (Long)settings.apply(MongoExternalTenantManager.Settings.REFRESH.toString());
    expires = expires == null || expires.longValue() < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + expires.longValue();
    return new ConnectionSettings(expires, requestRate, connectionRate, maxConnections);
  }
  
  /**
   * These getters cast map entries without checking the type, so a wrongly typed function fails
   * only when applied; an absent key yields null.
   */
  public Function<String, BiFunction<String, char[], Boolean>> getAuthenticators() {
    return (Function<String, BiFunction<String, char[], Boolean>>)externalServices.get(EXTERNAL_SERVICES_AUTHENTICATOR);
  }
  
  public Function<String, Iterable<String>> getEnumerators() {
    return (Function<String, Iterable<String>>) externalServices.get(EXTERNAL_SERVICES_ENUMERATOR);
  }
  
  public Function<String, Function<String, Connection>> getSuppliers() {
    return (Function<String, Function<String, Connection>>) externalServices.get(EXTERNAL_SERVICES_SUPPLIER);
  }
  
  public Function<String, Function<String,Object>> getSettings() {
    return (Function<String, Function<String,Object>>) externalServices.get(EXTERNAL_SERVICES_SETTINGS);
  }
}
