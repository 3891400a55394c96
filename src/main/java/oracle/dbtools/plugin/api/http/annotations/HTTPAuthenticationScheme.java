package oracle.dbtools.plugin.api.http.annotations;

/**
 * The HTTP authentication schemes a resource accepts credentials in.
 */
public enum HTTPAuthenticationScheme {
  /**
   * Any scheme the server supports.
   */
  ANY,
  /**
   * The {@code Basic} scheme (RFC 7617).
   */
  BASIC
}
