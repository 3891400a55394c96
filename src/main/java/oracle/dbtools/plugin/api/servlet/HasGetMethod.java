package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A resource that serves {@code GET} requests, so that
 * {@link EntityTags entity tags} can be computed from its response.
 */
public interface HasGetMethod {
  /**
   * Serves a {@code GET} request.
   *
   * @param request the request
   * @param response the response
   *
   * @throws ServletException if the request cannot be served
   * @throws IOException if writing the response fails
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
