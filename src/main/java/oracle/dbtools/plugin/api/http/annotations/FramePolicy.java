package oracle.dbtools.plugin.api.http.annotations;

/**
 * The policy on rendering a resource inside a frame, sent as the
 * {@code X-Frame-Options} response header.
 */
public enum FramePolicy {
  /**
   * The resource may be framed by any page.
   */
  ALLOW,
  /**
   * The resource may not be framed.
   */
  DENY,
  /**
   * The resource may be framed only by pages of the same origin.
   */
  SAME_ORIGIN
}
