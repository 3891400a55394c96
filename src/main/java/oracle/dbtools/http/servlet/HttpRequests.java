package oracle.dbtools.http.servlet;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.HttpMethod;

/**
 * Makes changed copies of requests. The request a copy is made from does not change.
 */
public class HttpRequests {

    /**
     * Protected so that HttpRequestsBootstrap can extend this class for dependency injection.
     */
    protected HttpRequests() {
    }

    /**
     * @return the instance for callers outside dependency injection
     */
    public static HttpRequests getInstance() {
        return INSTANCE;
    }

    /**
     * @param request a request
     * @return a copy of the request with a {@code /} added to its path, the query string kept
     */
    public HttpServletRequest addTrailingSlash(HttpServletRequest request) {
        UriRequest uri = UriRequest.uriRequest(request);
        // For path info /a and query x=1 the text passed to path() is /a/?x=1: the slash goes
        // before the query, which stays unchanged.
        StringBuilder path = new StringBuilder(uri.getRawPathInfo());
        path.append('/');
        String query = uri.getQueryString();
        if (query != null) {
            path.append('?').append(query);
        }
        return modify(request).path(path.toString()).build();
    }

    /**
     * @param request a request
     * @return true if the request only reads: GET or HEAD
     */
    public boolean isRead(HttpServletRequest request) {
        return HttpMethod.isRead(request.getMethod());
    }

    /**
     * @param request a request, an {@link HttpServletRequest}
     * @return a builder of a changed copy of the request
     */
    public HttpServletRequestBuilder modify(ServletRequest request) {
        // A request that is not an HttpServletRequest fails here with a ClassCastException.
        return HttpServletRequestBuilder.builder((HttpServletRequest) request);
    }

    private static final HttpRequests INSTANCE = new HttpRequests();
}
