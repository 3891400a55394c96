/*
 * Lists the ways an HTTP error body can be formatted, and lets the configured constant pick the
 * concrete format for each request. HTML, JSON and GRAPHQL always return themselves. AUTO
 * negotiates from the Accept headers and, failing that, falls back on request-header heuristics.
 * AUTO itself is never returned.
 */
package oracle.dbtools.http.errors;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.headers.QualityValuesParser;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.HttpHeader;

/**
 * Defines the response format for HTTP errors.
 */
public enum ErrorResponseFormat {
	AUTO,
	HTML,
	JSON,
	GRAPHQL;
	
  private static final String X_REQUESTED_WITH = "X-Requested-With";
  private static final String CURL_USER_AGENT = "curl";
  private static final QualityValuesParser<ContentType> ACCEPT_PARSER =
      new QualityValuesParser<>(ContentType::contentType);

  public ErrorResponseFormat choose(HttpServletRequest request) {
    switch (this) {
      case HTML:
        return HTML;
      case JSON:
        return JSON;
      case GRAPHQL:
    	return GRAPHQL;
      case AUTO:
      default:
        // Accept entries are visited in quality order, and the first one matching HTML, GraphQL,
        // JSON or a +json suffix decides. For example, "application/json;q=0.9, text/html" yields
        // HTML because text/html has the higher default quality.
        Iterable<ContentType> preferredContentType = ACCEPT_PARSER.ordered(acceptHeaders(request));
        for (ContentType contentType : preferredContentType) {
          if (contentType.matches(ContentTypes.HTML)) {
            return HTML;
          } else if (contentType.matches(ContentTypes.GRAPHQL)) {
        	  return GRAPHQL;
          } else if (contentType.matches(ContentTypes.JSON)
              || contentType.matches(ContentTypes.ANY_JSON_SUFFIX)) {
            return JSON;
          }
        }
        // If we reach here the user-agent has not provided a known accept header.
        if ((request.getHeader("Origin") != null)
            || (request.getHeader(X_REQUESTED_WITH) != null)) {
          return JSON;
        } else {
          String userAgent = request.getHeader(HttpHeader.USER_AGENT.text());
          // The curl check is a case-sensitive substring test. A missing User-Agent, or one
          // containing "curl", gives JSON; any other agent gives HTML.
          if ((userAgent != null)
              && !userAgent.contains(CURL_USER_AGENT)) {
            return HTML;
          } else {
            return JSON;
          }
        }
    }
  }

  private Iterable<String> acceptHeaders(HttpServletRequest request) {
    // Every Accept header line is collected, since a request may send several of them.
    Enumeration<String> values = request.getHeaders(HttpHeader.ACCEPT.text());
    return Iterables.iterable(values);
  }
}
