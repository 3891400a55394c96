package oracle.dbtools.common.config.db;

import java.sql.SQLException;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorDataSource;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.jdbc.datasource.impl.OracleDataSource;
import oracle.jdbc.replay.OracleDataSourceImpl;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Typesafe enumeration for connection factories, the monikers are the values expected for the
 * JDBC parameter jdbc.connectionFactory
 */
public enum ConnectionFactoryType {
  /** Custom factory, the default configurability of the pool */
  CUSTOM(null, "custom", false),
  /**
   * Use the Oracle data source factory
   *
   * @see {@link oracle.jdbc.datasource.impl.OracleDataSource}
   */
  DEFAULT(OracleDataSource.class, "default", true),
  /** Use the factory used by the emulator */
  EMULATOR(OracleEmulatorDataSource.class, "emulator", true),
  /** Use the factory used by the replayer */
  REPLAY(OracleDataSourceImpl.class, "replay", true);
  /** Factory class used to create connections */
  private final Class<?> factoryType;
  /** Short identifier */
  private final String moniker;
  /** Whether the whole chain of validation should happen on top of this factory */
  private final boolean validate;

  private ConnectionFactoryType(Class<?> factoryType, String moniker, boolean validate) {
    this.factoryType = factoryType;
    this.moniker = moniker;
    this.validate = validate;
  }

  /**
   * Using a builder, configures the pool factory class for the JDBC pool.
   *
   * @param pds Builder to be updated
   * @param conf Configuration
   * @return pds
   * @throws SQLException thrown exception when executing methods of UCP
   */
  public UniversalConnectionPools.Builder configure(UniversalConnectionPools.Builder pds, Configuration conf)
      throws SQLException {
    // CUSTOM takes the class name from jdbc.driverName, falling back to DEFAULT's class name.
    if (CUSTOM == this) {
      final String jdbcDriver = conf.get("jdbc.driverName", DEFAULT.factoryType.getName());
      pds.connectionFactoryClassName(jdbcDriver);
    } else {
      configure(pds);
    }
    return pds;
  }

  public Class<?> factoryType() {
    return factoryType;
  }

  /**
   * The factory type defined through conf or null if none could be resolved.
   *
   * @param conf Configuration
   * @return Connection factory class
   */
  public Class<?> factoryType(Configuration conf) {
    // Only CUSTOM reads the configuration: it resolves jdbc.driverName by name, or returns null
    // when unset. Other constants ignore conf.
    if (factoryType == null) {
      final String jdbcDriver = conf.get("jdbc.driverName");
      if (jdbcDriver == null) {
        return null;
      }
      Class<?> customType = Reflections.clazz(jdbcDriver);
      return customType;
    } else {
      return factoryType;
    }
  }

  /**
   * Returns a short identifier, intended as a diagnostic
   *
   * @return Short identifier
   */
  public String moniker() {
    return moniker;
  }

  /**
   * Whether the whole chain of validation should happen on top of this factory
   *
   * @return Whether the whole chain of validation should happen on top of this factory
   */
  public boolean validate() {
    return validate;
  }

  UniversalConnectionPools.Builder configure(UniversalConnectionPools.Builder pds) throws SQLException {
    // CUSTOM has no fixed class and needs configuration, so it must use the two-argument overload.
    if (CUSTOM == this) {
      throw new IllegalStateException();
    }
    pds.connectionFactoryClassName(factoryType.getName());
    return pds;
  }

  /** URL prefix to denote an Oracle connection */
  private static final String ORACLE_DRIVER_URL_PREFIX = "jdbc:oracle:";

  /**
   * Returns the connection factory type (if initialized through a property, and if not then based
   * on the URL type).
   *
   * @param conf Configuration
   * @return Connection factory type
   */
  public static ConnectionFactoryType connectionFactoryType(Configuration conf) {
    // The order is: exact, case-sensitive jdbc.connectionFactory moniker; then a db.customURL
    // starting with jdbc:oracle: after trimming gives DEFAULT; then a set jdbc.driverName gives
    // CUSTOM; then a "customurl" connection type gives CUSTOM; otherwise DEFAULT. Unknown or null
    // monikers fall through.
    String moniker = conf.get("jdbc.connectionFactory");
    for (ConnectionFactoryType factory : values()) {
      if (factory.moniker.equals(moniker)) {
        return factory;
      }
    }
    final String connectionType = conf.get("db.connectionType");
    final String customURL = conf.get("db.customURL");
    if (customURL != null && customURL.trim().startsWith(ORACLE_DRIVER_URL_PREFIX)) {
      // Oracle URLs use the default factory
      return DEFAULT;
    } else {
      final String jdbcDriver = conf.get("jdbc.driverName");
      if (jdbcDriver == null) {
        return "customurl".equals(connectionType) ? CUSTOM : DEFAULT;
      }
      return CUSTOM;
    }
  }

  /**
   * Returns the data source factory type used to create this pool.
   *
   * @param pool PoolDataSource
   * @return Connection factory type or {@link #CUSTOM}
   */
  public static ConnectionFactoryType connectionFactoryType(PoolDataSource pool) {
    // Reverse lookup by class name. CUSTOM never matches because its type is null, so unknown or
    // null names end up as CUSTOM.
    final String driver = pool.getConnectionFactoryClassName();
    for (ConnectionFactoryType factory : values()) {
      if (factory.factoryType != null && factory.factoryType.getName().equals(driver)) {
        return factory;
      }
    }
    return CUSTOM;
  }
}
