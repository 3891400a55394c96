package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * The base of RESTful resources: a servlet that is
 * {@link oracle.dbtools.plugin.api.http.annotations.Dispatches dispatched}
 * for URI templates and provided through the dependency injection framework.
 * <p>
 * Requests are dispatched by HTTP method to {@code doGet}, {@code doPost},
 * {@code doPut}, {@code doDelete}, {@code doPatch} and so on; the methods a
 * subclass overrides are the methods it serves. A method it does not override
 * is answered with {@code 405 Method Not Allowed}.
 * </p>
 * <p>
 * By default the authorization constraint declared through annotations, such
 * as {@link oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege},
 * applies; a subclass overrides {@link #getConstraint(HttpServletRequest)} to
 * decide per request.
 * </p>
 */
public abstract class HttpServletBase extends HttpServlet implements HasDynamicAuthorization {

  /**
   * Creates an instance.
   */
  protected HttpServletBase() {
    super();
  }

  @Override
  public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
    // The annotated constraint applies unless a subclass overrides this; an override may also
    // return null to apply no constraint at all.
    return USE_DEFAULT_CONSTRAINTS;
  }

  /**
   * Serves a {@code PATCH} request. By default the method is not allowed.
   *
   * @param req the request
   * @param resp the response
   *
   * @throws ServletException if the request cannot be served
   * @throws IOException if writing the response fails
   */
  protected void doPatch(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // The same 405 the class documents for any method a subclass does not override.
    resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }

  /**
   * Adds {@code PATCH}, which {@link HttpServlet} does not know, to the HTTP
   * methods dispatched.
   */
  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // HttpServlet.service answers methods it does not know with 501, so PATCH has to be routed
    // here first. The comparison is case-sensitive, so "patch" still reaches the superclass.
    if (PATCH.equals(req.getMethod())) {
      doPatch(req, resp);
    } else {
      super.service(req, resp);
    }
  }

  private static final String PATCH = "PATCH";
  private static final long serialVersionUID = 1L;
}
