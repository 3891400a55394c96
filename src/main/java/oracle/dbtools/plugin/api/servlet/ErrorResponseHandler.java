package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A resource that renders the error responses of its own failures, instead of
 * the server's error page.
 */
public interface ErrorResponseHandler {
  /**
   * Renders an error response.
   *
   * @param request the request that failed
   * @param response the response to render the error into
   * @param statusCode the HTTP status code of the failure
   * @param cause the failure
   *
   * @return {@code true} if the error was rendered, {@code false} to leave it
   *   to the server
   *
   * @throws ServletException if rendering fails
   * @throws IOException if writing the response fails
   */
  public boolean onError(HttpServletRequest request, HttpServletResponse response, int statusCode, Throwable cause)
      throws ServletException, IOException;
}
