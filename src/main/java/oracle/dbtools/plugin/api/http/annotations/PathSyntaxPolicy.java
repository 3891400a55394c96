package oracle.dbtools.plugin.api.http.annotations;

/**
 * Whether the syntax of request paths is checked before a request is
 * dispatched to a resource.
 */
public enum PathSyntaxPolicy {
  /**
   * Request paths are checked, malformed paths are refused.
   */
  CHECK,
  /**
   * Request paths are passed to the resource unchecked.
   */
  DO_NOT_CHECK
}
