/*
 * Rewrites a POST whose content type equals ContentTypes.QUERY_FILTER into a GET that carries the
 * whole request body as the "q" parameter, then passes it down the chain. Any other request passes
 * through unchanged. An InternalServerException is turned into a BadRequestException only when its
 * cause is a SQLException with the code in INVALID_CURSOR_CODE and the request has a "q" or
 * "offset" parameter. Every other exception is rethrown unchanged.
 */
package oracle.dbtools.http.forwarding;

import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.FormData;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Priority(ring = 3)
@Provides(Filter.class)
public class QueryFilteringRewrite extends HttpFilter {

    @Inject
    QueryFilteringRewrite(Log log, HttpRequests requests) {
        this.log = log;
        this.requests = requests;
    }
    
    @Override
    protected void doFilter(HttpServletRequest request, 
            HttpServletResponse response, 
            FilterChain chain) throws IOException, ServletException 
    {
        String contentType = request.getContentType();
        String method = request.getMethod();
        try {
            // The null-or-empty test runs before the comparison, so a request with no content type
            // takes the pass-through branch.
            if ("POST".equals(method) && !NullOrEmpty.nullOrEmpty(contentType) && ContentTypes.QUERY_FILTER.equals(contentType)) {
                HttpServletRequestBuilder requestBuilder = requests.modify(request);
                // The method changes to GET so that later handlers treat the rewritten request as
                // a read.
                requestBuilder = requestBuilder.method(HttpMethod.GET.method());
                BufferedReader body = request.getReader();
                // The reader is drained completely, so the body becomes one string; an empty body
                // yields an empty "q" value.
                String bodyStr = StreamCopy.string(body);
                requestBuilder.addParameter("q", bodyStr);
                HttpServletRequest forwardedRequest = requestBuilder.build();
                chain.doFilter(forwardedRequest, response);
            } else {
                chain.doFilter(request, response);
            }
        } catch (InternalServerException e) {
            if (e.getCause() instanceof SQLException) {
                SQLException exception = (SQLException) e.getCause();
                boolean isInvalidCursor = SQLExceptions.getErrorCode(exception) == INVALID_CURSOR_CODE;
                // These checks read the incoming request, not the rewritten one, so a body-only
                // filter on a POST does not count as filtered here.
                boolean isFiltered = request.getParameter("q") != null;
                boolean isPaginated = request.getParameter("offset") != null;
                // The error code alone is not enough: it must come with a filter or pagination
                // parameter to become a 400 response.
                if (isInvalidCursor && (isFiltered || isPaginated)) {
                    throw new BadRequestException(exception, Reason.reason("body", new TranslatableMessage(HttpMessages.class, "InvalidCursorError", "The provided token is expired, revoked, malformed, or invalid for other reasons", new Object[]{})));
                }
                // A SQLException cause with a different code, or with neither parameter, keeps its
                // original exception.
                throw e;
            }
            throw e;
        }
    }

    private final Log log;
    private final HttpRequests requests;
    private final static FormData FORM_DATA = new FormData();
    private static final int INVALID_CURSOR_CODE = 22902;
}
