package oracle.spatial.georaster.rest;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets a request through when it is an OPTIONS request, when its first path segment is
 * openapi.json, when the user has the "Admin" role, or when the user has a role named exactly like
 * the first path segment. Any other request gets 401 with a Basic challenge.
 */
public class AuthorizationFilter implements Filter {

    public AuthorizationFilter() {
    }

    /**
     * Performs authorization checks on each request. If the user is not allowed
     * to perform the request, the filter returns an unauthorized status code.
     * Otherwise the filter chain is used to continue processing the request.
     *
     * @param request The request to process.
     * @param response The response to output.
     * @param chain The filter chain.
     * @throws IOException If there is an IO error.
     * @throws ServletException If there is an error.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        if("OPTIONS".equals((((HttpServletRequest)request).getMethod()))
          || "openapi.json".equals(firstPathSegment(request)) // openapi.json unprotected by default
          || ((HttpServletRequest)request).isUserInRole("Admin")// super user get all access
          || (firstPathSegment(request) != null
              && ((HttpServletRequest)request).isUserInRole(firstPathSegment(request)))) { 
            chain.doFilter(request, response); // user is allowed to perform API call
        } else {
            ((HttpServletResponse)response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            // Add the name of the authorization method to the response header:
            ((HttpServletResponse)response).setHeader("WWW-Authenticate", "Basic realm=\"GeoRaster REST API\"");
            ((HttpServletResponse)response).getOutputStream().print("User is unauthorized");
            ((HttpServletResponse)response).setContentType("text/html;charset=UTF-8");
        }
    }

    /**
     * Returns the text after the leading slash up to the next slash. For example, "/rasters/x"
     * splits to ["", "rasters", "x"] and gives "rasters". It returns null for a null path info and
     * for "/", which splits to an empty array.
     */
    private static String firstPathSegment(ServletRequest request) {
        String pathInfo = ((HttpServletRequest)request).getPathInfo();
        if (pathInfo == null) {
            return null;
        }
        String[] parts = pathInfo.split("/");
        return parts.length > 1 ? parts[1] : null;
    }

    public void destroy() {
    }

    public void init(FilterConfig fc) throws ServletException {
    }

}
