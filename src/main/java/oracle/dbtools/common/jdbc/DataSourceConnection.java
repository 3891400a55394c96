package oracle.dbtools.common.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.common.config.db.ConfiguredPoolDataSource;
import oracle.dbtools.common.config.db.ConnectionFactory;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.ucp.ConnectionCleanupMode;
import oracle.dbtools.common.ucp.ConnectionLabelingException;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * An immutable Pool Data Source plus a schema that has been connected to.
 */
public class DataSourceConnection {

  /**
   * The schema descriptor is resolved once here from the pool descriptor for this id. It is never
   * recomputed.
   */
  public DataSourceConnection(Log log, ConfiguredPoolDataSource pool, DataSourceIdentifier id) {
    this.log = log;
    this.pool = pool;
    this.id = id;
    this.schemaDescriptor = pool.descriptor().schema(id);
  }

  /*
   * Access pool
   */
  public ConfiguredPoolDataSource dataSource() {
    return pool;
  }

  public ConnectionDescriptor descriptor() {
    return schemaDescriptor;
  }

  /*******************************************************************
   * Get a connection for the given schema type: administrator, CDB
   * administrator or the default user of this data source.
   */
  public Connection getConnection(ConnectionSchemaType userType) throws SQLException {

    // Any type other than the two administrator kinds connects as the id's own schema.
    switch (userType) {
    case ADMINISTRATOR:
      return getAdminConnection();
    case CDB_ADMINISTRATOR:
      return getCDBAdminConnection();
    default:
      return getDefaultConnection();
    }
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("DataSourceConnection [id=");
    builder.append(id);
    builder.append("]");
    return builder.toString();
  }

  /**
   * @return true if e is the ucp exception reporting all connections in use
   */
  private boolean allConnectionsInUse(SQLException e) {
    Throwable cause = e.getCause();
    // Both conditions must hold: SQL error 29, and a direct cause that is a UCP exception with
    // 45064. Deeper causes are not searched.
    return RETRIEVE_CONNECTION_ERROR == e.getErrorCode() && cause instanceof UniversalConnectionPoolException
        && ((UniversalConnectionPoolException) cause).getErrorCode() == UCP_ALL_CONNECTIONS_IN_USE;
  }

  /**
   * If admin_user and admin_password are present set user name and password and
   * return connection.
   *
   * @return connection for admin_user and admin_password.
   * @throws SQLException
   */
  private Connection getAdminConnection() throws SQLException {
    final ServiceCredentials credentials = pool.credentials();
    ConnectionDescriptor descriptor = pool.descriptor();
    // Plain admin credentials are refused for a CDB descriptor. getCDBAdminConnection applies the
    // reverse rule.
    if (descriptor.isCDB()) {
      throw new MustUseCDBAdminCredentialsException(id);
    }

    if (credentials.hasAdmin()) {
      String adminUser = credentials.adminUser();
      char[] adminPassword = credentials.adminPassword();
      // Because the admin id carries a password, getPooledConnection requests the connection by
      // user and password, with no label.
      DataSourceIdentifier adminId = id.modify().schema(adminUser, new String(adminPassword)).build();
      return getPooledConnection(adminId);

    } else {
      throw new NoAdminCredentialsAvailableException(id);
    }
  }

  /**
   * If cdb_admin_user and cdb_admin_password are present set user name and
   * password and return connection.
   *
   * @return connection for cdb_admin_user and cdb_admin_password.
   * @throws SQLException
   */
  private Connection getCDBAdminConnection() throws SQLException {
    final ServiceCredentials credentials = pool.credentials();
    ConnectionDescriptor descriptor = pool.descriptor();
    if (!descriptor.isCDB()) {
      throw new MustUseAdminCredentialsException(id);
    }
    if (credentials.hasCDBAdmin()) {
      String adminUser = credentials.cdbAdminUser();
      char[] adminPassword = credentials.cdbAdminPassword();
      DataSourceIdentifier adminId = id.modify().schema(adminUser, new String(adminPassword)).build();
      return getPooledConnection(adminId);

    } else {
      throw new NoAdminCredentialsAvailableException(id);
    }
  }

  /**
   * Get the default connection. If password information is present, a direct
   * connection is made instead of using the pool.
   *
   * @throws SQLException
   */
  private Connection getDefaultConnection() throws SQLException {
    // Without a password the pooled connection for the configured user is used. With a password, a
    // separate connection is opened outside the pool.
    String password = id.password();
    if (password == null) {
      Connection pooled = getPooledConnection();
      return pooled;
    } else {
      Connection direct = getDirectConnection();
      return direct;
    }
  }

  private Connection getDirectConnection() throws SQLException {
    final String password = id.password();
    final String user = id.schema();

    final Configuration conf = pool.conf();
    final ConnectionFactory factory = ConnectionFactory.from(conf).modify().user(user, password).build();

    Connection conn = factory.getConnection();
    // Auto-commit is switched off for every database except MySQL, so callers must commit
    // themselves.
    if (!JDBCConnections.isMySQL(conn)) {
      conn.setAutoCommit(false);
    }
    return conn;
  }

  private Connection getPooledConnection() throws SQLException {
    return getPooledConnection(id);
  }

  private Connection getPooledConnection(DataSourceIdentifier id) throws SQLException {
    String password = id.password();
    final boolean hasPassword = password != null;

    try {
      final PoolDataSource pds = pool;
      // The cleanup-mode label applies only to label-based borrowing. A request with user and
      // password passes no label.
      final Properties label = hasPassword ? null : cleanupMode(id.label());

      final Connection labelled = hasPassword ? pds.getConnection(id.schema(), password, label)
          : pds.getConnection(label);
      return labelled;

    } catch (SQLException e) {
      // The all-in-use case is checked first, so pool statistics are logged before translation.
      // UCP problems are always translated. Credential codes are translated only when borrowing
      // without a password. Every other SQLException is rethrown unchanged.
      if (allConnectionsInUse(e)) {
        reportLeakedConnections(e);
        throw ConnectionPoolExceptions.from(id, pool.conf(), e);

      } else if (isUniversalConnectionProblem(e) || (!hasPassword && isCredentialsProblem(e))) {
        throw ConnectionPoolExceptions.from(id, pool.conf(), e);
      }

      throw e;

    } catch (ConnectionLabelingException e) {
      // Labeling failures are translated without the pool configuration.
      throw ConnectionPoolExceptions.from(id, e);
    }
  }

  /**
   * Adds the label of the configured connection cleanup mode.
   * 
   * @param label the label passed in
   * @return the label as returned by the cleanup mode
   */
  private Properties cleanupMode(Properties label) {
    ConnectionCleanupMode mode = ConnectionCleanupMode.from(pool.conf());
    return mode.addLabel(label);
  }

  /**
   * @return true if e is a rethrown ucp exception with credentials problem
   */
  private boolean isCredentialsProblem(SQLException e) {
    int error = e.getErrorCode();
    return 1017 == error || 28000 == error || 28001 == error;
  }

  /**
   * @return true if e is ucp exception
   */
  private boolean isUniversalConnectionProblem(SQLException e) {
    Throwable cause = e.getCause();
    return cause instanceof UniversalConnectionPoolException;
  }

  /**
   * Logs the pool statistics when all connections of the pool are in use.
   */
  private void reportLeakedConnections(SQLException e) {
    final PoolDataSource pds = pool;
    final StringBuilder msg = new StringBuilder(256);
    msg.append("*** Error: Could not obtain a database connection because all connections in the pool: ");
    // Schema and container are cleared, so the log names the pool rather than a particular user.
    msg.append(id.modify().schema(null).container(null).build().toString());
    msg.append(" were in use.");
    msg.append(" Borrowed Connections: ");
    msg.append(pds.getStatistics().getBorrowedConnectionsCount());
    msg.append(" Available Connections: ");
    msg.append(pds.getStatistics().getAvailableConnectionsCount());
    msg.append(" Maximum Connections: ");
    msg.append(pds.getStatistics().getTotalConnectionsCount());
    msg.append(" ***");
    log.severe(msg.toString());
  }

  private final static int RETRIEVE_CONNECTION_ERROR = 29;
  private final static int UCP_ALL_CONNECTIONS_IN_USE = 45064;

  private final DataSourceIdentifier id;
  private final Log log;
  private final ConfiguredPoolDataSource pool;
  private final transient ConnectionDescriptor schemaDescriptor;
}
