package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request of the servlet container as the rest of the server expects it, whatever the servlet
 * is mapped to: the context path and the path info are taken from the request's URI, and the
 * servlet path is always empty.
 */
public class NormalizedHttpServletRequest extends HttpServletRequestWrapper {

    private final UriRequest uri;

    public NormalizedHttpServletRequest(HttpServletRequest request) {
        super(request);
        // The URI parts are computed once, at construction, from the wrapped request.
        this.uri = UriRequest.uriRequest(request);
    }

    @Override
    public String getContextPath() {
        return uri.getContextPath();
    }

    @Override
    public String getPathInfo() {
        return uri.getPathInfo();
    }

    @Override
    public String getServletPath() {
        // This is always empty, whatever the servlet mapping, so callers rely only on the context
        // path and the path info.
        return "";
    }

    @Override
    public String toString() {
        // Passing this rather than the wrapped request lets the rendering see the normalized
        // paths.
        return HttpRequestRenderer.decorated().render(this);
    }
}
