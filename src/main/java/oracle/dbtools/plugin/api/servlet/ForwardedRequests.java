package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Has the server forward a request internally.
 */
public interface ForwardedRequests {
  /**
   * Marks the response so that the server answers it with a {@code GET} of
   * the response's {@code Location}, or of the request's own location when the
   * response has none. The location must lie within the application.
   *
   * @param request the request
   * @param response the response
   *
   * @throws ServletException if the location lies outside the application
   * @throws IOException if marking the response fails
   */
  public void get(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
