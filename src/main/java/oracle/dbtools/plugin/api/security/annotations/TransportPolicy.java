package oracle.dbtools.plugin.api.security.annotations;

/**
 * The transport a resource must be accessed over.
 */
public enum TransportPolicy {
  /**
   * The resource may be accessed over any transport.
   */
  ANY,
  /**
   * The resource may only be accessed over a secure transport (HTTPS).
   */
  SECURE
}
