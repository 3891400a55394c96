/*
 * Dispatches every request under /soda/ to the SODA REST engine. The part of the path that matches
 * the wildcard, plus any query string, becomes the REST path. That path is wrapped with the shared
 * services from SodaShared and the injected connection into a RestRequest, which writes the
 * response. When the plugin reports 401, 500 or 503, the fault is turned into a JSON error body,
 * provided the response has not yet been committed.
 */
package oracle.json.ords;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathSyntaxPolicy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.ErrorResponseHandler;
import oracle.jdbc.OracleConnection;
import oracle.json.common.SharedServices;
import oracle.json.rest.ProtocolConstants;
import oracle.json.rest.RestMessage;
import oracle.json.web.RestRequest;

/**
 * This is the servlet that dispatches SODA requests.
 */

@Provides(HttpServlet.class)
@Dispatches(@PathTemplate(
    value="/soda/*",
    pathValidation=PathSyntaxPolicy.DO_NOT_CHECK,
    methods={"GET", "POST", "PUT", "DELETE", "OPTIONS", "HEAD", "PATCH"}))
public class SodaDispatch
    extends HttpServlet
    implements ErrorResponseHandler {

  private static final long serialVersionUID = 1L;

  private final PathTemplates templates;
  // Injected under the name "ords". Each request casts it to OracleConnection, so the bound
  // connection must be an Oracle JDBC connection or the cast fails.
  private final Connection    conn;
  private final SharedServices ordsShared;
  private static final String SERVICE_NAME = "soda";

  @Inject
  SodaDispatch(
      @Named("ords") Connection conn, PathTemplates templates,
      SodaShared shared)
  {
    this.conn   = conn;
    this.templates = templates;
    // The shared services are read once, at construction. SodaShared only creates them in startup
    // and clears them in shutdown, so this servlet must be built after startup has run.
    this.ordsShared = shared.getSharedServices();
  }

  @Override
  public void service(HttpServletRequest request,
                      HttpServletResponse response)
    throws IOException, ServletException {

    // Stays null when no template matched or the match has no "*" parameter. In that case the
    // RestRequest is built with a null path and no query string.
    String restPath = null;

    PathTemplateMatch matched = this.templates.matchedTemplate(request);

    if (matched != null) {
      restPath = matched.parameters(false).get("*");
    }

    if (restPath != null) {
      String query = request.getQueryString();

      // The query is appended only to a non-null path. For example, a captured "a/b" with query
      // "limit=5" becomes "a/b?limit=5".
      if (query != null) {
        restPath += ("?" + query);
      }
    }

    RestRequest sodaReq =
      new RestRequest(ordsShared, (OracleConnection)conn, SERVICE_NAME, restPath);

    sodaReq.setServletContext(super.getServletConfig().getServletContext());
    sodaReq.setEncoding(request.getCharacterEncoding());
    // The HTTP method name is converted to the protocol's numeric code before the request runs.
    sodaReq.runRequest(request, response,
        ProtocolConstants.methodNameToCode(request.getMethod()));
  }

  @Override
  public boolean onError(HttpServletRequest request,
      HttpServletResponse response, int faultCode, Throwable t)
      throws IOException {
    // Each branch requires an uncommitted response, because the status and body can no longer be
    // replaced once it is committed. Returning true marks the fault as handled here. Any other
    // code, or a committed response, returns false and leaves handling to the caller.
    if (faultCode == 401 && !response.isCommitted()) {
      RestRequest.sendJsonError(faultCode,
          RestMessage.RR_NOT_AUTHORIZED.get(), response);
      return true;
    } else if (faultCode == 500 && !response.isCommitted()) {
      RestRequest.sendJsonError(faultCode,
          RestMessage.RR_INTERNAL_SERVER_ERROR.get(), response);
      return true;
    } else if (faultCode == 503 && !response.isCommitted()) {
      RestRequest.sendJsonError(faultCode,
          RestMessage.RR_SERVICE_UNAVAILABLE.get(), response);
      return true;
    }
    return false;
  }

}
