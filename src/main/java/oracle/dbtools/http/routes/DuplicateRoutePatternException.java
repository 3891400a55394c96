/*
 * Unchecked exception raised when a route pattern collides with one already registered for a
 * target. It keeps the target and the clashing pattern for callers and builds a two-line message
 * naming both.
 */
package oracle.dbtools.http.routes;

import oracle.dbtools.http.dispatch.PathTemplateMetaData;

public class DuplicateRoutePatternException extends IllegalArgumentException {

  /**
   * Package-private, so only code in this package raises it.
   */
  DuplicateRoutePatternException(Object target, RoutePattern duplicate) {
    super(generateMessage(target, duplicate));
    this.target = target;
    this.duplicate = duplicate;
  }

  public Object target() {return target;}
  public RoutePattern duplicate() {return duplicate;}

  private static String generateMessage(Object target, RoutePattern duplicate) {
    StringBuilder message = new StringBuilder();
    // target must not be null, since its string form is taken first.
    String targetPath = target.toString();
    // Path template metadata is shown by its pattern rather than by its own toString.
    if(target instanceof PathTemplateMetaData) {
      targetPath = ((PathTemplateMetaData)target).pattern().toString();
    }
    message.append("Conflict between: \n");
    message.append("    ");
    message.append(targetPath);
    message.append("\n");
    message.append("    ");
    message.append(duplicate);
    return message.toString();
  }

  private final Object target;
  private final RoutePattern duplicate;
  private static final long serialVersionUID = 2044209061115949725L;
}
