package oracle.dbtools.plugin.api.jdbc;

/**
 * Why a connection to a database could not be had.
 */
public enum ConnectionNotAvailableReason {
  /**
   * The client could not reach the database.
   */
  CLIENT_COULD_NOT_ESTABLISH_CONNECTION,
  /**
   * The database does not exist, or the user is not authorized to use it.
   */
  NOT_AUTHORIZED_OR_NOT_FOUND,
  /**
   * The database refused the connection.
   */
  SERVER_REJECTED_CONNECTION
}
