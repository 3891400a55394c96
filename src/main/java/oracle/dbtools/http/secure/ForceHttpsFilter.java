/*
 * Rewrites incoming requests to look like HTTPS so that later filters and handlers see an https
 * scheme, either for every request when security.forceHTTPS is on, or only for requests carrying a
 * configured header name and value. The constructor reads both settings once; forceHTTPS wins, and
 * a header check configured alongside it is ignored with a warning. doFilter asks requiresHttps,
 * skips requests already on port 443 or secure with no port, and otherwise passes on a rebuilt
 * request with scheme https and port -1. The filter is placed in ring 0 with the largest int
 * priority value.
 */
package oracle.dbtools.http.secure;

import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Priority(ring = 0, value = 2147483647)
public class ForceHttpsFilter extends HttpFilter {

  @Inject
  ForceHttpsFilter(Log log, HttpRequests requests,
      @Named("security.forceHTTPS") boolean forceHttps,
      @Optional @Named("security.httpsHeaderCheck") String httpsHeaderCheck) {
    this.requests = requests;
    this.forceHttps = forceHttps;
    // With no header check configured, both header fields stay null, so requiresHttps returns
    // false unless HTTPS is forced.
    if (!nullOrEmpty(httpsHeaderCheck)) {
      if (forceHttps) {
        log.warning("security.forceHTTPS is enabled, and security.httpsHeaderCheck "
            + "is also enabled, this is not permitted. "
            + "security.httpsHeaderCheck value will  be ignored, please fix your configuration.");
        httpsHeaderName = null;
        httpsHeaderValue = null;
      } else {
        // For example "X-Forwarded-Proto: https" gives name "X-Forwarded-Proto" and value "https";
        // text without a usable colon gives a pair of nulls, which disables the check.
        final Pair<String,String> parsed = parseHttpsHeaderCheck(httpsHeaderCheck);
        httpsHeaderName = parsed.first();
        httpsHeaderValue = parsed.second();
        log.info("Requests containing the header: <"
            + httpsHeaderName + ": " + httpsHeaderValue
            + "> will be treated as HTTPS requests");
      }
    }
  }

  @Override
  protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest req = request;
    // Requests already on the standard HTTPS port are passed through untouched.
    if (requiresHttps(request) && !usingStandardHTTPSPort(request)) {
      // The rebuilt request, not the original, goes down the chain; port -1 is the same no-port
      // value that usingStandardHTTPSPort accepts.
      req = requests.modify(request)
          .scheme(HTTPS)
          .port(-1)
          .build();
    }
    chain.doFilter(req, response);
  }


  /**
   * If this filter was configured to force https, then this method should
   * always return, <code>true</code>. Otherwise inspect the request for headers
   * to determine if the request should return a result with the https scheme.
   * @param req the servlet request
   * @return <code>true</code> if use of https is expected to obtain results
   * for this request
   */
  private boolean requiresHttps(HttpServletRequest req) {
    if (forceHttps) {
      return true;
    } else {
      // Both parts must be non-empty, so a malformed setting such as ":https" (empty name)
      // disables the check.
      if (nullOrEmpty(httpsHeaderName) || nullOrEmpty(httpsHeaderValue)) {
        return false;
      }
      String expectedValue = httpsHeaderValue;
      String actualValue = req.getHeader(httpsHeaderName);
      if (nullOrEmpty(actualValue)) {
        return false;
      }
      // The header value is trimmed and compared case-sensitively, so a configured "https" matches
      // " https " but not "HTTPS".
      return expectedValue.equals(actualValue.trim());
    }
  }

  private boolean usingStandardHTTPSPort(HttpServletRequest request) {
    // Port -1 counts only when the container also reports the connection as secure.
    return request.getServerPort() == 443 ||
           (request.getServerPort() == -1 && request.isSecure());
  }

  private static Pair<String,String> parseHttpsHeaderCheck(String text) {
    Pair<String,String> result = NO_HTTPS_HEADER_CHECK;
    if (!nullOrEmpty(text)) {
      final int colon = text.indexOf(":");
      // The colon must exist and not be the last character; "Name:" has no value and falls back to
      // the empty pair.
      if (colon != -1 && colon < text.length() - 1) {
        final String name = text.substring(0, colon).trim();
        final String value = text.substring(colon + 1).trim();
        return Pair.pair(name, value);
      }
    }
    return result;
  }

  private final boolean forceHttps;
  /**
   * Not final because only some constructor branches assign it; otherwise it keeps its default of
   * null.
   */
  private String httpsHeaderName;
  private String httpsHeaderValue;
  private final HttpRequests requests;

  /**
   * A pair of nulls stands for a disabled header check.
   */
  private static final Pair<String,String> NO_HTTPS_HEADER_CHECK = Pair.pair(null, null);
  private static final String HTTPS = "https";
}
