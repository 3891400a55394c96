package oracle.dbtools.plugin.api.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Function;

/**
 * The database that serves a host, as offered to other applications in the
 * same container: it gives the connection for a schema ({@link #apply}),
 * enumerates the schemas ({@link #iterator}) and checks users' credentials.
 * Errors of the first two travel unchecked, see {@link #wrap}.
 */
public interface JDBCDataSource extends Function<String, Connection>, Iterable<String> {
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
    // The SQL error's message is copied so the unchecked exception reads the same, and the
    // original stays reachable through getCause() for callers that need its SQL state or error
    // code.
    return new IllegalStateException(e.getMessage(), e);
  }
}
