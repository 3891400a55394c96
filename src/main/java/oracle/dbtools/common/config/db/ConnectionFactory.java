package oracle.dbtools.common.config.db;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorDataSource;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.jdbc.provider.HasConnection;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.common.wallet.WalletCredentials;
import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.DataSourceConfigurator;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * Base for connection factories. The url, credentials and properties are fixed at construction,
 * and subclasses supply _connection().
 */
public abstract class ConnectionFactory implements HasConnection, DataSourceConfigurator {
  private final ServiceCredentials credentials;
  protected final Properties properties;
  protected final String url;

  protected ConnectionFactory(
      String url, ServiceCredentials credentials, Properties properties) {
    this.url = url;
    this.credentials = credentials;
    // The properties are copied, so later changes to the caller's object do not reach this
    // factory. Null gives an empty set.
    this.properties = properties == null ? new SortedProperties() : new SortedProperties(properties);
  }

  @Override
  public void close() throws IOException {}

  public ServiceCredentials credentials() {
    return credentials;
  }

  /**
   * Pushes the url, then the credentials when present, then the connection properties into the
   * builder.
   */
  @Override
  public void configure(DataSourceBuilder<?> pds) throws SQLException {
    pds.url(url);
    if (credentials != null) {
      credentials.configure(pds);
    }
    pds.connectionProperties(properties);
  }

  @Override
  public Connection getConnection(ConnectionSchemaType userType) throws SQLException {
    // A factory without a URL cannot connect. ADMINISTRATOR connections are refused, with the type
    // name as the message.
    if (url == null) {
      throw new IllegalStateException();
    }
    if (ConnectionSchemaType.ADMINISTRATOR == userType) {
      throw new IllegalArgumentException(userType.toString());
    }
    return _connection();
  }

  /**
   * Preloads a builder with this factory's url, credentials and properties. factoryType is not
   * carried over, so unless it is set again, build() picks the kind from the URL alone.
   */
  public Builder modify() {
    return new Builder().url(url).credentials(credentials).properties(properties);
  }

  /**
   * Upper-cased user name, or null when the credentials hold no user.
   */
  public String user() {
    String user = credentials.user();
    return user == null ? null : user.toUpperCase();
  }

  protected abstract Connection _connection() throws SQLException;

  /**
   * Creates and returns a new connection factory builder for creating new ConnectionFactory
   * instances
   *
   * @return builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Creates an instance from the provided configuration
   *
   * @param conf source for the ConnectionFactory
   * @return instance of a connection factory using the properties of the given configuration
   */
  public static ConnectionFactory from(Configuration conf) {
    return new Builder().from(conf).build();
  }

  /**
   * Gives back a DataSource instance for the given Class
   *
   * @param factoryType class object
   * @return a DataSource instance
   */
  private static DataSource asDataSource(Class<?> factoryType) {
    // The created instance must implement DataSource, or the cast throws ClassCastException.
    return DataSource.class.cast(Reflections.newInstance(factoryType));
  }

  private static Driver asDriver(Class<?> factoryType) {
    // A null type means no explicit driver, and DriverConnectionFactory then falls back to
    // DriverManager.
    if (factoryType == null) {
      return null;
    }
    return Driver.class.cast(Reflections.newInstance(factoryType));
  }

  /** Shared instance */
  private static final DatabaseURLs URLS = new DatabaseURLs();

  /** Builder for connection factories */
  public static class Builder {
    public Builder() {}

    /**
     * url must be set before building: FactoryKind.kind throws NullPointerException on a null url,
     * even when factoryType is given.
     */
    public ConnectionFactory build() {
      FactoryKind kind = FactoryKind.kind(factoryType, url);
      switch (kind) {
        case ORACLE_DATA_SOURCE:
          return new OracleConnectionFactory(url, credentials, properties);
        case DATA_SOURCE:
          final DataSource dataSource = asDataSource(factoryType);
          // The emulator is detected on the created instance, not the class. Its factory folds the
          // admin users from the properties into the credentials.
          boolean isEmulator = dataSource instanceof OracleEmulatorDataSource;
          if (isEmulator) {
            return new EmulatorConnectionFactory(
                FallbackLog.log(), dataSource, url, credentials, properties);
          }
          return new DataSourceConnectionFactory(
              FallbackLog.log(), dataSource, url, credentials, properties);
        default:
          final Driver driver = asDriver(factoryType);
          return new DriverConnectionFactory(driver, url, credentials, properties);
      }
    }

    /**
     * Specifies the driver or data source class to use when getting a database connection
     *
     * @param factoryType datasource class
     * @return builder
     */
    public Builder factoryType(Class<?> factoryType) {
      this.factoryType = factoryType;
      return this;
    }

    /**
     * Adds connection factory properties from the given configuration
     *
     * @param conf Configuration to copy the factory properties from
     * @return builder
     */
    public Builder from(Configuration conf) {
      // Every configuration entry, db.username and db.password included, is copied into the
      // connection properties. The password is read through getPassword rather than get.
      ConnectionFactoryType connectionFactoryType = ConnectionFactoryType.connectionFactoryType(conf);
      Class<?> factoryType = connectionFactoryType.factoryType(conf);
      String url = URLS.getURL(conf);
      String passwd = conf.getPassword("db.password");
      String username = conf.get("db.username");
      Properties properties = asProperties(conf);
      return factoryType(factoryType).url(url).user(username, passwd).properties(properties);
    }

    /**
     * Sets the connection factory properties. Will be copied, subsequent updates of the provided
     * argument won't be carried on into this builder.
     *
     * @param properties connection factory properties
     * @return builder
     */
    public Builder properties(Properties properties) {
      this.properties = new SortedProperties(properties);
      return this;
    }

    /**
     * Specifies the database URL to use when getting a database connection
     *
     * @param url database url
     * @return builder
     */
    public Builder url(String url) {
      this.url = url;
      return this;
    }

    public Builder user(String user, String password) {
      // A null password stays null rather than becoming an empty array.
      return user(user, password == null ? null : password.toCharArray());
    }

    public Builder user(String user, char[] password) {
      return credentials(WalletCredentials.credentials(user, password));
    }

    private Properties asProperties(Configuration conf) {
      Properties props = new SortedProperties();
      for (String name : conf.propertyNames()) {
        String value = conf.get(name);
        props.put(name, value);
      }
      // the administrators' passwords are read as db.password is, wallet secrets included, and
      // passed on in their stored form
      for (String name : ADMIN_PASSWORDS) {
        String password = conf.getPassword(name);
        if (password != null) {
          props.put(name, "@" + Passwords.goingOut(password));
        }
      }
      return props;
    }

    public Builder credentials(ServiceCredentials credentials) {
      this.credentials = credentials;
      return this;
    }

    private static final String[] ADMIN_PASSWORDS = {"db.adminUser.password", "db.cdb.adminUser.password"};
    /** Data source class */
    private Class<?> factoryType = null;
    /** Connection factory properties */
    private Properties properties;
    private ServiceCredentials credentials;
    /** Database URL used for the connection */
    private String url;
  }

  /** Holds a data source or driver property */
  static class Property {
    private final Log log;
    private final Method setter;
    /** Property type */
    private final Class<?> type;

    Property(Log log, Method setter, Class<?> type) {
      this.log = log;
      this.setter = setter;
      this.type = type;
    }

    /**
     * Null text leaves the property untouched. Otherwise the text is converted to the setter's
     * parameter type. Invocation failures are only logged at fine, so one bad property does not
     * stop the connection.
     */
    void set(Object instance, String text) {
      if (text != null) {
        Object value = PrimitiveTypes.valueOf(text, type);
        try {
          setter.invoke(instance, value);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
          // Ignore, this is a best effort.
          log.fine(e);
        }
      }
    }
  }

  /** Connection factory for data source connection */
  private static class DataSourceConnectionFactory extends ConnectionFactory {
    private final DataSource dataSource;
    private final Map<String, Property> writableProperties;

    DataSourceConnectionFactory(
        Log log, DataSource dataSource, String url, ServiceCredentials credentials, Properties properties) {
      super(url, credentials, properties);
      this.dataSource = dataSource;
      // Setters are introspected once per factory. If introspection fails, the map may be empty or
      // partial, and setProperty then ignores those names.
      final Class<?> type = dataSource.getClass();
      Map<String, Property> writableProperties = new LinkedHashMap<>();
      try {
        final BeanInfo info = Introspector.getBeanInfo(type);
        final PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
        for (PropertyDescriptor descriptor : descriptors) {
          String name = descriptor.getName();
          Method setter = descriptor.getWriteMethod();
          if (setter != null) {
            // A bean write method takes exactly one parameter, which is the property type.
            Class<?> propertyType = setter.getParameterTypes()[0];
            Property prop = new Property(log, setter, propertyType);
            // Keys are upper-cased so lookups ignore case: "url", "URL" and "Url" reach the same
            // setter. Names that differ only by case keep the last one seen.
            writableProperties.put(name.toUpperCase(), prop);
          }
        }
      } catch (IntrospectionException e) {
        // Ignore, this is a best effort.
        log.fine(e);
      }
      this.writableProperties = writableProperties;
    }

    @Override
    protected Connection _connection() throws SQLException {
      // The data source instance is reused across calls, so url, user, password and every property
      // are re-applied before each connection. The properties are applied last, so an entry named
      // url, user or password overrides the values set just before it.
      final ServiceCredentials credentials = credentials();
      final String user = credentials == null ? null : credentials.user();
      final char[] password = credentials == null ? null : credentials.password();
      // Reset mutable properties
      setProperty("url", this.url);
      setProperty("user", user);
      // A null user or password leaves the previous value in place, because Property.set skips
      // null text.
      if (password != null) {
        setProperty("password", new String(password));
      }
      for (Map.Entry<Object, Object> prop : properties.entrySet()) {
        String name = prop.getKey().toString();
        String value = prop.getValue() == null ? null : prop.getValue().toString();
        setProperty(name, value);
      }
      // The explicit-credential overload is used only when both user and password are present.
      // Otherwise the data source relies on its own configured values.
      if (user != null && password != null) {
        return dataSource.getConnection(user, new String(password));
      } else {
        return dataSource.getConnection();
      }
    }

    private void setProperty(String name, String value) {
      // Names with no matching setter are silently ignored.
      Property prop = writableProperties.get(name.toUpperCase());
      if (prop != null) {
        prop.set(dataSource, value);
      }
    }
  }

  /**
   * Connection factory for the emulator, its credentials also carry the admin and CDB admin users
   * taken from the properties
   */
  private static class EmulatorConnectionFactory extends DataSourceConnectionFactory {

    EmulatorConnectionFactory(
        Log log, DataSource dataSource, String url, ServiceCredentials credentials, Properties properties) {
      // The credentials are replaced by ones that also carry the admin and CDB admin users from
      // db.adminUser and db.cdb.adminUser.
      super(log, dataSource, url, adminCredentials(credentials, properties), properties);
    }

    private static ServiceCredentials adminCredentials(
        ServiceCredentials credentials, Properties properties) {
      // credentials must not be null here; user() is called on it directly.
      final String user = credentials.user();
      final char[] password = credentials.password();
      final String adminUser = property(properties, "db.adminUser");
      final char[] adminPassword = password(properties, "db.adminUser.password");
      final String cdbAdminUser = property(properties, "db.cdb.adminUser");
      final char[] cdbAdminPassword = password(properties, "db.cdb.adminUser.password");
      return WalletCredentials.credentials(
          user, password, adminUser, adminPassword, cdbAdminUser, cdbAdminPassword);
    }

    private static String property(Properties properties, String propertyName) {
      final String value = properties.getProperty(propertyName);
      return value;
    }

    private static char[] password(Properties properties, String propertyName) {
      String value = property(properties, propertyName);
      if (value == null) {
        return null;
      }
      // A leading "@" is stripped and the rest goes through Passwords.comingIn. For example,
      // "@abc" passes "abc". Any other value is used literally.
      if (value.startsWith("@")) {
        return Passwords.comingIn(value.substring(1)).toCharArray();
      }
      return value.toCharArray();
    }
  }

  /** Connection factory for driver connection */
  private static class DriverConnectionFactory extends ConnectionFactory {
    private final Driver driver;

    DriverConnectionFactory(
        Driver driver,
        String url,
        ServiceCredentials credentials,
        Properties properties) {
      super(url, credentials, properties);
      this.driver = driver;
    }

    @Override
    protected Connection _connection() throws SQLException {
      final ServiceCredentials credentials = credentials();
      final String user = credentials == null ? null : credentials.user();
      final char[] password = credentials == null ? null : credentials.password();
      // The factory properties become defaults of a fresh set. user and password are then added
      // without altering the shared properties.
      final Properties props = new Properties(this.properties);
      if (user != null) {
        props.setProperty("user", user);
      }
      if (password != null) {
        props.setProperty("password", new String(password));
      }
      // With no driver, DriverManager picks one by URL. Driver.connect returns null when it does
      // not accept the URL, and that null is passed on.
      if (driver == null) {
        return DriverManager.getConnection(this.url, props);
      }
      return driver.connect(this.url, props);
    }
  }

  /** Types of connection factories */
  private static enum FactoryKind {
    /**
     * The class is a {@link DataSource}, excluding OracleDataSource. The instance is accessed
     * through the generic interface.
     */
    DATA_SOURCE,
    /**
     * The class is a {@link Driver}, a connection is retrieved directly from it, or from the
     * DriverManager when no class is given.
     */
    DRIVER,
    /**
     * The class is an {@link OracleDataSource}, or no class is given and the URL is an Oracle one.
     */
    ORACLE_DATA_SOURCE;

    /**
     * Without a class, a jdbc:oracle: URL selects ORACLE_DATA_SOURCE and any other URL selects
     * DRIVER. OracleDataSource is itself a DataSource, so it must be tested first. Any other class
     * becomes DRIVER.
     */
    static FactoryKind kind(Class<?> factoryType, String url) {
      Objects.requireNonNull(url);
      if (factoryType == null) {
        return url.startsWith("jdbc:oracle:") ? ORACLE_DATA_SOURCE : DRIVER;
      }
      if (OracleDataSource.class.isAssignableFrom(factoryType)) {
        return ORACLE_DATA_SOURCE;
      } else if (DataSource.class.isAssignableFrom(factoryType)) {
        return DATA_SOURCE;
      } else {
        return DRIVER;
      }
    }
  }
}
