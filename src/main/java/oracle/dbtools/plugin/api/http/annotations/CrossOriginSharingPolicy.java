package oracle.dbtools.plugin.api.http.annotations;

/**
 * The policy for sharing a resource with other origins (CORS).
 */
public enum CrossOriginSharingPolicy {
  /**
   * Cross origin requests are allowed, from the allowed origins if any are
   * listed, otherwise from any origin.
   */
  ALLOW,
  /**
   * Cross origin requests are refused.
   */
  DENY
}
