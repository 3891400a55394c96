package oracle.dbtools.plugin.api.jdbc;

/**
 * Signals that no connection to the database serving a host could be had.
 */
public class DatabaseNotAvailableException extends SchemaNotAvailableException {
  /**
   * Creates an instance.
   *
   * @param host the host whose database is not available
   * @param reason why the database is not available
   * @param cause the cause, or {@code null}
   */
  public DatabaseNotAvailableException(String host, ConnectionNotAvailableReason reason, Throwable cause) {
    // The host doubles as the message, so the text reads like "h1: SERVER_REJECTED_CONNECTION";
    // the superclass keeps the reason.
    super(host, reason, cause);
    this.host = host;
  }

  /**
   * The host whose database is not available.
   *
   * @return the host
   */
  public String host() {
    return host;
  }

  private final String host;
  private static final long serialVersionUID = 1L;
}
