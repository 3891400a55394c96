package oracle.dbtools.common.jdbc;

/**
 * Idiosyncratic Oracle statements. 
 * 
 * 
 */
public interface OracleStatements {

  /**
   * Finds the gateway user configured for the current session user.
   */
  static final String CONFIG_PLSQL_GATEWAY_QUERY =
      "select plsql_gateway_user from ords_metadata.plsql_gateway_config "
          + "where runtime_user = sys_context('userenv', 'session_user')";

  /**
   * Query that return various attributes of the JDBC connection and database:
   * <ol start="0">
   * <li>container identifier, or zero if there is no multitenancy</li>
   * <li>container name, or {@code CDB$ROOT} if there is no multitenancy</li>
   * <li>database user name connected to via the JDBC connection</li>
   * </ol>
   */
  static final String MULTI_TENANT_DESCRIPTOR_QUERY =
      "select sys_context('userenv', 'con_id') con_id ,sys_context('userenv', 'con_name') con_name, sys_context('userenv', 'session_user') user_name from dual";

  /**
   * Query to attributes of the JDBC connection and database. The {@code CON_ID} and
   * {@code CONTAINER_NAME} attributes are excluded from the query in deference to pre-multi-tenant
   * database compatibility.
   * 
   * @see #MULTI_TENANT_DESCRIPTOR_QUERY
   */
  static final String NON_CONTAINER_DESCRIPTOR_QUERY =
        "select sys_context('userenv', 'session_user') user_name from dual";

  /**
   * The quoted alias keeps the column label as lower-case "user". The query returns whatever value
   * is bound to the placeholder.
   */
  static final String CURRENT_USER_QUERY = "select ? \"user\" from dual";

  /**
   * Because of rownum = 0 no rows are read and the count is always 0. The query only succeeds if
   * the session can see ords_metadata.pool_config.
   */
  public static final String PUBLIC_USER_ACCESS_QUERY = "select count(1) from ords_metadata.pool_config where rownum = 0";

}
