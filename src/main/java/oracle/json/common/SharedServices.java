package oracle.json.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches;
import oracle.sql.json.OracleJsonFactory;

/**
 * State shared by every request of the JSON document store service: the configuration, the JSON
 * factories, the metrics, and the caches of collection descriptors (one per schema).
 *
 * When the service opens its own connections (the REST servlet), they come from the settings
 * jdbc_url, jdbc_user and jdbc_password of the configuration; a host that hands each request its
 * connection (the server's dispatcher) builds the services without them.
 */
public class SharedServices
{
  private final Configuration conf;
  private final boolean ownConnections;
  private final MetricsCollector metrics = new MetricsCollector();
  private final JsonFactoryProvider jProvider = new JsonFactoryProvider();
  private final OracleJsonFactory jsonFactory = new OracleJsonFactory();
  private volatile CacheOfDescriptorCaches descriptorCaches;

  public SharedServices(Configuration conf)
  {
    this(conf, true);
  }

  public SharedServices(Configuration conf, boolean ownConnections)
  {
    this.conf = conf;
    this.ownConnections = ownConnections;
    this.descriptorCaches = new CacheOfDescriptorCaches();
  }

  public Configuration getConfiguration()
  {
    return conf;
  }

  public MetricsCollector getMetricsCollector()
  {
    return metrics;
  }

  public JsonFactoryProvider getJsonFactoryProvider()
  {
    return jProvider;
  }

  public OracleJsonFactory getJsonFactory()
  {
    return jsonFactory;
  }

  /**
   * The descriptor caches, or null when caching is disabled or the services are destroyed.
   */
  public CacheOfDescriptorCaches getCacheOfDescriptorCaches()
  {
    if (conf != null && !conf.isCacheEnabled())
      return null;
    return descriptorCaches;
  }

  /**
   * Opens a connection from the configured settings.
   */
  public Connection getConnection() throws SQLException
  {
    String url = (conf == null) ? null : conf.getProperty("jdbc_url");
    if (!ownConnections || url == null)
      throw new SQLException("No database connection is configured for the JSON service (jdbc_url)");
    Properties info = new Properties();
    String user = conf.getProperty("jdbc_user");
    String password = conf.getProperty("jdbc_password");
    if (user != null)
      info.setProperty("user", user);
    if (password != null)
      info.setProperty("password", password);
    return DriverManager.getConnection(url, info);
  }

  /**
   * Releases the caches; the services are not used after this.
   */
  public void destroy()
  {
    CacheOfDescriptorCaches caches = descriptorCaches;
    descriptorCaches = null;
    if (caches != null)
      caches.clear();
  }
}
