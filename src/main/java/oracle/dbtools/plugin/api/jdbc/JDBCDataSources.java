package oracle.dbtools.plugin.api.jdbc;

/**
 * Finds the database that serves a host.
 */
public interface JDBCDataSources {
  /**
   * The database that serves a host.
   *
   * @param host the host name
   *
   * @return the data source, or {@code null} if no database serves the host
   */
  public JDBCDataSource dataSource(String host);

  /**
   * The database that serves hosts no other database serves.
   *
   * @return the data source, or {@code null} if there is none
   */
  public JDBCDataSource defaultDataSource();
}
