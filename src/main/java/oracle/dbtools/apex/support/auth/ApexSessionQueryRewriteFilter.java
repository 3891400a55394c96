/*
 * Moves an `_apex_session` query parameter into the Apex-Session request header before later
 * filters and servlets see the request. A request without the parameter passes on unchanged. When
 * the parameter is present, it is always removed. Its value becomes the header only if the request
 * has no Apex-Session header yet, so an existing header wins. The filter is registered in ring 0
 * with priority Integer.MAX_VALUE-5.
 */
package oracle.dbtools.apex.support.auth;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.CustomHttpHeader;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Priority(ring=0, value=Integer.MAX_VALUE-5)
public class ApexSessionQueryRewriteFilter extends HttpFilter {

  private final Log log;

  private final HttpRequests requests;

  @Inject ApexSessionQueryRewriteFilter(Log log, HttpRequests requests) {
    this.log = log;
    this.requests = requests;
  }

  static final String APEX_SESSION_QUERY_PARAM = "_apex_session";

  protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
    String apexSessionQueryParam = request.getParameter(APEX_SESSION_QUERY_PARAM);

    if (apexSessionQueryParam == null) {
      // nothing to do, continue processing
      chain.doFilter(request, response);
    } else {
      // The existing header is checked on the original request, before any change, to choose which
      // value wins.
      boolean hasExistingApexSessionHeader = request.getHeader(CustomHttpHeader.APEX_SESSION.text()) != null;
      // The parameter is removed in both branches, so later filters and servlets never see it.
      HttpServletRequestBuilder modified = requests.modify(request).removeParameter(APEX_SESSION_QUERY_PARAM);

      if (hasExistingApexSessionHeader) {
        log.fine("Request contains both " + APEX_SESSION_QUERY_PARAM + " query parameter and Apex-Session header, discarding " + APEX_SESSION_QUERY_PARAM + " parameter" + ", using existing Apex-Session header");
      } else {
        log.finest("Stripping " + APEX_SESSION_QUERY_PARAM + " header and replacing with Apex-Session header");
        modified.addHeaders(CustomHttpHeader.APEX_SESSION.text(), apexSessionQueryParam);
      }

      // The request that is passed on is an immutable copy built from the changes; the original
      // request is not changed.
      ImmutableHttpServletRequest req = modified.build();

      chain.doFilter(
        req,
        response);
    }
  }
}
