package oracle.dbtools.http.servlet;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Writes a request as text, for logs and debugging: the request line, then one line per header
 * value. It ends with the context path and the path info.
 */
final class HttpRequestRenderer {

    private HttpRequestRenderer() {
    }

    static HttpRequestRenderer decorated() {
        return DECORATED;
    }

    String render(HttpServletRequest request) {
        StringBuilder text = new StringBuilder();
        text.append(request.getMethod());
        text.append(' ');
        // getRequestURL() leaves out the query string, so it is appended separately below.
        text.append(request.getRequestURL());
        String query = request.getQueryString();
        if (query != null) {
            text.append('?').append(query);
        }
        text.append('\n');
        Enumeration<String> names = request.getHeaderNames();
        // The servlet API lets getHeaderNames() answer null when header access is not allowed; no
        // header lines are then written.
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            Enumeration<String> values = request.getHeaders(name);
            while (values != null && values.hasMoreElements()) {
                text.append(name).append(": ").append(values.nextElement()).append('\n');
            }
        }
        text.append("[contextPath=").append(request.getContextPath());
        // A request without path info shows as "pathInfo=null".
        text.append(", pathInfo=").append(request.getPathInfo()).append("]\n");
        return text.toString();
    }

    /**
     * One shared instance serves every caller; render keeps no state between calls.
     */
    private static final HttpRequestRenderer DECORATED = new HttpRequestRenderer();
}
