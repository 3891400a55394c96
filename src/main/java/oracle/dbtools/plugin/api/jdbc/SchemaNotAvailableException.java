package oracle.dbtools.plugin.api.jdbc;

import java.sql.SQLException;

/**
 * Signals that no connection to a database schema could be had.
 */
public class SchemaNotAvailableException extends SQLException {
  /**
   * Creates an instance.
   *
   * @param message the message
   * @param reason why the schema is not available
   * @param cause the cause, or {@code null}
   */
  public SchemaNotAvailableException(String message, ConnectionNotAvailableReason reason, Throwable cause) {
    // The reason's constant name follows a colon: message "s1" with NOT_AUTHORIZED_OR_NOT_FOUND
    // gives "s1: NOT_AUTHORIZED_OR_NOT_FOUND". A null message or reason prints as "null".
    super(message + ": " + reason, cause);
    this.reason = reason;
  }

  /**
   * Why the schema is not available.
   *
   * @return the reason
   */
  public ConnectionNotAvailableReason reason() {
    return reason;
  }

  private final ConnectionNotAvailableReason reason;
  private static final long serialVersionUID = 1L;
}
