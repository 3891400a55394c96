package oracle.dbtools.plugin.api.jdbc;

import java.sql.SQLException;

/**
 * The database that serves a host, as offered to other applications in the
 * same container.
 */
public interface JDBCDataSource {
  /**
   * Checks a user's credentials against the database.
   *
   * @param username the database user
   * @param password the password
   *
   * @return {@code true} if the credentials are valid
   *
   * @throws SQLException if the database cannot be reached
   */
  public boolean authenticate(String username, char[] password) throws SQLException;

  /**
   * Wraps a database error in an unchecked exception, for callers that cannot
   * throw checked exceptions. The error is the exception's cause.
   *
   * @param e the error
   *
   * @return the unchecked exception
   */
  public static RuntimeException wrap(SQLException e) {
    return new IllegalStateException(e.getMessage(), e);
  }
}
