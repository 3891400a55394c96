package oracle.dbtools.plugin.api.routes;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells a resource which of its
 * {@link oracle.dbtools.plugin.api.http.annotations.PathTemplate URI
 * templates} a request was dispatched for.
 */
public interface PathTemplates {
  /**
   * The template that the request matched.
   *
   * @param request a request being dispatched to a resource
   *
   * @return the matched template and its parameters
   *
   * @throws IllegalArgumentException if the request was not dispatched
   *   through a URI template
   */
  public PathTemplateMatch matchedTemplate(HttpServletRequest request);
}
