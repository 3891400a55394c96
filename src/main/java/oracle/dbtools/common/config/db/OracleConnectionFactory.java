/*
 * Opens Oracle JDBC connections for one URL. The constructor merges the pool's own credentials
 * with optional admin and CDB admin users read from the properties, then builds an
 * OraclePoolConfiguration from the merged result. That configuration is applied both to data
 * source builders passed to configure and to the fresh OracleDataSource made for each direct
 * connection.
 */
package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.common.wallet.WalletCredentials;
import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.jdbc.datasource.impl.OracleDataSource;

class OracleConnectionFactory extends ConnectionFactory {

  OracleConnectionFactory(String url, ServiceCredentials credentials, Properties properties) {
    super(url, legacyCredentials(credentials, properties), properties);
    // super.credentials() returns what the superclass stored, which is the output of
    // legacyCredentials, so the pool configuration sees the admin users as well.
    this.conf = new OraclePoolConfiguration(url, super.credentials(), properties);
  }

  @Override
  public void configure(DataSourceBuilder<?> pds) throws SQLException {
    conf.configure(pds);
  }

  protected static final String		CONNECT_TIMEOUT = "oracle.net.CONNECT_TIMEOUT";
  protected static final String		DEFAULT_CONNECT_TIMEOUT = "1500";

  @Override
  protected Connection _connection() throws SQLException {
    OracleDataSource ods = new OracleDataSource();
    // check if the propertied pool alias (service) is actually the place holder
    String placeHolder = property(properties, "db.templateServiceName", "placeholder");
    oracle.jdbc.datasource.OracleDataSource configuredDataSource = conf.configure(ods);
    // The test is case-insensitive: a configured URL containing "(SERVICE_NAME=Placeholder)"
    // matches the default placeholder and throws before any network connection is tried.
    if (configuredDataSource.getURL().toUpperCase().contains("SERVICE_NAME=" + placeHolder.toUpperCase())) {
      throw new ServiceNameIsTemplateException("Service Name is Template. Connection not attempted");
    }
    final Connection conn = configuredDataSource.getConnection();
    return conn;
  }

  protected static final String		TNS_NAMES_ORA = "tnsnames.ora";	

  // legacy property diversions apply; when defined, new db credentials will be mapped to proper 'admin' users
  private static ServiceCredentials legacyCredentials(ServiceCredentials credentials, Properties properties) {
    String user = credentials.user();
    char[] password = credentials.password();
    String adminUser = property(properties, "db.adminUser");
    char[] adminPassword = password(properties, "db.adminUser.password");
    String cdbAdminUser = property(properties, "db.cdb.adminUser");
    char[] cdbAdminPassword = password(properties, "db.cdb.adminUser.password");
    return WalletCredentials.credentials(user, password, adminUser, adminPassword, cdbAdminUser, cdbAdminPassword);
  }

  /**
   * A value starting with "@" has that character removed and the rest run through
   * Passwords.comingIn; any other value is used as given, and an absent property yields null.
   */
  private static char[] password(Properties properties, String propertyName) {
    String value = property(properties, propertyName);
    if (value == null) {
      return null;
    } else if (value.startsWith("@")) {
      return Passwords.comingIn(value.substring(1)).toCharArray();
    } else {
      return value.toCharArray();
    }
  }

  private static String property(Properties properties, String propertyName) {
    String value = properties.getProperty(propertyName);
    return value;
  }

  private static String property(Properties properties, String propertyName, String defaultValue) {
    String value = properties.getProperty(propertyName, defaultValue);
    return value;
  }

  private final OraclePoolConfiguration conf;
}
